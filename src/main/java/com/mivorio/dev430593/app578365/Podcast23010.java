/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through two bound services:
 * AudioService plays tracks and AudioCacheService tracks downloads and saved progress. onCreate
 * either builds a fixed playlist from resource arrays or asks Podcast23010_PlaylistManager to load
 * or expand one, and the result arrives later through PlaylistManagerReceiver. onStart binds both
 * services and registers four local broadcast receivers, and onStop undoes all of it in a set
 * order. Once the services connect, PlaylistCacheTask reconciles each episode's cache state off
 * the main thread. Context-menu and toolbar actions become service intents, and ringtone setting
 * walks a write-settings step and then a storage-permission step, carrying its target in
 * pendingRequestCode and pendingTrackIndex.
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
 * Serves as the click listener for the transport buttons and as the row-tap and row-menu listener
 * that PlaylistAdapter calls back into.
 */
public class Podcast23010 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * These values are used as menu group ids: onCreateEpisodeMenu adds each entry with the group
     * set to one of these constants and the item id set to the track position, and
     * onContextItemSelected switches on the group id. Every value in this set must stay distinct
     * from the others.
     */
    private final static int CONTEXT_MENU_PLAY = 15;
    private final static int CONTEXT_MENU_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_DOWNLOAD_PAUSE = 13;
    private final static int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private final static int CONTEXT_MENU_STREAM = 14;
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_SET_RINGTONE = 1;
    private final static int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;
    private final static int CONTEXT_MENU_REWIND = 18;
    private final static int CONTEXT_MENU_DELETE = 19;
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism. The "getting"
     * dialog starts the metadata fetch, and the fetch then swaps it for the info dialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True once bindService has been issued for the player but onServiceConnected has not yet run.
     * onStart and playTrackAt check it so they do not bind twice, and onStop unbinds when either
     * this or serviceBound is set.
     */
    private boolean serviceStarting = false;
    /**
     * Same role for the cache service: set when onStart starts and binds it, and cleared in onStop
     * together with cacheBound.
     */
    private boolean cacheStarted;
    private boolean serviceBound = false, cacheBound;
    /**
     * When true, the first track plays as soon as both the playlist and the player service are
     * available. onCreate resets it, and whichever of onServiceConnected or setupAdapter acts on
     * it clears it, so the play happens once.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch, with -1 meaning none. It takes
     * priority over pendingAutoPlay and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private int autoCycleFlags = -536870913;
    private boolean shareEnabled = false;
    private PlayerType streamType = PlayerType.STREAM;
    private boolean alarmEnabled = false;
    private boolean shareMenuEnabled = false;
    private Toast toast = null;
    private AudioCacheService audioCacheService;
    private int pendingFlags = -536870913;
    private String statusText;
    private LoadTask cacheSource;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    /**
     * Static gate for the download entries in the episode context menu; while false, only stream,
     * pause, stop and rewind can appear for an uncached remote episode.
     */
    private static boolean downloadAllowed;
    /**
     * These request codes double as dispatch keys: requestStoragePermission and
     * onRequestPermissionsResult map each one to a RingtoneManager type.
     */
    private final static int SAVE_RINGTONE_PERMISSION_REQUEST = 1;
    private final static int SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private final static int SAVE_ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * ringtone flow.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread. Metadata task callbacks go through it before touching dialogs.
     */
    private final Handler uiHandler = new Handler();
    private PlaylistCacheTask cacheTask;
    /**
     * The fields from here to trackDescription hold what the track info dialog shows.
     * onSaveInstanceState saves them and onCreate restores them, so onPrepareDialog can refill the
     * dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched. onContextItemSelected sets it before showDialog, and
     * onPrepareDialog reads it to choose the fetch path. It is cleared on success, error or
     * cancel.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URI whose info lookup failed or returned nothing. differsFromLastHtml
     * compares against it so the same URI is not requested again, and it is saved across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private static MivorioActivity.NavigationChecker parentChecker;
    private int displayRotation = -1;
    private int toolbarColor;

    int fallbackTitleRes = -1;
    static {
        parentChecker = new MivorioActivity.NavigationChecker();
    }

    /**
     * Carries a ringtone request across the write-settings screen and the permission dialog, with
     * -1 meaning nothing pending. Every exit path (grant, denial, cancel, back) resets both
     * fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Runs when bindService from onStart or playTrackAt completes. It reconciles the service's
     * playlist with this activity's playlist, starts a cache pass and fires any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, and get() can yield null,
            // which the null check below covers before any use.
            WeakBinder binder = (WeakBinder)service;
            audioService = (AudioService)binder.reference.get();
            serviceBound = true;

            // Three cases. If the service already holds the same logical playlist as a different
            // object, the activity adopts the service's object so both share one cursor and state.
            // If the service holds nothing or an empty list, it receives ours. If it plays some
            // other playlist, it is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // The current playlist corresponds to what we just loaded but is a different object, use it.
                        playlist = currentPlaylist;
                        // The value 2 written to playerType here is also written wherever this
                        // playlist is handed to the service and is sent as PLAYER_TYPE in START
                        // and PLAY intents; keep all of these the same.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // There's no playlist in the AudioService, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Runs even when the cache service is not bound yet. The task does nothing without
                // a cache service, and cacheConnection starts another pass once it connects.
                startCacheTask();
                // An explicit autoplay index wins over the play-first flag. Both are cleared so
                // reconnecting later does not replay. Unlike setupAdapter, this path plays without
                // checking whether the service is already busy.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu re-evaluates the go-to-current-track entry
            // now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download/progress cache. On connect it loads the cache files, hands the
     * service to the adapter so rows can show download state, and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder)service;
            audioCacheService = (AudioCacheService)binder.reference.get();
            cacheBound = true;

            // Loads the shared cache file and preloads this screen's own file. The
            // AudioCacheServiceReceiver LOADED branch accepts exactly these two names, so a rename
            // must be made in both places.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23010_cache.dat");
            // Marks the service active only when it is already playing this same playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // The adapter may not exist yet if the playlist is still loading. In that case
            // setupAdapter later passes audioCacheService into the new adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // Both connection callbacks start a pass, so whichever connects second produces a pass
            // that sees both services.
            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the cache service from the adapter so rows stop querying a disconnected
            // service.
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((LoadTask)null);
            }
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible. Because blinkVisible
     * starts false, the first run hides the label and the second shows it again. Nothing happens
     * before the label has been looked up.
     */
    private Blinker tunerBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed-time label from the service's position and re-posts
     * itself every 1000 ms while the service reports playing, so the loop stops on its own once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has no position; the label then reads "0:00"
                // instead of a formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    // The label is looked up lazily and cached in the field; onStop does not clear
                    // this field.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Uses isSamePlaylist, not object identity, so a reloaded copy of the same playlist still
     * counts. The receivers and the prev/next buttons rely on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * setRingtone requires external storage to be mounted before it hands a file to
     * SetRingtoneService.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as telephony. setRingtone refuses the ringtone type on such devices but still
     * allows notification and alarm sounds.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check is
     * skipped and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same listener serves OK and Cancel and switches on the button; back or an outside tap
     * goes to cancelHandler instead, which is why callers pass both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * First step of the ringtone flow when the app cannot write system settings. It stores the
     * request, explains why, and on OK opens the system settings screen. onActivityResult then
     * re-checks canWriteSettings and continues with requestStoragePermission using the stored
     * values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this app's toggle;
                        // it must match the application id.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonHandler, cancelHandler);
    }

    /**
     * Second step of the ringtone flow. If storage write is already granted, the ringtone action
     * runs immediately and the pending fields are cleared. Otherwise the system permission prompt
     * is shown, preceded by a rationale dialog when Android asks for one, and the answer arrives
     * in onRequestPermissionsResult. That callback reads pendingTrackIndex, so the fields must be
     * set first.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast23010.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(Podcast23010.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type, e.g.
            // SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST leads to setRingtone(position,
            // TYPE_NOTIFICATION). Unknown codes do nothing.
            switch (requestCode) {
                case SAVE_RINGTONE_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SAVE_ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter falls back to refreshPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.action.LOAD", null, this,
                Podcast23010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23010_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Final step for live streams and for asset lookups that failed: it clears the fetch state at
     * once and then, on the main thread, replaces the progress dialog with the info dialog.
     * Artist, album and year are blanked so onPrepareDialog hides those sections. With title "Ep
     * 5" and song "Intro", trackTitle becomes "Ep 5", two line separators, then "Intro".
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // StreamInfo.empty() is a sentinel for "no stream metadata", compared by
                    // identity. Only real metadata adds the current song and the listener and
                    // bitrate lines.
                    if (info != null && info != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Builds the status block: online or offline by whether status is
                        // non-zero, then current/unique, peak and maximum listeners, then bitrate,
                        // each on its own line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for one item. The title is followed by a parenthesised list of album,
     * artist and date, each part only if present, then a space and the URI, and all of it is
     * wrapped in the listening_to string. Example: title "Ep 5", no album, artist "Ann" and a date
     * give "Ep 5 (Ann, <short date>) <uri>". With no title only the URI is used, and with neither
     * the listening_to string gets an empty argument.
     */
    private String describeItem(AudioItem item) {
        String what = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            // The item's date field is parsed and shown as an abbreviated date,
                            // not as a raw year string.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        // With the date alone there is no leading ", ", so the result reads "Title
                        // (<date>)".
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                what = title;
            } else {
                String uri =  item.uri;
                if (uri != null && uri.length() > 0) {
                    what = item.uri;
                }
            }
        }

        String description = getString(R.string.listening_to, what);
        return description;
    }

    /**
     * Persists the first fully visible row, falling back to 0 when none is fully visible (e.g. an
     * empty list), together with the player state name and current track index, to this activity's
     * private preferences. commit() writes synchronously. The refresh action calls it before
     * rebuilding so restoreScrollPosition can return to the same row.
     */
    private void savePlaybackState() {
        int position = 0;
        if (layoutManager != null) {
            if (layoutManager != null) {
                position = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (position == RecyclerView.NO_POSITION) {
                    position = 0;
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
    }

    /**
     * Reads back the row saved by savePlaybackState (default 0) and scrolls there. setupAdapter
     * calls it each time the list is set up.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Plays one row. It moves this playlist's cursor, hands the playlist to the service, and sends
     * a PLAY intent with the track index. If the cache service has saved progress of 0 or more for
     * the track's URI, SEEK_TO is added so playback resumes there. If the player is not bound yet,
     * the same intent is used to bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, not the playlist, so nothing plays before setupAdapter
        // has created the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo >= 0) {
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
                    }
                }
                startService(intent);
                // Forces setStatusText to look the title view up again on its next call.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Opens the episode detail screen for the tapped row. Negative positions, such as a row that
     * no longer has a position, are ignored. The playlist is published through the manager's
     * static slot so the detail screen finds this same object, and CLEAR_TOP reuses an existing
     * detail screen instead of stacking another one.
     */
    @Override
    public void onEpisodeClick(int position) {
        // User tapped on a list item, open the episode view
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast23010_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast23010_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch intent is passed to AdHelper.showInterstitial wrapped in an IntentLauncher.
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * A null URI never counts as different, so an item without a URI takes the no-lookup path in
     * onPrepareDialog.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it. The title view is looked up
     * lazily because callers run before or after the layout is ready.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Creates the adapter on first call, with this activity as its tap and menu listener, or swaps
     * in the current playlist and cache service on later calls. It then restores the scroll row
     * and handles any pending autoplay.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23010));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // Autoplay needs both the playlist and the service. If either is missing it waits, and
        // onServiceConnected performs it instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different playlist, so a
                // track of this playlist that is paused or playing is not restarted. autoPlayTrack
                // is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No autoplay was pending, so there is nothing to clear.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * An AsyncTask runs only once, so each call creates a fresh one. Only the most recent is kept
     * in cacheTask, which is what onStop cancels.
     */
    private void startCacheTask() {
        cacheTask = new PlaylistCacheTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the state onCreate reads back: the track-info dialog contents, the item being fetched,
     * the failed live URI, refresh-spinner flags, whether the playlist is expandable, and the
     * status text. Keys must match those in onCreate, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing, so onPrepareDialog can
        // scroll back to it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Removes the share action unless shareMenuEnabled is set, and keeps refresh only when
     * needRefreshAction says the playlist can be expanded. If a refresh began before the menu
     * existed, startProgressWhenReady is set and the spinner is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view. If the menu does not exist yet, it records the
     * request in startProgressWhenReady so onCreateOptionsMenu can retry once the item exists.
     */
    private void showRefreshSpinner() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the spinner and clears the deferred request, so a later menu rebuild does not
     * start it again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows go-to-current-track only when the service holds this same playlist and it has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoMenu = menu.findItem(R.id.goto_current_track);
        if (gotoMenu != null) {
            boolean haveCurrent = false;
            if (playlist != null && audioService != null) {
                haveCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (!haveCurrent || currentIndex == -1) {
                    haveCurrent = false;
                } else {
                    haveCurrent = true;
                }
            }
            gotoMenu.setVisible(haveCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs are built once per id and cached until removeDialog. The info view is kept
     * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its child views. OK
     * and cancel both clear showingTrackInfo so a dismissed dialog is not brought back after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog builds it fresh. This happens only while a task
                // is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; before that there is no content height to
                                // scroll into.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the lookup. Live streams use RemoteTrackInfoTask unless their URI is the
            // last one that failed. Bundled assets use AssetMetadataTask with a file descriptor.
            // Other URIs use StreamMetadataTask. Each result ends in showTrackInfo or the posted
            // showDialog(DIALOG_TRACK_INFO).
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            gettingTrackItem = item;
                            RemoteTrackInfoTask.DownloadListener loadListener = new RemoteTrackInfoTask.DownloadListener() {

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // A null result records the URI as failed, so the next request
                                    // skips the lookup. The dialog still opens, using
                                    // StreamInfo.empty(), and shows only the title and
                                    // description.
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                        info = StreamInfo.empty();
                                    }
                                    showTrackInfo(item, info);
                                }

                                // Only remembers the failing URL so the next request for it goes
                                // straight to showTrackInfo.
                                @Override
                                public void onError(String url, int reason) {
                                    lastBadHtml = url;
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(loadListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackInfoListener loadListener = new TrackInfoListener() {

                            // Clears fetch state and posts removal of the progress dialog to the
                            // main thread; no info dialog is shown.
                            public void onTrackInfoError() {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                                showingTrackInfo = false;
                            }

                            // A null result is handled as an error. Otherwise the fields are
                            // copied immediately and the dialog swap is posted, because dialogs
                            // must be managed on the main thread.
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                if (info == null) {
                                    onTrackInfoError();
                                    return;
                                }
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                trackTitle = item.title;
                                trackArtist = info.artist;
                                trackAlbum = info.album;
                                trackYear = info.year;
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(loadListener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // The asset path is the playlist folder plus "/" plus the item URI
                                // when the folder is set, e.g. folder "audio" and URI "ep1.mp3"
                                // give "audio/ep1.mp3"; otherwise the URI is used as is.
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    fileName = path + "/" + fileName;
                                }

                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch below then shows the info dialog without
                                // metadata.
                                AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(loadListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Podcast23010.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group is the action constant and its
     * item id the row position. Uncached remote episodes get download, stream, pause, stop and
     * rewind entries based on cache and player status. Local or cached episodes get play, pause,
     * stop, rewind and delete based on the playlist's playback state. Without a bound cache
     * service only share can appear.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int position) {
        // Invalid positions produce an empty menu, so onContextItemSelected only sees positions
        // that were valid when the menu was built.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                // Item is online, so we can download and play it
                if (downloadAllowed) {
                    if (canBeDownloaded(item.uri)) {
                        // Download-and-play is hidden while the episode is already streaming;
                        // plain download is still offered.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_DOWNLOAD_PAUSE, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (canBeStreamed(item.uri)) {
                    menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                // The row counts as playing only if the service holds this same playlist and the
                // row is its current track.
                boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                if (isPlaying && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop is offered while playing or paused. Rewind is offered when the player
                // position is above 0, or, for a row that is not current, when the cache holds
                // saved progress above 0.
                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                // Unlike the remote branch, this branch reads the playlist's stored state, not the
                // service's live state.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered unless this exact row is the one currently playing.
                if (!isPlaying || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                }

                if (isPlaying) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }

                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Recovers the row from the item id and the action from the group id. An item id of -1 or an
     * unknown group goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent intent = null;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Stores the item, then opens the progress dialog, whose onPrepareDialog starts
                // the lookup.
                case CONTEXT_MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            gettingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_RINGTONE:
                    // Each sound type is gated by its own flag. The write-settings step runs first
                    // when needed, and only after that the storage-permission step.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SAVE_RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(SAVE_RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SAVE_ALARM_SOUND_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(SAVE_ALARM_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        int errorId = 0;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String url = describeItem(item);
                                // describeItem always wraps its text in listening_to, so this
                                // fallback to the activity title applies only if that wrapped text
                                // comes out empty.
                                if (url.length() == 0) {
                                    url = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, fallbackTitleRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }
                        if (errorId != 0) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download and play: a PendingIntent that plays this row is handed to the cache
                // service as its autoplay action. A fresh request code from RequestCodes.next
                // keeps it from matching an earlier PendingIntent. Without a bound cache service,
                // the same request goes out as a DOWNLOAD intent with AUTOPLAY extras. Live
                // streams and non-remote items are ignored.
                case CONTEXT_MENU_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, item.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, playIntent);
                                } else {
                                    Intent requestIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    requestIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
                                    requestIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                    requestIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(requestIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast23010");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // Without a bound cache service the download goes through
                            // startService; the second argument false matches the one used in the
                            // bound call.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(item.uri, false);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_PAUSE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_STREAM:
                // Streaming and playing share one path; which source the service uses is decided
                // in the service, not here.
                case CONTEXT_MENU_PLAY:
                    playTrackAt(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast23010");
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; otherwise they do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track it seeks the player to 0 and zeroes the saved progress;
                // for any other row it only zeroes the saved progress. Nothing happens while the
                // player service is not bound. The list is redrawn so progress indicators update.
                case CONTEXT_MENU_REWIND:
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            needRefresh = true;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            needRefresh = true;
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Returns "podcast_event": the lowercased literal plus a suffix.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Hands a freshly loaded playlist to the player while keeping the current track. If the
     * service plays a different logical playlist it is left alone. Otherwise the service's current
     * index is checked against the new list; if it is -1 or points at another item, the current
     * item is found again by object and then by URI. Example: the service is on index 3, "b.mp3",
     * and a refresh adds one episode at the top, so index 3 now holds another item; "b.mp3" is
     * found at 4 and becomes current.
     */
    private void setCurrentPlaylistFromReceiver(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // By the time the receivers call this, the playlist field already refers to
                // newPlaylist, so this compares the service's playlist with the new one.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newIndex = newPlaylist.indexOf(oldItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the live playback state so rows and menus built from playlist.state match
                // the player.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the repeat mode to the player and this playlist and stores its name under
     * REPEAT_MODE in the shared preferences file named below. One Toast is reused, so rapid taps
     * on the repeat indicator replace its text instead of queuing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and, for the ringtone type only, that the
     * device has telephony. The first failure shows its toast. On success SetRingtoneService gets
     * the item, the playlist folder and the type, and reports back by broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label and throws IllegalArgumentException for any
     * other value; in this class callers pass only these three types.
     */
    private String ringtoneTypeLabel(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    // Download is offered only when the item is not already queued, downloading, downloaded or playing
    private boolean canBeDownloaded(String uri) {
        CacheItem.CacheState state;
        // The status is assigned inside the expression so getStatus runs once. With no bound cache
        // service the method returns false without a lookup; canBeStreamed below works the same
        // way.
        return audioCacheService != null
                && (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    // Streaming is offered only when the item is not already streaming, downloading, downloaded or playing
    private boolean canBeStreamed(String uri) {
        CacheItem.CacheState state;
        return audioCacheService != null
                && (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Forces a rebuild from the bundled resource arrays. It publishes an empty playlist with this
     * screen's name and settings through the manager's static slot, then sends EXPAND with the
     * resource ids, asking the manager to save the JSON afterwards. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast23010_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same name as the playlist built in onCreate.
        builder.name = "Podcast23010/podcast_playlist_25";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23010_Episode";
        Playlist currentPlaylist = builder
                .build();
        Podcast23010_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        refreshIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23010_track_files);
        refreshIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23010_track_titles);
        refreshIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23010_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23010_track_types);
        refreshIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23010_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        showRefreshSpinner();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list first, because setupAdapter needs recyclerView and layoutManager. It then
     * restores saved dialog and refresh state, and reads the autoplay index only on a fresh launch
     * so a recreated activity does not play again. Finally it obtains the playlist: it waits for
     * the manager when that is busy, asks it to load when the playlist is expandable, and
     * otherwise builds it directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23010_activity_title);

		/* Setup the recyclerView for this activity */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means no fallback title resource has been chosen yet; the activity index
        // from ActivityHelper is used, and share falls back to that title.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = ActivityHelper.getActivityIndex(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as an open dialog, so the playlist load below
            // uses the 0 age.
            if (gettingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text also puts it back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is busy, its broadcast will deliver the playlist. Expandability is
        // computed here only on a fresh launch, because a restored bundle already carried it.
        if (Podcast23010_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Podcast23010_track_types, R.array.Podcast23010_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Podcast23010_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23010_track_types, R.array.Podcast23010_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when the info dialog was open or a lookup was running, and
                // 86400000 ms (one day) otherwise.
                startPlaylistLoad(showingTrackInfo || wasShowingTrackInfo ? 0L : 86400000L);
            } else {
                // This playlist will never expire, set it up
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast23010/podcast_playlist_25";
                Playlist.PlaylistBuilder resourceBuilder = builder
                                .addTracks(this, R.array.Podcast23010_track_files, R.array.Podcast23010_track_titles,
                                        R.array.Podcast23010_track_descriptions, R.array.Podcast23010_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23010_Episode";
                playlist = resourceBuilder.build();

                setupAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper.loadBanner fills this layout; onDelayedAdLoad calls it again.
        final LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAd);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Handles player broadcasts only when the service is playing this same playlist. A state
     * change redraws every row, a position change moves the seek bar and time label, and an error
     * message is shown as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Only look at playing events for *this* activity's playlist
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
                // Only updates the position if the seek bar exists; onStop sets it to null.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(position));
                    }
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
     * Pairs with onStop. The player is bound with BIND_AUTO_CREATE, which creates the service if
     * needed. The cache service is also started, so it survives onStop unbinding it. If the cache
     * service is already bound, its files are reloaded instead. Each receiver is registered with
     * LocalBroadcastManager only when its field is null, so repeated onStart calls do not register
     * it twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read from preferences on every start, so changes made in the
        // preferences screen apply on return.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Make and bind to the audio player service (this is asynchronous)
        if (!serviceBound && !serviceStarting) {
            // This triggers the creation of an AudioService, if there is none
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Make and bind to the audio cache service (this is also asynchronous if it hasn't already been started)
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT is added to BIND_AUTO_CREATE for the cache connection.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23010_cache.dat");
        }

        // Register a receiver for broadcasts from the cache service
        if (cacheReceiver == null) {
            // The actions listed here must match those handled in AudioCacheServiceReceiver; the
            // same holds for the other three filters and their receivers.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Register a receiver for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register a receiver for broadcasts from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register a receiver for broadcasts from the PlaylistManagerService
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart in order. An expandable playlist is saved unless the manager is busy. The
     * cache pass is cancelled before the services go away, the player is unbound, the adapter
     * drops the cache service, and the cache is asked to save before its reference is cleared.
     * Then all four receivers are unregistered, view references are dropped and the spinner is
     * collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast23010_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting) {
            // Unbinds even if onServiceConnected has not run yet, because a bind was already
            // issued when serviceStarting is set.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((LoadTask)null);
        }

        // Must run before audioCacheService is set to null below, since the reference is passed
        // in.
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

        trackTitleView = null;

        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Cancels any running metadata lookup and drops the player reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that open another screen set intent, which is started at the end and marks the item
     * handled. Others set handled directly, and anything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before the rebuild, so setupAdapter can return to it
                // when the expanded playlist arrives.
                savePlaybackState();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast23010");
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Opens the detail screen for the playing track, using the same test as
            // onPrepareOptionsMenu; otherwise a no-current-track toast is shown.
            case R.id.goto_current_track:
                boolean haveCurrent = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    haveCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    if (haveCurrent && currentIndex != -1) {
                        haveCurrent = true;
                    } else {
                        haveCurrent = false;
                    }
                }
                if (haveCurrent) {
                    Intent playerIntent = new Intent(this, Podcast23010_Episode.class);
                    playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    playerIntent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast23010_PlaylistManager.setCurrentPlaylist(playlist);

                    intent = playerIntent;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Share text prefers the player's now-playing text, wrapped in listening_to and
            // followed by the current item's URI. If the player is inactive, it describes this
            // playlist's current item. If everything is empty, it falls back to the activity
            // title.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track string counts as no text, so it is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = describeItem(currentItem);
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, fallbackTitleRes));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                handled = true;
                break;
            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Transport buttons. Play hands this playlist to the player and resumes at its current index,
	 * or 0 without a playlist. Previous and next go to the player only when it holds this
	 * playlist; otherwise they just move this playlist's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// TRACK_INDEX carries the playlist's stored index, which can be -1 when no track
				// has been chosen.
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast23010");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
			boolean shuffling = getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL;
			if (shuffling) {
				getString(R.string.audio_shuffle_is_on);
			} else {
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap advances the playlist's current mode to the next one in the cycle.
			Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
			// With no playlist the cycle starts from OFF. Example: OFF becomes ONE_TRACK with the
			// repeating_current_song toast, the next tap gives ALL_TRACKS, and the one after that
			// OFF again.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : newRepeatMode;
			String toastMessage = null;

			switch (repeatMode) {
				case OFF:
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					break;

				case ONE_TRACK:
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					break;

				case ALL_TRACKS:
					newRepeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					break;

				default:
					return;
			}
			setRepeatMode(newRepeatMode, toastMessage);
		}
	}

    /**
     * Wraps the play intent for the cache service's autoplay. With flags 0, a PendingIntent
     * matching an existing one in intent and request code reuses it, so callers pass a fresh
     * request code.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String description, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, position, description);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a self-contained PLAY request: track index, player type, playlist id, the manager's
     * action prefix, an optional title, and a PendingIntent that asks the manager to load this
     * screen's saved JSON playlist. Each call takes a new request code for that inner
     * PendingIntent.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String description) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast23010_PlaylistManager.getActionPrefix());
        if (description != null && !description.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", description);
        }
        Intent loadIntent = Podcast23010_PlaylistManager.createLoadIntent(context, "Podcast23010_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Reconciles every episode's cache record with the disk and with playback, off the main
     * thread. It returns whether any row may need redrawing, and onPostExecute then refreshes the
     * adapter on the main thread.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        public PlaylistCacheTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast23010.this.playlist;
            AudioService audioService = Podcast23010.this.audioService;
            final AudioCacheService audioCacheService = Podcast23010.this.audioCacheService;
            boolean needUiUpdate = false;
            // Without a cache service there is nothing to reconcile and false is returned.
            if (playlist != null && audioCacheService != null) {
                // Both policy flags are read once per pass. allowCache decides whether downloaded
                // files may be kept, and allowQueue whether queued downloads are restarted.
                boolean allowCache = NetworkPolicy.isCacheAvailable();
                boolean allowQueue = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, each item is compared against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    // The loop checks isCancelled so onStop's cancel ends the pass between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (audioCacheService.contains(uri)) {
                                boolean canKeep = false;
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only if the cache is allowed and its
                                // file name is set and exists on disk; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    // Unpin the item if the cache is disabled or its file is missing
                                    if (allowCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            canKeep = true;
                                        }
                                    }
                                    if (!canKeep) {
                                        needUiUpdate = true;
                                        audioCacheService.setPinned(uri, false);
                                    }
                                } else {
                                    // An unpinned downloaded entry is pinned when its file exists
                                    // and caching is allowed, and reset to NONE otherwise. Both
                                    // outcomes request a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        needUiUpdate = true;
                                        if (allowCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                canKeep = true;
                                            }
                                        }
                                        if (canKeep) {
                                            // The cache is enabled, this item is already downloaded, and its file exists, make sure it's pinned
                                            audioCacheService.setPinned(uri, true);
                                        } else {
                                            // The cache is disabled or this item's file is missing, mark the item as being in need of download
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                                // Queue up any downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when allowed, and only for
                                // remote items that are not live streams.
                                if (allowQueue && state == CacheItem.CacheState.QUEUED) {
                                    // This item was queued for download, queue it up
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // This is a track that was playing from URL or online
                                    if (!isPlaying || !sameTrack) {
                                        // This is now stopped because some other playlist is playing, or some other track in this playlist is playing
                                        needUiUpdate = true;
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current track gets its live status: STREAMING or PLAYING while
                            // playing, PAUSED while paused; other player states leave it
                            // unchanged.
                            if (isPlaying && sameTrack) {
                                if (audioService.isPlaying()) {
                                    // This is now either streaming or playing from cache
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUiUpdate = true;
                                } else if (audioService.isPaused()) {
                                    // This item is now paused
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and file checks run, because the current track
                    // cannot be determined.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                boolean canKeep = false;
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // Unpin the item if the cache is disabled or its file is missing
                                    if (allowCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            canKeep = true;
                                        }
                                    }
                                    if (!canKeep) {
                                        needUiUpdate = true;
                                        audioCacheService.setPinned(uri, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        needUiUpdate = true;
                                        if (allowCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                canKeep = true;
                                            }
                                        }
                                        if (canKeep) {
                                            // The cache is enabled, this item is already downloaded, and its file exists, make sure it's pinned
                                            audioCacheService.setPinned(uri, true);
                                        } else {
                                            // The cache is disabled or this item's file is missing, mark the item as being in need of download
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {

            }
            return needUiUpdate;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the pass reported a change and the list still exists.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Cache broadcasts. A status change redraws all rows, a deletion shows a toast only if the URI
     * belongs to this playlist, a LOADED for one of this screen's two cache files starts a new
     * reconciliation pass and redraws, and an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Some download request changed status, update the recyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Some download request completed or was ignored
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                // A downloaded file was deleted
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast23010.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast23010_cache.dat"))) {
                    startCacheTask();
                    // A cache file was loaded, update the recyclerView
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast23010.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Playlist-manager broadcasts. LOADED and EXPANDED adopt the manager's static playlist: they
     * reset repeat to OFF, apply the shuffle mode, reconcile with the player and rebuild the
     * adapter, and LOADED also saves. NOT_LOADED falls back to expanding from resources, and an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares against the
                // old playlist. A player with no playlist counts as playing this one, so it
                // receives the new list.
                boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                // The PlaylistManager intentService has finished loading a playlist
                Playlist newPlaylist = Podcast23010_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the bundled resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                // The PlaylistManager intentService has finished expanding an expandable playlist
                Playlist newPlaylist = Podcast23010_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    setupAdapter();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Final step of the ringtone flow, using the track index stored before the prompt. An empty
     * results array, as when the prompt is interrupted, counts as denied. Both pending fields are
     * cleared on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SAVE_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SAVE_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SAVE_ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Publishes this playlist through the manager's static slot before sending SAVE, since the
     * manager saves whatever that slot holds. Completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast23010.PlaylistManager.action.SAVE", null, this,
                Podcast23010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23010_playlist.json");
        Podcast23010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Loads the banner again into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAd);
    }

    /**
     * When an expandable playlist returns to the foreground, the manager's stored status decides
     * the action. EXPANDED rebuilds from resources, SAVED reloads the JSON with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            long maxAge = 86400000L;
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast23010_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchResource) {
        // -1 means no swatch color was found, and the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returning from the system write-settings screen: the result code is ignored and the
     * permission is read again directly. If granted and a request is pending, the flow continues
     * with the storage-permission step using the stored values; if not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
