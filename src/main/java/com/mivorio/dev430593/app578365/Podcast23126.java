/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and per-episode
 * actions through three app services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers. onStop saves state, unbinds both services and
 * unregisters the receivers, so the service fields are only usable between those two calls. The
 * playlist is either built at once from resource arrays in onCreate or, when expandable, loaded
 * and expanded by Podcast23126_PlaylistManager, whose broadcasts swap in a new playlist and hand
 * it to the audio service. Context menu choices carry the episode index as the menu item id and
 * lead to playback intents, cache downloads, sharing or ringtone setting. CacheStatusTask
 * reconciles cache records with files and playback state in the background.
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
 * Implements the View click listener for the player buttons and both PlaylistAdapter callbacks;
 * refreshAdapter passes this activity to the adapter it creates, so episode taps and context menu
 * requests for rows arrive in onEpisodeClick and onCreateEpisodeMenu.
 */
public class Podcast23126 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {

    /**
     * Bound playback service, taken from the WeakBinder in audioConnection. It is null before the
     * first connection and after onDestroy, so the code checks it before use. It outlives
     * onServiceDisconnected, which only clears audioServiceConnected.
     */
    private AudioService audioService;
    /**
     * This field and the other three receivers are non-null exactly while registered with
     * broadcastManager. onStart creates and registers each one only when its field is null, and
     * onStop unregisters it and sets the field back to null, so a repeated onStart never registers
     * a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Static, so it is shared by every instance of this activity; onCreateEpisodeMenu offers the
     * two download entries only while it is true.
     */
    private static boolean offlineDownloadsEnabled;

    /**
     * The most recently started status pass; onStop cancels it and clears the field.
     */
    private Podcast23126.CacheStatusTask cacheStatusTask;
    private View trackInfoView;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached, passing the "material" argument.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    int accentColor = 0xffffffff;
    /**
     * Set in onCreate, which runs before onStart, so it exists before any receiver is registered;
     * local broadcasts are delivered only inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound cache service from cacheConnection. onStop sets it to null after unbinding, which is
     * why CacheStatusTask and cachedFileExists copy it into a local before use.
     */
    private AudioCacheService cacheService;
    private LoadTask loadTask;

    /**
     * Request code and episode index of a ringtone request that waits on a permission dialog or
     * the system settings screen; -1 in both means nothing is pending. They must survive until
     * onRequestPermissionsResult or onActivityResult, which read them back and then reset them.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionAction = -1;

    // Playlist
    private Playlist playlist;

    // Preferences
    private PlayerType streamMode = PlayerType.STREAM;

    // UI
    private SeekBar seekBar;
    /**
     * Looked up lazily by showCurrentTime and showStatusText and then cached; playTrack and onStop
     * set trackTitleView back to null so the next call finds the view again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last status or error text put in the title view; saved as "StatusText" and shown again by
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * Created once by setRepeatMode and reused, so successive repeat-mode messages go through the
     * same Toast object instead of a new toast each time.
     */
    private Toast statusToast = null;

    private int unsetTrackIndex = -536870913;
    private int unsetSeekPosition = -536870913;

