/*
 * Shows one podcast's episode list and lets the user play, pause, download, share or inspect
 * episodes. The Playlist is either built at once from resource arrays or requested from the
 * Podcast23636_PlaylistManager service. In the second case it arrives later through
 * PlaylistManagerReceiver, which replaces the playlist field, hands it to the bound AudioService
 * and refreshes the RecyclerView adapter. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers; onStop saves state and undoes all of it, so most
 * methods null-check the service fields. Context-menu items carry the action in their group id and
 * the track index in their item id. Track info flows from showDialog(3) through a background
 * lookup to showTrackInfoDialog and showDialog(2).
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

public class Podcast23636 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    // Activity request codes
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Playlist support
    private static boolean downloadEnabled;
    /**
     * Consulted by isParentReachable with the "material" key; static, so one helper serves every
     * instance.
     */
    private static MivorioActivity.NavigationChecker themeHelper = new MivorioActivity.NavigationChecker();
    /**
     * Created in onCreate and assumed non-null by most methods that reach the adapter, including
     * the service-connection callbacks and receivers.
     */
    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, it supplies the first fully visible row that savePlaybackState
     * stores and restoreListPosition scrolls back to.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. When the audio service already holds the same playlist,
     * onServiceConnected swaps in the service's instance, so both sides share one object and its
     * current index.
     */
    private Playlist playlist;
    /**
     * JSON file name that ties together load, save and expand requests to the playlist manager and
     * the load intent inside createPlayIntent; changing it orphans previously saved playlists.
     */
    private static final String dataFile = "Podcast23636_playlist.json";
    /**
     * Taken from the bound service's binder in onServiceConnected and cleared in onDestroy; every
     * use is guarded because it is null before binding and after destruction.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Stays -1 until onCreate resolves it through ActivityHelper; it picks the activity title used
     * in the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) waiting on a permission flow, or -1.
     * It lives in a field because the permission results arrive in separate callbacks. Every path
     * that ends a flow resets it.
     */
    private int pendingForegroundRequest = -1;
    /**
     * Track index paired with pendingForegroundRequest; onRequestPermissionsResult reads it to
     * know which episode to set once permission is granted.
     */
    private int pendingForegroundTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences; the intents in this class pass the constant
     * player type 2, not this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by setRepeatMode, so quick repeat-mode taps replace the message on
     * screen instead of stacking toasts.
     */
    private Toast toast = null;
    private int savedTrackIndex = -536870913;
    private int savedSeekPosition = -536870913;
    /**
     * Last text put in the title view; kept so onSaveInstanceState can store it and onCreate can
     * show it again after recreation.
     */
    private String statusText;
    /**
     * True once onServiceConnected has run; onServiceDisconnected clears it.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so that a second onStart, or a play request before the connection
     * arrives, does not bind again. onStop unbinds when either this flag or serviceBound is set,
     * then clears both.
     */
    private boolean serviceStartRequested = false;
    private AudioCacheService audioCacheService;
    private LoadTask metadataTask;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Set by the cache connection callback and cleared on disconnect or in onStop.
     */
    private boolean audioCacheBound;
    /**
     * Like serviceStartRequested, it marks that the cache service was started and bound but may
     * not have connected yet, so onStart does not repeat it.
     */
    private boolean audioCacheStarted;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Visibility the blinker applies on its next run; each run inverts it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; dialog changes from the
     * track-info lookup go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 means the display was unavailable.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the service are ready, taken from the launching
     * intent's "AutoPlayTrack" extra. Whoever consumes it resets it to -1 so it plays only once.
     */
    private int autoPlayTrackIndex = -1;

    private int toolbarColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // Permissions
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry (group 4) in the episode context menu and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = false;

    // Action bar support
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu replays it,
     * and it survives recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * When true, the next adapter update or service connection starts track 0; the first path that
     * acts on it clears it.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist comes
     * from the playlist manager.
     */
    private boolean needRefreshAction;
    private boolean showShareAction = false;
    /**
     * True when the playlist is managed by the playlist manager service, which makes onStop save
     * it and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    // Track info
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the description, saved from the live view and restored in onPrepareDialog
     * after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built in showTrackInfoDialog; empty hides that section of the
     * dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; non-null means a lookup is
     * unfinished. It is saved across recreation so the lookup can restart.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; kept so cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml; a live stream whose uri equals it gets no remote lookup. It is
     * volatile so a write from another thread becomes visible here.
     */
    volatile String lastBadHtml;

    /**
     * Connection for the playback service. The binder is a WeakBinder whose reference yields the
     * service, so audioService can still be null if that reference is already cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // If the weak reference is empty, audioService stays null and the playlist hand-off
            // below is skipped, although serviceBound is still set.
            audioService = (AudioService) ((WeakBinder) binder).reference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist that matches ours keeps its own instance
                // and we adopt it, which preserves its current track and state. A service holding
                // a different playlist is left alone. An empty or missing service playlist is
                // replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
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
                startCacheSync();
                // An explicit autoplay track takes precedence over a pending refresh, and both are
                // consumed here so updateAdapter cannot start the same playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track's visibility reflects the newly
            // bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service; its binder is also a WeakBinder, but the service
     * is used without a null check.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
            audioCacheBound = true;
            // Select the shared cache file first, then preload this activity's own file; onStart
            // repeats the same pair when already bound.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23636_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Gives the adapter the cache service so rows can show download state, then resyncs
            // cache states against the files on disk.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            metadataTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter must stop calling into a service that is gone; the cast selects the
                // LoadTask overload so that a null argument compiles unambiguously.
                adapter.setCacheService((LoadTask) null);
            }
        }
    };

    // Toggles the visibility of the current time view
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The task reschedules itself only while
     * isPlaying() is true, so it stops on its own when playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known, so the label shows "0:00",
                    // while the bar still receives -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast23636.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent as a PendingIntent that starts AudioService. Callers pass a fresh
     * request code: PendingIntents whose intents differ only in extras match when the request code
     * is equal, so reusing a code would resolve to the earlier intent and its extras.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle,
            int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent autoPlayIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return autoPlayIntent;
    }

    /**
     * Builds a PLAY intent carrying everything the service needs to play without this activity:
     * track index, player type 2, playlist id and manager prefix. It also carries a PendingIntent
     * that reloads the playlist from dataFile.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent autoPlayIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context,
                AudioService.class);
        autoPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        autoPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            autoPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        autoPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast23636_PlaylistManager.getPackagePrefix());
        // The title extra is added only when non-empty; a null or "" title leaves it out.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            autoPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast23636_PlaylistManager.createLoadIntent(context, dataFile);
        // Each call takes a new request code so each load PendingIntent is distinct.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        autoPlayIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return autoPlayIntent;
    }

    /**
     * Builds share text of the form title (album, artist, date) uri, wrapped in the listening_to
     * string. Example: title "Ep 1", album "Show", empty artist and a date give "Ep 1 (Show,
     * <short date>) " followed by the uri. With no title only the uri is used, and a null item
     * yields listening_to with "".
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String orig = item.title;
            if (orig != null && orig.length() > 0) {
                String album = item.album;
                String shoutcast = item.artist;
                String releaseDate = item.date;
                boolean hasAlbum = false;
                boolean hasShoutcast = false;
                boolean hasReleaseDate = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (shoutcast != null && shoutcast.length() > 0) {
                    hasShoutcast = true;
                }
                if (releaseDate != null && releaseDate.length() > 0) {
                    hasReleaseDate = true;
                }
                // The parenthesised suffix appears only when at least one of album, artist or date
                // is non-empty. The comma rules below keep separators between present parts only.
                if (hasAlbum || hasShoutcast || hasReleaseDate) {
                    String suffix = orig;
                    suffix += " (";
                    if (hasAlbum) {
                        suffix += album;
                    }
                    if (hasShoutcast) {
                        if (hasAlbum) {
                            suffix += ", ";
                        }
                        suffix += shoutcast;
                    }
                    if (hasReleaseDate) {
                        if (hasAlbum || hasShoutcast) {
                            suffix += ", ";
                        }
                        Date rd = DateParser.parse(releaseDate);
                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL renders only an abbreviated,
                        // locale-formatted date, without the time.
                        suffix += DateUtils.formatDateTime(this, rd.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    suffix += ")";
                    orig = suffix;
                }
                // The title is non-empty at this point, so the uri is always preceded by the
                // description and a space.
                if (orig.length() > 0) {
                    text = orig + " ";
                }
                text += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a ringtone, needing WRITE_EXTERNAL_STORAGE. The request
     * is recorded before asking because the outcome arrives later in onRequestPermissionsResult.
     * The request code passed to the system is the same 1, 2 or 3, so that callback can map it
     * back to a ringtone type.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingForegroundRequest = requestCode;
        pendingForegroundTrackIndex = trackIndex;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the system wants a rationale, a confirmation dialog is shown first; Cancel, any
            // other button and dismissal all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast23636.this,
                                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingForegroundRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingForegroundRequest = -1;
                                    pendingForegroundTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingForegroundRequest = -1;
                                pendingForegroundTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already held, so the action runs at once and the pending request is
            // cleared. Codes other than 1 to 3 do nothing.
            switch (requestCode) {
            case 1:
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingForegroundRequest = -1;
            pendingForegroundTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given maximum
     * age through. onCreate passes 86400000 ms, which is 24 hours, or 0 while track info is being
     * restored. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.action.LOAD", null, this,
                Podcast23636_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", dataFile);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of the track-info lookup. Task and pending item are cleared first, so a later
     * save or cancel no longer treats a lookup as running. The UI work is posted to the
     * main-thread handler.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the "getting track info" progress dialog before the result dialog
                    // opens.
                    removeDialog(3);
                    // Both null and the shared empty StreamInfo mean no stream data: only the
                    // episode title is shown and the statistics section is emptied, which hides
                    // it.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // With a current song, the title becomes the episode title, a blank line,
                        // then the song, e.g. "Episode" + newline + newline + "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? (item.title + newLine + newLine + streamInfo.getSongTitle())
                                : item.title;
                        // One line per statistic: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = "" + getString(streamInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog(2) copies the fields set above into the dialog's views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument;
     * back-press or outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml, so a null uri is never looked up
     * remotely.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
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
     * Ends the lookup as showTrackInfoDialog does: the task and the pending item are cleared.
     */
    void prepareTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The info dialog's views are filled from the fields in onPrepareDialog when showDialog(2)
     * runs, so here only the description goes back to its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * First permission step for setting a ringtone on devices where WRITE_SETTINGS must be granted
     * on a system settings screen. OK opens that screen with startActivityForResult, and
     * onActivityResult continues with the storage check. Cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingForegroundRequest = requestCode;
        pendingForegroundTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: uri scopes the settings screen to this app.
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingForegroundRequest = -1;
                            pendingForegroundTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingForegroundRequest = -1;
                        pendingForegroundTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping playback on the episode already
     * playing. It returns without touching the service when the service plays a different
     * playlist. If the service has no playlist, the new one is set directly.
     */
    private void setCurrentPlaylistFromReceiver(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds an equal playlist, no index remapping is needed;
                // only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The episode at the service's current index may have moved in the new list.
                    // Example: the service plays uri X at index 3 and a new episode is inserted at
                    // the top. getItem(3) no longer matches, indexOf finds X at 4, and 4 becomes
                    // current. The uri is the last resort when item equality fails.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the service's playback state keeps Play and Pause menu entries correct
                // for the new instance.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Finds the title view lazily because it is cleared in onStop and after starting playback.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the given track through the service. The index is set on our playlist first, because
     * the same object is handed to the service and defines where playback starts. Nothing happens
     * without an adapter item or a bound service.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A saved resume point of 0 or more becomes SEEK_TO, so a partly heard episode
                // continues where it stopped; negative means none.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // Clearing the cached title view makes the next status update look it up again.
            trackTitleView = null;
            // If the service is not yet bound, binding now lets onServiceConnected finish the
            // playlist hand-off; the flag prevents onStart from binding a second time.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step of setting an episode as ringtone, notification or alarm sound. Checks run in
     * order: storage mounted, playlist present, valid index, not a live stream, and telephony for
     * ringtones. The first failure shows a toast and stops. The actual work is done by
     * SetRingtoneService.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without phone hardware cannot take a ringtone; notification and
                    // alarm sounds are still allowed.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getAnalyticsEventName() {
        // The result is "podcast_event": toLowerCase lowers the literal before the suffix is
        // added.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it to
     * dataFile. Its settings (name, manual expand, repeat off, detail activity) are placed in the
     * manager's static slot before the service starts. The receivers later read the result back
     * from that slot.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast23636_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast23636/podcast_playlist_4";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23636_Episode";
        Podcast23636_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast23636_track_files);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast23636_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast23636_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast23636_track_types);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", dataFile);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
        // receiver, or onStop.
        startRefreshIndicator();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping
     * playlists afterwards, then restores the saved scroll position. It may also start pending
     * playback.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast23636));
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
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on another playlist, so a
            // paused episode of this playlist is not replaced. Example: paused here, then no play;
            // paused elsewhere, then play; stopped, then play. The request is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending refresh nothing else is needed; refreshPending is left as it
                // is.
                if (!refreshPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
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
     * Scrolls back to the row stored under "listIndex" in this activity's private preferences,
     * defaulting to 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Finds the time label lazily and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's state and current track, to this
     * activity's private preferences. -1, meaning no fully visible row, is stored as 0. commit
     * writes synchronously, so the values are on disk before pause completes.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service is bound and holds the same playlist; transport buttons and
     * service broadcasts depend on this test.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install time, so no settings-screen
        // detour is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new sync and keeps only the latest task, which onStop cancels.
     * AsyncTask.execute runs tasks one after another on a serial executor, so overlapping calls
     * queue rather than run together.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded to show progress. Otherwise
     * refreshSpinning records the request so onCreateOptionsMenu can start it once the item
     * exists.
     */
    private void startRefreshIndicator() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Writes the current playlist to dataFile by placing it in the manager's static slot and
     * starting a SAVE request; the service answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.action.SAVE", null,
                this, Podcast23636_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", dataFile);
        Podcast23636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * "REPEAT_MODE" in a shared preferences file. A toast is shown only when a non-empty message
     * is given; options-menu choices pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
     * Opens the episode detail screen. The playlist travels through the manager's static slot and
     * the index as "TRACK_INDEX". CLEAR_TOP reuses an existing detail activity. The launch is
     * handed to AdHelper.showInterstitial with an IntentLauncher wrapping the intent.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast23636_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast23636_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one episode. Group ids name the action and item ids carry the
     * track index, both read back in onContextItemSelected: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete and 4 share. Only share
     * is offered while the cache service is unbound.
     */
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean canPlay = false;
                // Remote episodes with no cached copy get download and stream entries; local or
                // cached episodes take the else branch below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state;
                        // Downloading is offered only when the episode is not queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while it
                        // streams.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    if (audioCacheService != null
                            && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = item.uri;
                    CacheItem.CacheState state;
                    // Streaming is offered only when the episode is not already streaming,
                    // downloading, downloaded or playing.
                    if (audioCacheService != null
                            && (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING) {
                        canPlay = true;
                    }
                    if (canPlay) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // From here canPlay means this row is the service's current track, which alone
                    // enables pause, stop and live rewind.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex)) {
                        canPlay = true;
                    } else {
                        canPlay = false;
                    }
                    if (canPlay && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop applies to a playing or paused current track, and rewind only once its
                    // position has moved past 0. For any other row, rewind appears when the cache
                    // holds a saved resume point above 0.
                    if (canPlay && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Support play when file is already downloaded
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(trackIndex)) {
                        canPlay = true;
                    } else {
                        canPlay = false;
                    }
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!canPlay || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (canPlay) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for an episode with a cached copy.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ==================================================================================================
    // === Override methods
    // ==================================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also used as the label for analytics events from this screen.
        return getString(R.string.Podcast23636_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // ==================================================================================================
    // Activity overrides
    // ==================================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the permission is now held and a request is
        // still pending, continue with the storage check; otherwise drop the request.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingForegroundRequest != -1 && pendingForegroundTrackIndex != -1) {
                    ensureStoragePermission(pendingForegroundRequest, pendingForegroundTrackIndex);
                }
            } else {
                pendingForegroundRequest = -1;
                pendingForegroundTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands our playlist to the service and starts the current index, or 0
     * when there is no playlist; pause and stop only act when bound. Previous and next go to the
     * service only when it is playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast23636");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // When the service plays something else, previous only moves our playlist's
                    // cursor and redraws the rows; playback does not start.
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
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The mode being switched from is the playlist's, so every tap moves on to the
                // next mode.
                Playlist.RepeatMode repeatModeToSet = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatModeToSet) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu item id carries the track index, as set by onCreateEpisodeMenu. The value
        // -1 is passed on to the base class.
        int trackIndex = item.getItemId();
        Intent intent = null;
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids come from onCreateEpisodeMenu; groups not handled below go to the base class,
        // and every handled group returns true.
        switch (item.getGroupId()) {
        case 1:
            // More permissions may be needed
            if (ringtoneAllowed) {
                // WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE permissions required
                if (canWriteSettings()) {
                    ensureStoragePermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }
            break;

        case 2:
            // More permissions may be needed
            if (notificationAllowed) {
                // WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE permissions required
                if (canWriteSettings()) {
                    ensureStoragePermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }
            break;

        case 3:
            // More permissions may be needed
            if (alarmAllowed) {
                // WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE permissions required
                if (canWriteSettings()) {
                    ensureStoragePermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }
            break;

        case 4:
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Share text falls back to the activity title when describeItem returns an
                        // empty string.
                        String text = describeItem(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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

        case 6:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    // Remembering the item first matters: showDialog(3) runs onPrepareDialog,
                    // which reads pendingTrackInfoItem to start the lookup.
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            break;

        case 11:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                    // Download and play: a fresh request code keeps this episode's PendingIntent
                    // distinct from earlier ones. The PendingIntent goes with the download
                    // request, through a service intent when the cache service is unbound or a
                    // direct call when bound.
                    int requestCode = RequestCodes.next();
                    String section = selectedItem.title;
                    PendingIntent autoPlayIntent = createPendingPlayIntent(this, playlist, trackIndex, section,
                            requestCode);
                    if (autoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri, false, true, autoPlayIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast23636");
                    }
                }
            }
            break;

        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                        startService(intent);
                        // Leaving through break skips the direct call below and still reports the
                        // item as handled.
                        break;
                    }
                    audioCacheService.download(selectedItem.uri, false);
                }
            }
            break;

        case 13:
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Cancelling needs the bound cache service; when it is unbound this entry
                        // does nothing.
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            break;

        case 19:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        break;
                    }
                    audioCacheService.deleteCachedFile(selectedItem.uri);
                }
            }
            break;

        case 16:
            // Pause acts only when this row is the service's current track of this same playlist;
            // other rows are ignored.
            boolean startService = false;
            if (audioService != null && playlist != null) {
                startService = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
            }
            if (startService) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))) {
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        case 18:
            // Rewind: for the service's current track it seeks to 0 and clears the saved progress.
            // For any other row it only resets the saved progress to 0, so playTrackAt later sends
            // SEEK_TO 0 and the episode starts from the beginning. Rows are redrawn when anything
            // changed.
            if (audioService != null && playlist != null) {
                boolean result = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    result = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    result = true;
                }
                if (result) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Stream and play both go through playTrackAt; whether it streams or reads the cached file
        // is left to the service.
        case 14:
        case 15:
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast23636");
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up right after super.onCreate, so the layout must already be in place
        // when the base class returns.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast23636_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1) {
            activityIndex = ActivityHelper.getActivityIndex(this);
        }

        // For things which need to be initialized early in the Lifecycle
        boolean trackInfoPending;
        // Restores track-info fields, status text and refresh flags after recreation; a saved
        // pending item also counts as track info in progress.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
                showStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so rotating the screen does not restart the
        // episode.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // If the playlist manager is already loading or expanding, no new request is made and its
        // broadcast supplies the playlist. A spinner is shown only while it expands.
        if (!Podcast23636_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23636_track_types,
                    R.array.Podcast23636_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A max age of 0 is passed while track info is shown or
                // pending.
                long maxAgeOfPlaylist = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxAgeOfPlaylist);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, so no
                // broadcast is awaited.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast23636/podcast_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast23636_track_files,
                        R.array.Podcast23636_track_titles, R.array.Podcast23636_track_descriptions,
                        R.array.Podcast23636_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23636_Episode";
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23636_track_types,
                        R.array.Podcast23636_track_files);
            }
            if (Podcast23636_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; both of its exits clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog shown during the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the lookup and removes the dialog, so
                    // the next request builds and prepares a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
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

    /**
     * Share becomes a toolbar action only when showShareAction is set, otherwise it is removed.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshIndicator();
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
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the lookup keeps a late result from reaching a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        } else if (id == R.id.goto_current_track) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && trackIndex != -1) {
                    Intent intent = new Intent(this, Podcast23636_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast23636_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    result = true;
                }
            }
            if (!result) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
        } else if (id == R.id.share) {
            String text = "";
            // With an active service, the share text uses its now-playing text (unless that is the
            // no_track placeholder) followed by the current item's uri. Otherwise it describes our
            // current item, and as a last fallback the activity title.
            if (audioService != null && audioService.isActive()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = describeItem(item2);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            result = true;
        } else if (id == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            result = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so the rebuilt list can scroll back
            // to the same row.
            savePlaybackState();
            expandPlaylistFromResources();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast23636");
            result = true;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        // Saving here, not in onStop, stores the list position even when the activity is only
        // partly hidden.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Copies the track-info fields into the dialog. Each optional section (artist, album,
        // year, stream statistics, description) is fully hidden, heading and divider included,
        // when its text is null or empty.
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                            // Scrolling is posted because the new description is not laid out yet;
                            // an immediate scrollTo would be clamped against the old content
                            // height.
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
            // Picks the lookup for the pending item. A live stream whose uri differs from
            // lastBadHtml gets a remote task, and one that matches shows empty info at once. An
            // asset is read through an AssetFileDescriptor, and anything else is read from its
            // uri.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        Podcast23636$15 clients = new Podcast23636$15(this, pendingItem);
                        RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(clients);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { pendingItem.uri });
                    } else {
                        showTrackInfoDialog(pendingItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;
                    Podcast23636$16 clients = new Podcast23636$16(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(clients);
                        trackInfoTask = assetTask;
                        try {
                            String path = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String trackPath = path;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a null or
                            // empty folder uses the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast23636$17(this, pendingItem));
                            }
                        }
                    } else {
                        StreamMetadataTask urlTask = new StreamMetadataTask(clients);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { pendingItem.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Podcast23636$18(this));
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is shown only when the service plays this playlist and a current
        // index exists; supportInvalidateOptionsMenu calls re-run this.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean canJump = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && trackIndex != -1) {
                    canJump = true;
                }
            }
            item.setVisible(canJump);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from ensureStoragePermission; the track comes from
        // pendingForegroundTrackIndex. Pending state is cleared afterwards whatever the outcome,
        // including unknown codes passed to the base class.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int trackIndex = pendingForegroundTrackIndex;
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int trackIndex = pendingForegroundTrackIndex;
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int trackIndex = pendingForegroundTrackIndex;
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingForegroundRequest = -1;
        pendingForegroundTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the stopped state: an EXPANDED status triggers a new expansion, a SAVED
        // status reloads with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Podcast23636_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        // Marks that the instance is kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key here must match the one read in onCreate, spelling included, or the value is
        // lost on recreation.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read from the live view so the description reopens at the
                // same place.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    public void onStart() {
        super.onStart();
        // Playback preferences are read again on each start, so changes made in PodcastPreferences
        // apply on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with a START intent but not started, so its life here is tied
        // to the binding released in onStop.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound. If already bound, the cache files are
        // only reselected.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23636_cache.dat");
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field again, so repeated starts never double-register.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Podcast23636_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Cache references are dropped in order: the adapter first, then a save request with the
        // still-set service, then unbinding, and only then is the field nulled.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((LoadTask) null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next use looks them up again; the spinner is stopped
        // because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int index) {
        // -1 means no colour was found, so the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout whose views onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager replies. LOADED and EXPANDED both adopt the manager's static
     * playlist, reset repeat to OFF and set shuffle from getPlaybackOrder, pass it to the service,
     * and redraw. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service is bound
                // and holds either no playlist or the same one as before. Example: no service
                // gives false; a bound service with no playlist gives true.
                boolean isCurrentPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist savedPlaylist = Podcast23636_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    updateAdapter();
                    // A loaded playlist is saved again right away; the expanded branch skips this
                    // because expanding already saves.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylistFromResources();
            } else if ("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist savedPlaylist = Podcast23636_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    updateAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshIndicator();
            } else if ("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app578365.Podcast23636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define; only ERROR_EXPANDING changes anything, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshIndicator();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw every row, deletions toast only
     * for episodes in this playlist, loads of either cache file this screen uses trigger a resync,
     * and errors with a message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fromUri;
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast23636.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // LOADED broadcasts for any other cache file are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast23636_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast23636.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about playlists other than the one shown here are ignored.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is attached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Error text replaces the title view's text and is kept for the saved instance
                    // state.
                    showStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast23636.this.playlist;
            AudioCacheService audioCacheService = Podcast23636.this.audioCacheService;
            AudioService audioService = Podcast23636.this.audioService;
            Boolean rv = false;
            // Cache states are checked against the disk and the player only when both a playlist
            // and the cache service exist; otherwise it returns false and nothing is redrawn.
            if (playlist != null && audioCacheService != null) {
                // The first flag must be true for a cached file to count as playable, and the
                // second lets queued downloads start during the sync.
                boolean useHttps = NetworkPolicy.isCacheAvailable();
                boolean wifiOnly = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    // When the service plays another playlist, comparing against the empty item
                    // makes no row count as playing.
                    boolean autoPlayIsPossible = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    AudioItem item = autoPlayIsPossible ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = playlist.size();
                    rv = false;
                    // isCancelled is checked per episode so the cancel in onStop ends the loop
                    // between items.
                    for (int trackIndex = 0; trackIndex < itemCount
                                && !isCancelled(); trackIndex++) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isPlaying = playlistItem.isSameAs(item);
                            if (audioCacheService.contains(uri)) {
                                boolean canStart = false;
                                final CacheItem cacheItem = audioCacheService
                                        .getItem(uri);
                                // A pinned entry whose file is gone, or that fails the flag check,
                                // is unpinned. A DOWNLOADED entry is pinned when its file exists
                                // and otherwise reset to NONE. Any change sets rv so the rows are
                                // redrawn.
                                if (cacheItem.pinned) {
                                    canStart = useHttps
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService
                                                    .getFilePath(cacheItem.fileName)))
                                                    .exists();
                                    if (!canStart) {
                                        audioCacheService.setPinned(uri, false);
                                        rv = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    canStart = useHttps
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService
                                                    .getFilePath(cacheItem.fileName)))
                                                    .exists();
                                    if (canStart) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService
                                                .setStatus(
                                                        uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    rv = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (wifiOnly
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        audioCacheService.download(
                                                playlistItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!autoPlayIsPossible || !isPlaying)) {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    rv = true;
                                }
                            }
                            // The service's current episode gets STREAMING or PLAYING while it
                            // plays and PAUSED while paused; a stopped player leaves it as it is.
                            if (autoPlayIsPossible && isPlaying) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    audioCacheService.setStatus(uri, state);
                                    rv = true;
                                } else if (audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setStatus(uri, state);
                                    rv = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the pinned and downloaded checks run, and no
                    // playing states are touched.
                    int itemCount = playlist.size();
                    rv = false;
                    for (int trackIndex = 0; trackIndex < itemCount
                                && !isCancelled(); trackIndex++) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = audioCacheService
                                        .getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean canStart = useHttps
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService
                                                    .getFilePath(cacheItem.fileName)))
                                                    .exists();
                                    if (!canStart) {
                                        audioCacheService.setPinned(uri, false);
                                        rv = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canStart = useHttps
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService
                                                    .getFilePath(cacheItem.fileName)))
                                                    .exists();
                                    if (canStart) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService
                                                .setStatus(
                                                        uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    rv = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return rv;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            // Runs on the main thread and redraws only when the sync changed something and was not
            // cancelled.
            if (!isCancelled() && needsRefresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