    /**
     * audioServiceConnected turns true in onServiceConnected, while audioServiceStartRequested
     * turns true as soon as bindService is called. onStart binds only when both are false, and
     * onStop unbinds when either is true and then clears both.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceStartRequested = false;

    // Ringtone/Notification/Alarm
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Share action
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Animation
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks touch dialogs and views on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Receives the audio service once binding succeeds. It reconciles playlists: a service with no
     * tracks takes this playlist, a service already holding the same playlist keeps its own
     * instance, and a service holding another playlist is left alone. It then starts a cache
     * status pass and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service's binder to be a WeakBinder and fails with
            // ClassCastException otherwise; the weak referent can be null, which the audioService
            // check below covers.
            WeakBinder binder = (WeakBinder)service;
            audioService = (AudioService)(binder.reference.get());
            audioServiceConnected = true;
            showsPlayerControls();
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one gets this activity's playlist and is
                // marked active according to usesCache().
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(usesCache());
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Use the service's playlist to keep its repeat and shuffle settings.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(usesCache());
                    usesCache();

                    // The adapter still holds the replaced instance, so it is pointed at the
                    // service's instance and rows and activity read the same Playlist object.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                usesCache();
                // A pass started now can compare each episode with the service's current item,
                // which an earlier pass could not.
                startCacheStatusTask();

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and is
                // reset to -1 after use, so a later reconnection does not start the track again;
                // autoPlayPending plays the first episode instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Makes onPrepareOptionsMenu run again so the go-to-current-track item reflects the
            // service that just connected.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference, and playTrack binds
            // again when it sees the flag false.
            audioServiceConnected = false;
        }
    };

    private boolean cacheBound;

    /**
     * Receives the cache service after onStart binds it, points it at the shared and per-activity
     * cache files, hands it to the audio service state and the adapter, and starts a status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder)service;
            cacheService = (AudioCacheService)(binder.reference.get());

            cacheBound = true;

            // Switches to the shared cache file and preloads this activity's own file;
            // AudioCacheServiceReceiver reruns the status pass when a LOADED broadcast names
            // either of these two files.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast23126_cache.dat");
            usesCache();

            // The audio service is marked active here only when it holds this activity's playlist,
            // so the flag is not set while it plays some other playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Gives an existing adapter the newly bound service; an adapter created later gets it
            // from refreshAdapter instead.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cast on null selects the LoadTask overload of setCacheService, the same call
            // onStop makes to detach the adapter.
            cacheBound = false;
            loadTask = null;
            usesCache();

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((LoadTask)null);
            }
        }
    };

    // Blinks the current time display.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // timeVisible records which visibility the next run applies; each run applies it and then
        // flips it, and nothing happens while the time view has not been found yet.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable seekUpdater = new Runnable() {
        // A position of -1 is treated as no position and shown as 0:00. The runnable reposts
        // itself on the seek bar one second later only while the service reports playing, so the
        // chain ends by itself once playback pauses or stops; without a seek bar it does not
        // repost.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast23126.this.seekUpdater, 1000L);
                    }
                    return;
                }
                showsPlayerControls();
            }
        }
    };

    /*
     * Get the intent to send to the AudioService to play a track in specified playlist.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // PendingIntent.getService with flags 0 returns an already existing matching
        // PendingIntent, keeping its old extras, when one with the same request code and an equal
        // intent exists; extras do not count toward that equality. Callers therefore pass a fresh
        // RequestCodes.next() value so each play request keeps its own track index and title.
        Intent serviceIntent = buildPlayIntent(context, playlist, trackIndex, title);

        return PendingIntent.getService(
                context,
                requestCode,
                serviceIntent,
                0);
    }

    /*
     * Get the intent to send to the AudioService to play a track in specified playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Builds an explicit PLAY intent for AudioService carrying the track index, the player
        // type, the playlist id when a playlist is given, the manager prefix, and the title only
        // when it is non-empty.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);

        serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }

        serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast23126_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        }

        // Nests a PendingIntent that starts the playlist manager's load of
        // Podcast23126_playlist.json, so whoever receives the play intent can trigger that load;
        // it takes a fresh request code for the reason given on buildPlayPendingIntent.
        Intent loadIntent = Podcast23126_PlaylistManager.createLoadIntent(
                context, "Podcast23126_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return serviceIntent;
    }

    /*
     * Build text indicating what we're now listening to, for the share action.
     */
    private String buildListeningToText(AudioItem item) {
        // Builds "title (album, artist, date) uri", dropping empty parts and leaving out the
        // brackets when all three are empty. Example: title Episode 5, album Show, no artist and a
        // parsable date give "Episode 5 (Show, <short date>) <uri>"; a blank title with a uri
        // gives only the uri, and a null item gives an empty text. Every result, even an empty
        // one, is then placed into the listening_to string resource.
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasAlbum || hasArtist || hasDate) {
                    StringBuilder builder = new StringBuilder().append(title).append(" (");

                    if (hasAlbum) {
                        builder.append(album);

                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }

                        if (hasDate) {
                            // The raw date string goes through DateParser and is formatted with
                            // the date only and all names abbreviated; the same formatting is used
                            // in all three date branches.
                            Date parsed = DateParser.parse(date);
                            builder.append(", ").append(DateUtils.formatDateTime(
                                this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else {
                        if (hasArtist) {
                            builder.append(artist);

                            if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                builder.append(", ").append(DateUtils.formatDateTime(
                                    this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        }
                        else {
                            if (hasDate) {
                                Date parsed = DateParser.parse(date);
                                builder.append(DateUtils.formatDateTime(
                                    this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        }
                    }

                    builder.append(")");
                    title = builder.toString();
                }

                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /*
     * Check permission and set ringtone as needed.
     */
    private void checkStoragePermissionAndSetRingtone(int requestCode, int track) {
        // The request is stored before anything else because the rationale dialog,
        // onRequestPermissionsResult and onActivityResult read it back later. requestCode picks
        // the ringtone type: the three PERMISSION_*_RESULT codes map to ringtone, notification and
        // alarm. With storage permission already granted the sound is set at once and the pending
        // pair cleared; otherwise the system request is made, preceded by an explanation when the
        // platform asks for one.
        pendingPermissionGroup = requestCode;
        pendingPermissionAction = track;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_RINGTONE_RESULT: {
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_NOTIFICATION_RESULT: {
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ALARM_RESULT: {
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionGroup = -1;
            pendingPermissionAction = -1;
        }
        else {
            // shouldShowRequestPermissionRationale is true after the user denied the permission
            // once without choosing never to be asked again; only then is the explanation shown
            // before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads the stored request code, since this listener runs
                                        // after the dialog closes; both buttons share this
                                        // listener, so any button other than OK drops the pending
                                        // request.
                                        ActivityCompat.requestPermissions(
                                                Podcast23126.this, new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionGroup = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionGroup = -1;
                                        pendingPermissionAction = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionAction = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /*
     * Load the playlist in the background.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
        // as the maximum accepted age. The answer arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver, and the latter falls back to
        // expandPlaylist.
        Intent loadIntent = new Intent(
                "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.action.LOAD",
                null, this, Podcast23126_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23126_playlist.json");
        loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Episode whose track info is being fetched; it is non-null while the wait dialog is up. It is
     * saved as "GettingTrackInfo", and a restored non-null value makes onCreate treat the info
     * dialog as showing.
     */
    private AudioItem trackInfoItem;

    /**
     * Contents of the track info dialog, filled before showDialog(DIALOG_SHOW_TRACK_INFO) and read
     * back in onPrepareDialog; each is saved and restored with the instance state so the dialog
     * survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    boolean showingTrackInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Metadata task feeding the wait dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask activeTaskHolder;
    /**
     * Last live-stream uri stored by the stream-info error callback; isNewBadHtml compares against
     * it. Volatile makes a write made on a task callback thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it chooses
     * loading over direct building in onCreate and gates the reload in onRestart and the file save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first episode is played once the service and the playlist are both available;
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is
     * recreated for a configuration change, and false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Episode list and its linear layout manager, set up in onCreate; savePlaylistState and
     * restoreScrollPosition use the layout manager to keep the scroll position across visits.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * Show track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the task and pending item first, since the fetch is over, then does all dialog
        // work on uiHandler because this may be called from a task callback. The title is the item
        // title, followed by two line separators and the stream's song title when one is known.
        // The statistics text lists online status, current and unique listeners, peak, maximum and
        // bitrate, one per line, and artist, album and year are emptied.
        activeTaskHolder = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    StringBuilder builder;
                    String shoutcast;
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        String br = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        builder = new StringBuilder();

                        // A non-zero status selects the online wording.
                        shoutcast = builder.append(getString((info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)))
                            .append(br)
                            .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                            .append(br)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                            .append(br)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                            .append(br)
                            .append(getString(R.string.metadata_bitrate, info.bitrate))
                            .toString();
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the info dialog only while it is set.
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /*
     * Set repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        // Applies the mode to the service and to the local playlist, then stores it as the enum
        // constant name under REPEAT_MODE in a private preferences file, with commit writing
        // synchronously. A null or empty toastText shows nothing, which is how the options menu
        // items call it.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Podcast23126.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(toastText);
                statusToast.show();
            }
        }
    }

    /**
     * Both buttons get positiveClickListener, so callers tell OK from Cancel by the which
     * argument; cancelListener covers dismissal with back or a touch outside.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /*
     * Show an alert with a title, a message and an OK button.
     */
    private void showAlertDialog(String title, String message) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    /**
     * True only when badUri is non-null and differs from lastBadHtml. Example: with lastBadHtml
     * equal to a stream's uri, asking again for that uri returns false and its status page is
     * skipped; a null uri also returns false.
     */
    private boolean isNewBadHtml(String badUri) {
        boolean result = false;

        if (badUri != null && !badUri.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /*
     * Ask for the write settings permission before setting a ringtone.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        // Stores the pending request, then explains why the system write-settings screen is
        // needed. OK opens that screen for this package with PERMISSION_MODIFY_SETTINGS_RESULT,
        // and onActivityResult resumes the ringtone request when the permission was granted; any
        // other answer or a cancel drops the request.
        pendingPermissionGroup = requestCode;
        pendingPermissionAction = track;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                            startActivityForResult(intent, PERMISSION_MODIFY_SETTINGS_RESULT);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionGroup = -1;
                            pendingPermissionAction = -1;
                            break;
                        }
                        default: {
                            pendingPermissionGroup = -1;
                            pendingPermissionAction = -1;
                            break;
                        }
                    }
                }
            },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    /*
     * Hand the new playlist to the audio service. If the service is playing a
     * different version of the same playlist, locate its current item in the
     * new list and make it the current track.
     */
    private void setTrackPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. The check below compares with the
        // playlist field, which callers have already set to newPlaylist; when the service holds a
        // different playlist that is also not the same playlist as the new one, it returns without
        // handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when the new list has the service's current item
                    // at that index; otherwise the item is looked up by value, then by uri.
                    // Example: the service plays item X at index 3 and the refreshed list has a
                    // new episode at the top, so index 3 now holds another item, indexOf finds X
                    // at 4, and 4 becomes current. A missing item leaves -1, and an invalid index
                    // changes nothing.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, which onCreateEpisodeMenu reads
                // through playlist.state to pick play, pause and stop entries.
                newPlaylist.state = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void showStatusText(String text) {
        // The text is remembered for onSaveInstanceState even when the title view cannot be found.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /*
     * Play specified track in list.
     */
    private void playTrack(int track) {
        // Marks the track current, then starts it through the service with an explicit play
        // intent. The item is read from the adapter at the same index, so adapter and playlist
        // positions must match; without an adapter item or a service nothing is started and only
        // the current index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem newTrack = null;

        if (adapter != null) {
            newTrack = (AudioItem)(adapter.getItem(track));
        }
        if (newTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", track);

            // Resume a cached track at its saved position.
            if (cacheService != null) {
                // Any value of 0 or more, including 0, is sent as SEEK_TO; a negative value sends
                // no seek.
                int position = cacheService.getProgress(newTrack.uri);
                if (position >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
                }
            }

            startService(serviceIntent);

            // Dropped so the next lookup finds the title view again.
            trackTitleView = null;

            // When the connection was lost, the same play intent is used to bind again, and the
            // flag keeps onStart from binding a second time.
            if (!audioServiceConnected) {
                audioServiceStartRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /*
     * Set current selected item as a ringtone of specified type.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index with an item,
        // not a live stream, and a telephony radio when the type is the phone ringtone; each
        // failure shows a long toast naming the reason. Only then is SetRingtoneService started
        // with the item, the playlist folder and the type, so notification and alarm sounds are
        // allowed on devices without telephony.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Get name of application message for given ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /*
     * Build Tracker event name, used to separate event styles.
     */
    private static String buildEventName() {
        // Lower-cases the type name and adds a suffix, giving podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    // Constant flags of this activity type.
    static boolean showsPlayerControls() {
        return false;
    }

    static boolean showsNowPlayingText() {
        return false;
    }

    static boolean autoPlaysOnLoad() {
        return false;
    }

    static boolean usesCache() {
        return true;
    }

    static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    static String formatTime(int position) {
        // The position is in milliseconds, as the helper's name says; the text goes to the time
        // view beside the seek bar.
        return FormatUtils.formatDurationMillis(position);
    }

    boolean cachedFileExists(String fileName) {
        // Reads the field once because CacheStatusTask calls this off the main thread while onStop
        // may set the field to null. Returns false without a service or with a null or empty name;
        // otherwise it checks that the path the service builds for the name exists on disk.
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    void showCurrentTime(String text) {
        // Finds the view on first use and keeps it; while the layout has no such view the text is
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    void startCacheStatusTask() {
        // Each call creates a fresh AsyncTask, since one instance can execute only once; execute
        // runs tasks one after another on the default serial executor and must be called from the
        // main thread.
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Context menu group ids. Each entry is added with its group id and the episode index as its
     * item id, and onContextItemSelected switches on the group and reads the index back from the
     * item id, so these values must stay distinct from one another.
     */
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 3;
    private static final int SHARE_ID = 4;
    private static final int TRACK_INFO_ID = 6;
    private static final int GROUP_PLAY_ID = 15;
    private static final int GROUP_PAUSE_ID = 16;
    private static final int GROUP_STOP_ID = 17;
    private static final int GROUP_REWIND_ID = 18;
    private static final int GROUP_STREAM_ID = 14;
    private static final int GROUP_DELETE_ID = 19;

    static final int GROUP_DOWNLOAD_AUTOPLAY_ID = 11;
    static final int GROUP_DOWNLOAD_ID = 12;
    static final int GROUP_CANCEL_DOWNLOAD_ID = 13;

    /**
     * Used both as permission request codes and to choose the ringtone type in
     * checkStoragePermissionAndSetRingtone and onRequestPermissionsResult; 50 is the activity
     * request code for the write-settings screen, handled in onActivityResult.
     */
    private static final int PERMISSION_RINGTONE_RESULT = 1;
    private static final int PERMISSION_NOTIFICATION_RESULT = 2;
    private static final int PERMISSION_ALARM_RESULT = 3;
    private static final int PERMISSION_MODIFY_SETTINGS_RESULT = 50;

    private void expandPlaylist() {
        // Starts a rebuild of the playlist from the resource arrays by the playlist manager. The
        // Playlist built here, without addTracks, carries the name, modes and detail activity; it
        // is placed in the manager's shared current-playlist slot before the EXPAND request, which
        // names the file, title, description and type arrays and asks for a save afterwards. The
        // spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Intent expandIntent = new Intent(
            "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast23126_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast23126/podcast_playlist_26";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23126_Episode";

        Playlist expandedPlaylist = builder.build();
        Podcast23126_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        expandIntent.putExtra(
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23126_track_files);
        expandIntent.putExtra(
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23126_track_titles);
        expandIntent.putExtra(
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23126_track_descriptions);
        expandIntent.putExtra(
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23126_track_types);
        expandIntent.putExtra(
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23126_playlist.json");
        expandIntent.putExtra(
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    private void refreshAdapter() {
        // Without a recycler view there is nothing to show or play.
        if (recyclerView == null) {
            return;
        }

        final PlaylistAdapter adapter;

        // The adapter is created once; later calls hand it the new playlist and, when bound, the
        // cache service, and the saved scroll position is restored in both cases.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                cacheService, R.layout.podcast_list_row_podcast23126);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreScrollPosition();

        // Auto-play runs only when the service is stopped, or paused on a different playlist, so a
        // paused episode of this playlist is never replaced. Example: autoPlayTrack 2 with the
        // service paused on this playlist consumes the request without playing. Without a service
        // nothing is consumed and onServiceConnected handles it; autoPlayPending is cleared only
        // when one of the two branches ran.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode given to every playlist built or loaded here, in expandPlaylist,
     * onCreate and PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // getPreferences returns a file private to this activity class; a missing listIndex
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such as
        // for an empty list, and that is stored as 0. The playback state name and current index go
        // into the same activity preferences file with a synchronous commit; nothing is saved
        // before the layout manager exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist is the
        // same playlist; AudioServiceReceiver and the previous and next buttons depend on it.
        boolean isCurrentPlaylist = false;

        if (audioService != null && playlist != null) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isCurrentPlaylist;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the write-settings permission is granted at install time, so only
        // newer versions ask Settings.System.canWrite.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        // Assumes a phone when the telephony manager is unavailable; PHONE_TYPE_NONE, as on
        // devices without a cellular radio, reports false.
        boolean hasPhone = true;
        TelephonyManager man = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (man != null) {
            if (man.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Set by onCreateOptionsMenu and null when the refresh item was removed. refreshInProgress
     * means the spinner should start once the item exists and is saved as
     * StartProgressWhenActionReady; needRefreshAction keeps the refresh item in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    private void showRefreshAction() {
        // Expands the action view at once when the menu item exists; otherwise it records the
        // request so onCreateOptionsMenu starts the spinner later.
        boolean start = true;

        if (refreshMenuItem != null) {
            start = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshInProgress = start;
    }

    private void hideRefreshAction() {
        // Collapses the spinner and drops any start still waiting for the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    private void savePlaylistFile() {
        // The intent names only the file, so the playlist to save travels through the manager's
        // current-playlist slot, which must be set before the service starts.
        Intent saveIntent = new Intent("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.action.SAVE", null,
                this, Podcast23126_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23126_playlist.json");
        Podcast23126_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Episode index to play automatically, read from the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    // ---
    // EpisodeClickListener implementation
    // ---

    @Override
    public final void onEpisodeClick(int episodeIndex) {
        // Negative indexes are ignored. Otherwise the episode detail activity is opened for the
        // index, with CLEAR_TOP closing any activities above an existing instance of it; the
        // intent is handed to AdHelper inside an IntentLauncher instead of being started here.
        if (episodeIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast23126_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);

        // place playlist in manager so it can be retrieved on detail activity startup.
        Podcast23126_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    // ---
    // OnEpisodeMenuListener implementation
    // ---

    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int episodeIndex) {
        // Builds the menu only for a valid index, and without a cache service only Share can be
        // added. Remote episodes that are not local files and not yet cached get download and
        // stream entries; every other episode gets play, pause, stop, rewind and delete entries
        // driven by the playlist's saved playback state.
        if (playlist != null && playlist.isValidIndex(episodeIndex)) {
            AudioItem item = playlist.getItem(episodeIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (offlineDownloadsEnabled) {
                        CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
                        // Downloading is offered only when the item is not already queued,
                        // downloading, downloaded or playing; a streaming item may be downloaded
                        // but not downloaded-and-played.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download and play.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AUTOPLAY_ID, episodeIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            // Download and don't play.
                            menu.add(GROUP_DOWNLOAD_ID, episodeIndex, 0,
                                R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel download.
                    boolean isDownloading = cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    // Cancel appears only while a download is running.
                    if (isDownloading) {
                        menu.add(GROUP_CANCEL_DOWNLOAD_ID, episodeIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                    }
                    // Stream.
                    CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(GROUP_STREAM_ID, episodeIndex, 0,
                            R.string.audio_context_menu_stream);
                    }

                    // The episode counts as current only when the service holds this same playlist
                    // and this index is its current one; Pause, Stop and the playback Rewind act
                    // only on that track.
                    boolean haveCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(episodeIndex);

                    if (haveCurrentTrack && audioService.isPlaying()) {
                        // Pause.
                        menu.add(GROUP_PAUSE_ID, episodeIndex, 0,
                            R.string.audio_context_menu_pause);
                    }

                    // Stop needs playback or a pause in progress, and Rewind a position past zero;
                    // for other episodes Rewind appears when the cache has a saved position above
                    // zero.
                    if (haveCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop.
                        menu.add(GROUP_STOP_ID, episodeIndex, 0,
                            R.string.audio_context_menu_stop);
                        if (audioService != null &&
                            audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND_ID, episodeIndex, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND_ID, episodeIndex, 0,
                            R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // This branch reads playlist.state, which setTrackPlaylist copies from the
                    // service, instead of asking the service for each entry.
                    boolean haveCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(episodeIndex);

                    AudioService.PlaybackState state = playlist.state;
                    // Play is hidden only for the current episode while it is Playing; for the
                    // current episode, Pause needs Playing or Preparing and Stop any state but
                    // Stopped.
                    if (!haveCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        // Play.
                        menu.add(GROUP_PLAY_ID, episodeIndex, 0,
                            R.string.audio_context_menu_play);
                    }

                    if (haveCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                            // Pause.
                            menu.add(GROUP_PAUSE_ID, episodeIndex, 0,
                                R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            // Stop.
                            menu.add(GROUP_STOP_ID, episodeIndex, 0,
                                R.string.audio_context_menu_stop);
                        }

                        if (audioService != null &&
                            audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND_ID, episodeIndex, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND_ID, episodeIndex, 0,
                            R.string.audio_context_menu_rewind);
                    }

                    // Delete appears for any episode with a cached file.
                    if (item != null && cacheService.isCached(item.uri)) {
                        // Delete.
                        menu.add(GROUP_DELETE_ID, episodeIndex, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added whenever it is enabled, whatever the cache state.
            if (shareEnabled) {
                menu.add(SHARE_ID, episodeIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ---
    // Activity lifecycle
    // ---

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores dialog, status and refresh state, and then obtains the
        // playlist. Unless the manager is already loading, an expandable playlist is loaded from
        // file and any other is built at once from the resource arrays; while a load is running,
        // its broadcast delivers the playlist instead.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast23126_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfoNow = false;

        // The keys here must match those written in onSaveInstanceState. A restored trackInfoItem
        // means the wait dialog was up, so the info dialog is also treated as showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoNow = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfoNow = true;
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
                // Restored text goes back into the title view at once.
                showStatusText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Podcast23126_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast23126_track_types, R.array.Podcast23126_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved playlist up to 86400000 ms, one day, old is accepted; when the
                // track info dialog is being restored, the age passed is 0.
                long maxAgeMillis = !showingTrackInfo && !showTrackInfoNow ? 86400000L : 0L;

                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist needs no manager: it is built here from the four
                // resource arrays with repeat off and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast23126/podcast_playlist_26";
                builder = builder.addTracks(this,
                    R.array.Podcast23126_track_files,
                    R.array.Podcast23126_track_titles,
                    R.array.Podcast23126_track_descriptions,
                    R.array.Podcast23126_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23126_Episode";

                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // On recreation the restored flags already hold these values; a running expansion
            // shows the spinner again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast23126_track_types, R.array.Podcast23126_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast23126_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this later.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: each id is created here once and reused, with onPrepareDialog refreshing it
     * before every show, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        Dialog result;

        switch (whichDialog) {
            case DIALOG_SHOW_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(Podcast23126.this).setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Dismissing by OK or by cancel clears the flag, so the dialog is not
                            // brought back after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_TRACK_INFO_WAIT: {
                // Indeterminate spinner shown while metadata is fetched; cancelling it while a
                // task runs stops the task and removes the dialog, so the next request builds a
                // fresh one.
                ProgressDialog statusDialog = new ProgressDialog(this);
                result = statusDialog;
                statusDialog.setMessage(getString(R.string.getting_track_info));
                statusDialog.setIndeterminate(true);
                statusDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface arg0) {
                        if (activeTaskHolder != null) {
                            activeTaskHolder.cancel(true);
                            activeTaskHolder = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(whichDialog);
                break;
            }
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean activatedItem = false;
        int menuItemIndex = item.getItemId();

        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the episode and shows the wait dialog; onPrepareDialog starts the fetch
            // itself.
            case TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(menuItemIndex);
                    if (playlistItem != null) {
                        trackInfoItem = playlistItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            case RINGTONE_ID:
                // Ringtone, notification and alarm first need the write-settings permission, then
                // the storage permission; each step stores the request so it can resume after the
                // system answers.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(PERMISSION_RINGTONE_RESULT, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE_RESULT, menuItemIndex);
                    }
                }
                break;
            case NOTIFICATION_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(PERMISSION_NOTIFICATION_RESULT, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_RESULT, menuItemIndex);
                    }
                }
                break;
            case ALARM_ID: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSetRingtone(PERMISSION_ALARM_RESULT, menuItemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_RESULT, menuItemIndex);
                    }
                }
                break;
            }
            case SHARE_ID:
                if (shareEnabled) {
                    // Shares the listening_to text for the episode through a plain-text
                    // ACTION_SEND, falling back to the activity title when that text is empty.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String text = buildListeningToText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityHelper.getActivityTitle(Podcast23126.this, accentColor));
                            }

                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUP_DOWNLOAD_AUTOPLAY_ID: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Download-and-play needs a remote, non-live item. The play PendingIntent
                        // gets a fresh request code so earlier requests keep their own extras; it
                        // goes to the bound cache service or, when unbound, into an explicit
                        // DOWNLOAD intent with AUTOPLAY set.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(
                                this, playlist, menuItemIndex, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            activatedItem = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_ID: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Without a bound service the download is requested by intent with
                        // AUTOPLAY false; otherwise the service is called directly.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD_ID: // cancel
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_STREAM_ID: // stream
            // Stream and Play both start the episode through playTrack and count as an activation
            // for analytics.
            case GROUP_PLAY_ID: // play
                playTrack(menuItemIndex);
                activatedItem = true;
                break;
            case GROUP_PAUSE_ID:
                // Pause is sent only when this episode is the service's current track on this
                // playlist; the service is marked active first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUP_STOP_ID:
                // Stop follows the same rule as Pause: only the service's current track on this
                // playlist, with the service marked active first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case GROUP_REWIND_ID:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;

                    // For the current track the service seeks to 0 and the saved cache position is
                    // reset; for another track only the saved position is reset, which needs the
                    // cache service. The list is redrawn whenever either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(menuItemIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        // Deletes through the bound service, or by an explicit DELETE intent when
                        // unbound; the DELETED broadcast later shows a toast for episodes of this
                        // playlist.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only activations, that is download-and-play, stream and play, are reported as Play
        // events.
        if (activatedItem) {
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast23126");
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When sharing is enabled the share item is forced into the action bar with its icon, and
        // otherwise removed. The refresh item is kept only when needRefreshAction is set, and a
        // refresh requested before the menu existed starts its spinner now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share option
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner after the superclass's delayed ad handling.
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and drops the references held here; the services were
        // already unbound in onStop.
        if (activeTaskHolder != null) {
            activeTaskHolder.cancel(true);
            activeTaskHolder = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result hands the item on to the superclass, and an intent set by a case is
        // started after the switch.
        boolean result = true;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items need a playlist; they set and persist the mode without a toast.
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(newRepeatMode, null);
                }
                else {
                    result = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(newRepeatMode, null);
                }
                else {
                    result = false;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(newRepeatMode, null);
                }
                else {
                    result = false;
                }

                break;
            }
            case R.id.stop: {
                // Sends a stop intent to the service; without a service the item does nothing.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }
            case R.id.share: {
                String textToShare = "";
                String shareIntroSuffix = "";
                Intent shareIntent = null;

                // With an active service the text is the listening_to string for its now-playing
                // text, skipped when that equals no_track, followed by a space and the current
                // item's uri; otherwise the playlist's current episode goes through
                // buildListeningToText. Example: now playing Episode 5 with uri U gives the
                // listening_to string for Episode 5, a space and U. An empty result falls back to
                // the activity title.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareIntroSuffix = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (shareIntroSuffix.length() > 0) {
                            shareIntroSuffix += " ";
                        }
                        shareIntroSuffix += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareIntroSuffix += buildListeningToText(currentItem);
                }

                if (shareIntroSuffix.length() == 0) {
                    shareIntroSuffix = getString(R.string.listening_to,
                            ActivityHelper.getActivityTitle(Podcast23126.this, accentColor));
                }

                textToShare += shareIntroSuffix;

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                startActivity(shareIntent);

                break;
            }
            case R.id.goto_current_track: {
                boolean foundCurrent = false;

                // Opens the detail activity for the current episode only when the service holds
                // this playlist and an index is current; otherwise a toast says there is no
                // current track.
                if (playlist != null && audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (isCurrentList && currentIndex != -1) {
                        intent = new Intent(this, Podcast23126_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        // place playlist in manager so it can be retrieved on detail activity startup.
                        Podcast23126_PlaylistManager.setCurrentPlaylist(playlist);

                        foundCurrent = true;
                    }
                }

                if (!foundCurrent) {
                    Toast.makeText(Podcast23126.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before the expansion replaces the playlist, then
                // starts the expansion and reports a Refresh event.
                savePlaylistState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast23126");

                break;
            }
            default:
                result = false;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_WAIT:
                final AudioItem item = trackInfoItem;

                // A null item leaves nothing to fetch, so an error alert replaces the wait dialog.
                if (item != null) {
                    // Live streams fetch server statistics through RemoteTrackInfoTask unless
                    // isNewBadHtml rejects the uri, in which case the dialog shows only the item's
                    // own title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            RemoteTrackInfoTask.DownloadListener streamInfoListener = new RemoteTrackInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only the -3 and -1 error codes keep the url, so its status page is not fetched again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamInfoListener);
                            activeTaskHolder = task;
                            task.execute(item.uri);
                        }
                        else {
                            // ignore recent bad HTML from stream
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        // Shared by the asset and stream tasks: it ends the wait and opens the
                        // info dialog with the artist, album and year that were found.
                        TrackInfoListener assetInfoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                activeTaskHolder = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                                // A null result still shows the dialog, with the item's own title and description.
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        };

                        // Bundled assets are opened as file descriptors, with the playlist folder
                        // as a path prefix when set. Example: folder audio and uri ep1.mp3 open
                        // audio/ep1.mp3. Other items are read from their uri by
                        // StreamMetadataTask.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(assetInfoListener);
                            activeTaskHolder = task;

                            try {
                                String f_from = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    f_from = audioFolder + "/" + f_from;
                                }

                                // AssetManager.openFd throws when the asset is missing or stored
                                // compressed, which leads to the error alert below.
                                task.execute(getAssets().openFd(f_from));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                activeTaskHolder = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                                            showAlertDialog(getString(R.string.track_info), getString(
                                                    R.string.error_creating_track_info_dialog));
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamMetadataTask task = new StreamMetadataTask(assetInfoListener);
                            activeTaskHolder = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                                showAlertDialog(getString(R.string.track_info), getString(
                                        R.string.error_creating_track_info_dialog));
                            }
                        });
                    }
                }
                break;
            // show track info
            case DIALOG_SHOW_TRACK_INFO:
                // Fills the inflated view only while the dialog is meant to show. Each of the
                // artist, album, year, statistics and description sections is shown with its
                // heading and divider when its text is non-empty and hidden entirely otherwise; an
                // empty title shows the no-title text.
                if (showingTrackInfo) {
                    View view = trackInfoView;

                    if (view != null) {
                        TextView view2 = (TextView)view.findViewById(R.id.title_text);
                        if (view2 != null) {
                            String titleText;
                            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                                titleText = getString(R.string.track_has_no_title);
                            }
                            else {
                                titleText = trackInfoTitle;
                            }
                            view2.setText(titleText);
                        }

                        // Artist
                        View headingView = view.findViewById(R.id.artist_heading);
                        View lineView = view.findViewById(R.id.artist_line);
                        TextView textView = (TextView)view.findViewById(R.id.artist_text);
                        String infoText = trackInfoArtist;

                        if (infoText != null && infoText.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoText);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        headingView = view.findViewById(R.id.album_heading);
                        lineView = view.findViewById(R.id.album_line);
                        textView = (TextView)view.findViewById(R.id.album_text);
                        infoText = trackInfoAlbum;

                        if (infoText != null && infoText.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoText);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        headingView = view.findViewById(R.id.year_heading);
                        lineView = view.findViewById(R.id.year_line);
                        textView = (TextView)view.findViewById(R.id.year_text);
                        infoText = trackInfoYear;

                        if (infoText != null && infoText.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoText);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // SHOUTcast
                        headingView = view.findViewById(R.id.shoutcast_heading);
                        lineView = view.findViewById(R.id.shoutcast_line);
                        textView = (TextView)view.findViewById(R.id.shoutcast_text);
                        infoText = trackInfoShoutcast;

                        if (infoText != null && infoText.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoText);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        headingView = view.findViewById(R.id.description_heading);
                        lineView = view.findViewById(R.id.description_line);
                        textView = (TextView)view.findViewById(R.id.description_text);
                        infoText = trackInfoDescription;

                        if (infoText != null && infoText.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(infoText);
                                textView.setVisibility(View.VISIBLE);
                                // Scrolling is posted so it runs after the new text is laid out,
                                // restoring the offset saved as TrackInfoScrollY; it happens only
                                // when there is a description.
                                final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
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
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto Current Track
        MenuItem item = menu.findItem(R.id.goto_current_track);
        // Visible only when the service holds this playlist and it has a current index; the menu
        // is invalidated on connection and after playlist loads so this is checked again.
        if (item != null) {
            boolean isCurrentList = false;
            boolean foundCurrent = false;

            if (playlist != null && audioService != null) {
                isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (isCurrentList && currentIndex != -1) {
                    foundCurrent = true;
                }
            }

            item.setVisible(foundCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The three ringtone codes set the stored episode as the matching sound when the first
        // result is a grant; an empty grantResults, as when the request was interrupted, counts as
        // a refusal. The pending request is cleared afterwards in every case.
        switch (requestCode) {
            case PERMISSION_RINGTONE_RESULT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case PERMISSION_NOTIFICATION_RESULT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case PERMISSION_ALARM_RESULT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionGroup = -1;
        pendingPermissionAction = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast23126_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View view = trackInfoView;

            if (view != null) {
                View scrollView = view.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * True once onStart has started and bound the cache service, before the connection arrives;
     * together with cacheBound it keeps onStart from binding twice and tells onStop to unbind.
     */
    private boolean cacheStarted;

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service if necessary.
        if (!audioServiceConnected && !audioServiceStartRequested) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind again.
            audioServiceStartRequested = true;

            Intent serviceIntent = new Intent(
                    "com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Start AudioCacheService if necessary
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            // startService keeps the cache service running after this activity unbinds, and
            // BIND_IMPORTANT raises its priority while bound.
            Intent startIntent = new Intent(
                "com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(startIntent);

            bindService(
                startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            // Already bound: switch back to the cache files this activity uses, as cacheConnection
            // does on first connect.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast23126_cache.dat");
        }

        if (cacheServiceReceiver == null) {
            // Cache broadcasts handled by AudioCacheServiceReceiver; the default category is added
            // to each filter here.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver, which ignores them unless the
            // service holds this playlist.
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // PlaylistManagerReceiver handles all five actions: load, the not-loaded fallback,
            // save, expansion and errors.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
        // status pass, unbinds the audio service, detaches the adapter from the cache, asks the
        // cache service to save, unbinds it, unregisters the receivers and forgets cached views.
        super.onStop();

        // Saving to file
        if (playlistExpandable) {
            if (!Podcast23126_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceConnected || audioServiceStartRequested) {
            // unbindService is called whenever bindService was, even if the connection never
            // arrived, and both flags are reset so the next onStart binds again.
            unbindService(audioConnection);

            audioServiceConnected = false;
            audioServiceStartRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((LoadTask)null);
        }

        // Runs before cacheService is set to null, so the save request gets the bound instance.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and drops any start still waiting for the menu.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchInc, int accentColor) {
        // -1 means no swatch color, which leaves the previous toolbar color in place.
        if (swatchInc != -1) {
            toolbarColor = swatchInc;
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
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Only the write-settings screen is handled; its result code is not consulted and
        // canWriteSettings is asked again. With the permission, the stored ringtone request
        // continues with the storage check; without it, the request is dropped.
        switch (requestCode) {
            case PERMISSION_MODIFY_SETTINGS_RESULT: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    // Resume the request that needed the permission.
                    if (pendingPermissionGroup != -1 && pendingPermissionAction != -1) {
                        checkStoragePermissionAndSetRingtone(pendingPermissionGroup, pendingPermissionAction);
                    }
                }
                else {
                    pendingPermissionGroup = -1;
                    pendingPermissionAction = -1;
                }

                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist,
                        // after handing the playlist to the service.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra(
                            "com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast23126");
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(
                                audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(
                                audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                    boolean isShuffled = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;

                    Playlist.ShuffleMode shuffleMode;
                    String toastText;

                    if (isShuffled) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastText = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastText = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast; with
                    // no playlist the current mode counts as OFF, so the first tap selects
                    // ONE_TRACK.
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;

                    Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : newRepeatMode;

                    switch (currentRepeatMode) {
                        case OFF: {
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(
                                    newRepeatMode,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(
                                    newRepeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(
                                    newRepeatMode,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Analytics read the activity title resource and the Podcast type from these two methods.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23126_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent activities come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Background pass that keeps each episode's cache record consistent with the files on disk and
     * with what the service plays. It returns whether any record changed so onPostExecute redraws
     * the list once; the raw AsyncTask type carries that Boolean as an Object.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast23126.this.playlist;
            AudioService audioService = Podcast23126.this.audioService;
            boolean updateUI = false;
            // onStop may clear the field while this runs, so one reference is used throughout.
            final AudioCacheService cacheService = Podcast23126.this.cacheService;

            // Nothing is checked without a playlist or a cache service, and the result is then
            // false.
            if (playlist != null && cacheService != null) {

                // Storage availability and download policy are read once per pass and applied to
                // every episode.
                boolean storageAvailable = NetworkPolicy.isCacheAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // isCurrentItem is only ever used together with isCurrentList, so the value
                    // chosen for another playlist never marks a track current.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

                    int items = playlist.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < items && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String id = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (cacheService.contains(id)) {
                            CacheItem cacheItem = cacheService.getItem(id);
                            // A pinned record whose file is gone, or whose storage is unavailable,
                            // is unpinned; an unpinned finished download is pinned when its file
                            // exists and reset to NONE when it does not.
                            if (cacheItem.pinned) {
                                if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                    cacheService.setPinned(id, false);
                                    updateUI = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setPinned(id, true);
                                }
                                else {
                                    cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                updateUI = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // A queued download starts when policy allows and the item is remote
                            // and not live; a record still PLAYING or STREAMING for a track that
                            // is not the service's current one becomes STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentList || !isCurrentItem)) {
                                cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                updateUI = true;
                            }
                        }

                        // If this is the current track ensure it is PLAYING, STREAMING, or PAUSED.
                        if (isCurrentList && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                }
                                updateUI = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                updateUI = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin reconciliation runs, and episodes that need
                    // no change skip the updateUI flag.
                    int items = playlist.size();
                    for (int i = 0; i < items && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String id = item.uri;

                        if (cacheService.contains(id)) {
                            CacheItem cacheItem = cacheService.getItem(id);

                            if (cacheItem.pinned) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setPinned(id, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setPinned(id, true);
                                }
                                else {
                                    cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                            }
                            updateUI = true;
                        }
                    }
                }
            }

            return updateUI;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object keys) {
            // Runs on the main thread; the list is redrawn only when the pass changed something
            // and the task was not cancelled.
            Boolean updateUI = (Boolean) keys;

            if (!isCancelled() && updateUI && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service does not hold this playlist. State changes redraw
     * the list, position changes move the seek bar and time when the seek bar exists, and errors
     * put their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int streamType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    showCurrentTime(formatTime(seekPosition));
                    return;
                }
                showsPlayerControls();
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Status changes redraw the list, deleting one of this playlist's episodes shows a toast,
     * loading either cache file used here reruns the status pass, and a non-empty error is shown
     * as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            usesCache();
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(
                                Podcast23126.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");

                if (filename != null &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast23126_cache.dat"))) {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast23126.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Takes the playlist the manager publishes after a load or an expansion, or falls back to
     * expansion when nothing could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: false with no service or when
                // the service holds a different playlist, true when it holds none or the same one.
                // Example: a service playing another screen's playlist keeps it, and only this
                // activity's list changes.
                boolean playWhenPlaylistChanges = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // A loaded playlist takes the default repeat mode and the current shuffle mode, is
                // reconciled with the service by setTrackPlaylist, shown, and written back to the
                // file.
                Playlist.RepeatMode newRepeatMode = defaultRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist convertedPlaylist = Podcast23126_PlaylistManager.getCurrentPlaylist();
                if (convertedPlaylist != null) {
                    playlist = convertedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    setTrackPlaylist(playlist);
                    refreshAdapter();
                    savePlaylistFile();

                    if (playWhenPlaylistChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    autoPlaysOnLoad();
                    showsPlayerControls();
                    usesCache();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a load, taken before the expanded playlist replaces the field.
                boolean playWhenPlaylistChanges = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode newRepeatMode = defaultRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist convertedPlaylist = Podcast23126_PlaylistManager.getCurrentPlaylist();
                if (convertedPlaylist != null) {
                    playlist = convertedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // No save is requested here, since expandPlaylist asked the manager to save
                    // after expanding.
                    setTrackPlaylist(playlist);

                    refreshAdapter();

                    if (playWhenPlaylistChanges) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    usesCache();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops whether or not a playlist was published.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev430593.app578365.Podcast23126.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a string that is
                    // not one of its constant names, so the STATUS extra must hold such a name;
                    // only ERROR_EXPANDING is acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
