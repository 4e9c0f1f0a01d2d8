/*
 * Drives a podcast episode list screen: it loads or builds a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and turns taps and menu choices into Intents for AudioService,
 * AudioCacheService, Podcast19743_PlaylistManager and SetRingtoneService. onStart binds the audio
 * and cache services and registers four local broadcast receivers, and onStop saves the playlist,
 * cancels the cache sync, unbinds the services and unregisters the receivers. Results come back
 * asynchronously through service connections, PlaylistManager broadcasts and CacheSyncTask, and
 * each of them replaces or refreshes the shared playlist and adapter on the main thread. Setting a
 * track as ringtone, notification or alarm sound runs a multi-step permission chain whose progress
 * lives in pendingPermissionRequest and pendingPermissionItem. Track info is fetched by a
 * background task behind a progress dialog and shown in a managed dialog whose text survives
 * recreation through the saved instance state.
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

public class Podcast19743
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.OnEpisodeMenuListener
{
    // Playback settings
    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev430593.app578365.SoundBoardActivity";
    /**
     * Serves as the analytics category and activity type, and getAnalyticsEventName lower-cases it
     * into podcast_event.
     */
    private static final String ORIGINAL_TITLE = "Podcast";
    /**
     * One stored playlist file shared by the LOAD, SAVE and EXPAND intents and by the load
     * PendingIntent that createPlayIntent builds, so all of them refer to the same saved list.
     */
    private static final String PLAYLIST_FILENAME = "Podcast19743_playlist.json";

    // Offline downloads
    private static final String DEFAULT_CACHE_NAME = "audio_cache.dat";
    /**
     * This screen's own cache index file, preloaded after the cache service switches to
     * DEFAULT_CACHE_NAME; a LOADED broadcast naming either of the two files starts a fresh
     * CacheSyncTask.
     */
    private static final String AUDIO_CACHE_NAME = "Podcast19743_cache.dat";
    /**
     * Static, so every instance of this screen shares the value; onCreateEpisodeMenu offers the
     * Download and Download-and-play entries only while it is true.
     */
    private static boolean offlineDownloadsEnabled;

    /**
     * A single checker shared by all instances; isParentReachable hands it this activity together
     * with the material key.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    protected RecyclerView recyclerView;
    /**
     * Kept in a field so saveListScroll can read the first visible row and restoreListScroll can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the refresh menu item exists, so onCreateOptionsMenu can
     * start the animation once the item is inflated. It is saved under
     * StartProgressWhenActionReady, so a recreated screen resumes the animation too.
     */
    private boolean refreshInProgress;
    /**
     * When true, track 0 is played once the audio service is connected and a playlist exists;
     * onServiceConnected and updateAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources allow expansion. It decides whether onCreate loads through the
     * PlaylistManager or builds the list inline, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored across
     * recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onCreate reads the restored value to force a playlist reload with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * These fields hold the text of the track info dialog: showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so a recreated dialog shows
     * the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it through a posted scrollTo, and showTrackInfo resets it to 0 for
     * a new item.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; a non-null value means the progress dialog is active. It
     * is saved as a Parcelable, and showTrackInfo, the dialog cancel handler and onDestroy clear
     * it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose info request reported an error; isNewBadHtml compares
     * against it so the same stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * The list this screen shows. It is replaced wholesale by the playlist receivers, by
     * onServiceConnected when the service already holds the same playlist, and by onCreate when
     * built inline. Since loading is asynchronous, most methods check it for null.
     */
    private Playlist playlist;
    /**
     * Last status line text, saved and restored so the title view shows it again after recreation.
     */
    private String statusText;
    /**
     * Request code of a sound permission flow in progress, or -1 when none. Together with
     * pendingPermissionItem it carries the user's choice across the settings screen and the
     * permission dialog, and every exit from the flow resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position to set as a sound once the permissions are granted; -1 when no flow is in
     * progress.
     */
    private int pendingPermissionItem = -1;

    /**
     * Request codes for the sound permission flow. onRequestPermissionsResult and
     * requestSoundPermission each map them to one SOUND_TYPE_ value.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult acts only on this code
     * and passes every result on to the base class as well.
     */
    private static final int MODIFY_SYSTEM_SETTINGS_ACTIVITY_REQUEST = 50;

    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Passed to SetRingtoneService as the RINGTONE_TYPE extra. getSoundTypeName accepts only the
     * three values 1, 2 and 4; any other value, for example 3, throws.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // Request codes for context menu
    private static final int RINGTONE_GROUP = 1;
    /**
     * Each context menu item carries one of these as its group id and onContextItemSelected
     * switches on it, so the values must stay unique among the groups added in
     * onCreateEpisodeMenu.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int GET_TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int STREAM_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    /**
     * Ids of the managed dialogs that onCreateDialog creates and onPrepareDialog fills; any other
     * id goes to the base class.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private LoadTask pendingCacheTask;
    /**
     * -1 means not yet set. onCreate replaces it with ActivityHelper.getActivityIndex, and the
     * share text passes it to ActivityHelper.getActivityTitle.
     */
    int accentColor = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Playback
    private int unsetTrackIndex = -536870913;
    private int unsetSeekPosition = -536870913;
    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop. Together with
     * audioServiceStartRequested it keeps onStart and playTrack from binding twice, and it lets
     * onStop unbind only when a bind was made.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceStartRequested = false;
    /**
     * Service object taken from the binder on connection and cleared in onDestroy; uses check it
     * for null because it stays unset until the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * At most one sync runs at a time: every start cancels the previous task before replacing it,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Offline downloads
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Bound turns true on connection, while BindRequested blocks a second bind when one is already
     * pending; onStop unbinds if either is set and clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;

    // GUI
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Looked up lazily in setStatusText; playTrack and onStop set it to null so the next lookup
     * finds the current view.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Gates the Share context entry and its handler; shareMenuVisible separately decides whether
     * the toolbar Share action is kept.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * Flipped by blinkRunnable on each run, so the current time view alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;

    // Miscellaneous
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is consumed and reset to -1 by
     * onServiceConnected or updateAdapter, whichever runs first with both service and playlist
     * present.
     */
    private int autoPlayTrack = -1;
    /**
     * Reused by setRepeatMode, so repeated taps replace the text on screen instead of queueing a
     * new toast each time.
     */
    private Toast toast = null;

    /**
     * Stores the text first so it is kept even when the view is missing, then looks the title view
     * up on demand because playTrack and onStop may have cleared it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private boolean isNewBadHtml(String newBadHtml)
    {
        // True only for a non-null URI that differs from the last failed stream. Example: after
        // stream A fails, A gives false and the dialog opens without network details, while a
        // different stream B gives true and is fetched.
        return (newBadHtml != null) && (!newBadHtml.equals(lastBadHtml));
    }

    /**
     * Moves the playlist cursor, then sends a PLAY intent to the audio service with the track
     * index. When the cache service holds a saved position of 0 or more, a SEEK_TO extra is added
     * so playback resumes there. Nothing is sent when the adapter has no item at that index or no
     * service object is held.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter rather than the playlist, so the index must match the
        // adapter's row order.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                // Set the playlist in the audioService so that it will have the
                // playback mode.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent audioIntent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                audioIntent.putExtra(
                        "com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
                        trackIndex);

                if (audioCacheService != null)
                {
                    // A negative progress sends no SEEK_TO extra, which leaves the start position
                    // to the service.
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo >= 0)
                    {
                        audioIntent.putExtra(
                                "com.mivorio.dev430593.app578365.extra.SEEK_TO",
                                seekTo);
                    }
                }

                startService(audioIntent);

                // Dropped so the next setStatusText looks the view up again.
                trackTitleView = null;

                // Covers a service object that is held while the connection flag is false, as
                // after onServiceDisconnected; the start-requested flag keeps onStart from binding
                // a second time.
                if (!audioServiceConnected)
                {
                    audioServiceStartRequested = true;
                    bindService(
                            audioIntent,
                            audioServiceConnection,
                            BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Maps a SOUND_TYPE_ value to its display name for the error toasts in setTrackAsSound; values
     * other than 1, 2 and 4 throw IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType)
        {
            case SOUND_TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case SOUND_TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case SOUND_TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false and setting a
        // sound is refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so this returns true; from
        // API 23 on it asks Settings.System.canWrite.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true);
    }

    private boolean isPhoneActive()
    {
        // A missing TelephonyManager is treated as a phone. A device reporting PHONE_TYPE_NONE,
        // such as a tablet without telephony, gives false, so setTrackAsSound refuses a ringtone
        // but still allows notification and alarm sounds.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and a phone exists for ringtones. The first failed check
     * shows its own toast; only a fully valid request reaches startSetRingtoneService. It runs
     * from requestSoundPermission or onRequestPermissionsResult once the storage permission is
     * granted.
     */
    private void setTrackAsSound(int trackPosition, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition))
                {
                    item = playlist.getItem(trackPosition);
                }

                if (item != null)
                {
                    // Live streams are refused before any service is started.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneActive() && (soundType == SOUND_TYPE_RINGTONE))
                    {
                        // Setting the ringtone needs a phone connection.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        startSetRingtoneService(item, soundType);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static String getAnalyticsEventName()
    {
        // Lower-cases ORIGINAL_TITLE and adds a suffix, giving podcast_event.
        return ORIGINAL_TITLE.toLowerCase() + "_event";
    }

    // Repeat always starts off on this screen.
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Dispatches the transport buttons. Play, pause and stop need a service object; previous and
     * next go to the service only when it plays this playlist, and otherwise they just move the
     * local cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Set the playlist in the audioService so that it will have the
                    // playback mode.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent audioIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    // Resumes at the playlist's current index, or at 0 when no playlist is loaded
                    // yet.
                    audioIntent.putExtra(
                            "com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                    startService(audioIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    String actionName = "Play";

                    Analytics.trackEvent(
                            ORIGINAL_TITLE,
                            actionName,
                            "Podcast19743");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent audioIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(audioIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent audioIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(audioIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // If the service plays a different playlist, sending Previous would change that
                // playlist's track, so only this screen's cursor moves.
                if (isPlayingThisPlaylist())
                {
                    Intent audioIntent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(audioIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Same split as Previous: the service advances only its own playlist, and
                // otherwise the local cursor moves with a MANUAL reason.
                if (isPlayingThisPlaylist())
                {
                    Intent audioIntent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(audioIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                String msg;
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // starting mode is OFF from getRepeatMode, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Connection to AudioService; its callbacks arrive on the main thread, where the playlist and
     * adapter fields are also used.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a WeakBinder, and the service object is read from its reference.
            audioService =
                    (AudioService)((WeakBinder)service).reference.get();
            audioServiceConnected = true;

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // An idle service with no playlist or an empty one takes this screen's
                    // playlist. If it already plays the same playlist, this screen adopts the
                    // service's instance, so both share one current index and state. A different
                    // non-empty playlist in the service is left untouched.
                    if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    else if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // Get the status of each item.
                    if (cacheSyncTask != null)
                    {
                        // A sync that is already running may have read the state from before the
                        // connection, so it is cancelled and a new one recomputes every item.
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }

                    // A pending autoplay is served now that the service exists. An explicit track
                    // from the intent wins over the generic start at track 0, and both markers are
                    // cleared so it happens only once.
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
            }

            // Redraws the options menu, because the Go to current track item depends on the
            // service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes and audioService keeps its object, so onStart and playTrack
            // will bind again.
            audioServiceConnected = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service object is likewise read from the WeakBinder's reference.
            audioCacheService =
                    (AudioCacheService)((WeakBinder)service).reference.get();
            audioCacheBound = true;
            // Switches the service to the shared default cache index and preloads this screen's
            // own index; a LOADED broadcast naming either file triggers another sync in
            // AudioCacheServiceReceiver.
            audioCacheService.switchFile(DEFAULT_CACHE_NAME);
            audioCacheService.preloadFile(AUDIO_CACHE_NAME);

            if ((audioService != null) && (playlist != null))
            {
                // Reactivates the service only when it plays this screen's playlist.
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                // Gives the adapter the bound service; a disconnect and onStop clear it again.
                adapter.setCacheService(audioCacheService);
            }

            // Get the status of each item.
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // pendingCacheTask is dropped with the binding and the adapter loses its cache source,
            // while audioCacheService keeps its last value until onStop clears it.
            audioCacheBound = false;
            pendingCacheTask = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService((LoadTask)null);
            }
        }
    };

    /**
     * Each run shows the time view when blinkVisible is true and hides it otherwise, then flips
     * the flag, so consecutive runs alternate.
     */
    private Blinker blinkRunnable = new Blinker(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(
                                blinkVisible
                                        ? View.VISIBLE
                                        : View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Copies the service position into the seek bar and time label, then posts itself again one
     * second later only while the service is playing, so updates stop on their own after pause or
     * stop. A position of -1 is written to the bar unchanged and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(
                                    FormatUtils.formatDurationMillis(pos));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0. PendingIntents that differ
     * only in their extras match when the request code is equal, and with flags 0 the existing
     * match is returned with its old extras, so callers pass a fresh RequestCodes.next() value to
     * keep each download's track index.
     */
    static PendingIntent getPlayPendingIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String trackTitle,
            int requestCode)
    {
        PendingIntent result = null;

        Intent playIntent =
                createPlayIntent(
                        context,
                        playlist,
                        trackIndex,
                        trackTitle);

        result =
                PendingIntent.getService(
                        context,
                        requestCode,
                        playIntent,
                        0);

        return result;
    }

    /**
     * Builds a self-contained PLAY intent for AudioService. Besides the track index it carries the
     * playlist id, the PlaylistManager action prefix, an optional title and a PendingIntent that
     * loads PLAYLIST_FILENAME, so it does not depend on this activity's fields.
     */
    private static Intent createPlayIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String trackTitle
    )
    {
        Intent audioIntent =
                new Intent(
                        "com.mivorio.dev430593.app578365.audio.action.PLAY",
                        null,
                        context,
                        AudioService.class);

        // These extras are needed by the audioService itself.
        audioIntent.putExtra(
                "com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
                trackIndex);
        audioIntent.putExtra(
                "com.mivorio.dev430593.app578365.extra.PLAYER_TYPE",
                2);

        if (playlist != null)
        {
            audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }

        audioIntent.putExtra(
                "com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast19743_PlaylistManager.getActionPrefix());

        // Null and empty titles are both left out, so the TITLE extra is absent rather than blank.
        if (trackTitle != null) if (!trackTitle.isEmpty())
        {
            audioIntent.putExtra(
                    "com.mivorio.dev430593.app578365.extra.TITLE",
                    trackTitle);
        }

        Intent loadIntent =
                Podcast19743_PlaylistManager.createLoadIntent(
                        context,
                        PLAYLIST_FILENAME);

        // A new request code on each call keeps this load PendingIntent from matching and reusing
        // an earlier one.
        PendingIntent loadPendingIntent =
                PendingIntent.getService(
                        context,
                        RequestCodes.next(),
                        loadIntent,
                        0);

        audioIntent.putExtra(
                "com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);
        return audioIntent;
    }

    /**
     * Go to current track is visible only when the service plays this same playlist and the
     * playlist has a current index; without a service or a playlist it stays hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null)
        {
            boolean showIt = false;

            if (playlist != null)
            {
                if (audioService != null)
                {
                    boolean fromThis = playlist.isSamePlaylist(audioService.getPlaylist());

                    int currentTrackIndex = playlist.getCurrentIndex();

                    showIt = fromThis && (currentTrackIndex != -1);
                }
            }

            gotoCurrentTrackItem.setVisible(showIt);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result;
        Intent intent;

        switch (item.getItemId())
        {
            // Opens the episode screen on the current track, handing the playlist to
            // Podcast19743_PlaylistManager before the start as onEpisodeClick also does. A toast
            // covers every case in which no current track exists.
            case R.id.goto_current_track:
            {
                boolean doToast = true;

                if (playlist != null)
                {
                    if (audioService != null)
                    {
                        boolean fromThis = playlist.isSamePlaylist(audioService.getPlaylist());

                        int currentTrackIndex = playlist.getCurrentIndex();
                        if (fromThis)
                        {
                            if (currentTrackIndex != -1)
                            {
                                intent = new Intent(this, Podcast19743_Episode.class);
                                // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the
                                // task by finishing the activities above it, instead of stacking a
                                // second copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra(
                                        "TRACK_INDEX",
                                        currentTrackIndex);

                                Podcast19743_PlaylistManager.setCurrentPlaylist(playlist);
                                startActivity(intent);
                                doToast = false;
                            }
                        }
                    }

                }

                if (doToast)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            }

            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                result = true;
                break;
            }

            // Menu choices set the repeat mode without a toast; with no playlist they report the
            // item as unhandled and it falls through to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                result = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                result = false;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is recorded first, because expansion replaces the playlist
                // and updateAdapter then restores the saved row.
                saveListScroll();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                String actionName = "Refresh";

                Analytics.trackEvent(
                        ORIGINAL_TITLE,
                        actionName,
                        "Podcast19743");

                result = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent audioIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(audioIntent);
                }

                result = true;
                break;
            }

            // Builds a text share. With an active service the message is its now-playing text,
            // unless empty or the no-track placeholder, followed by the current item's URI;
            // otherwise it comes from this playlist's current item. An empty result falls back to
            // listening to the activity title.
            case R.id.share:
            {
                String message = "";
                String shaa = "";

                if ((audioService != null) && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null)
                    {
                        String noTrackString = getString(R.string.no_track);
                        if ((title.length() > 0) && (!title.equals(noTrackString)))
                        {
                            shaa = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (shaa.length() > 0)
                        {
                            // A space separates the now-playing text from the URI only when there
                            // is text before it.
                            shaa += " ";
                        }
                        shaa += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1)
                        {
                            AudioItem trackItem = playlist.getCurrentItem();
                            shaa = getListeningToText(trackItem);
                        }
                    }
                }

                if (shaa.length() == 0)
                {
                    shaa = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
                }

                message = shaa;

                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setType("text/plain");
                intent1.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent1);

                result = true;
                break;
            }

            default:
                result = false;
                break;
        }

        if (result)
        {
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Share stays only when shareMenuVisible is set and refresh only when needRefreshAction is
     * set; refreshMenuItem keeps the refresh item for the progress animation, or is cleared when
     * that item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Once the item exists a deferred refresh can start, which is why startRefreshProgress
            // is called again when refreshInProgress was recorded earlier.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we are refreshing now, then start the progress animation,
            // else the call to startRefreshProgress() will just set its
            // refreshInProgress field.
            if (refreshInProgress)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Each request code maps to one sound type. An empty grantResults array, as delivered when the
     * request is interrupted, counts as a denial. The pending fields are cleared after every
     * result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(
                            pendingPermissionItem,
                            SOUND_TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(
                            pendingPermissionItem,
                            SOUND_TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(
                            pendingPermissionItem,
                            SOUND_TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Returning from the write-settings screen: on API 23 and later without the grant the flow
     * ends, and otherwise it continues to the storage permission step with the saved request and
     * position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case MODIFY_SYSTEM_SETTINGS_ACTIVITY_REQUEST:
            {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(this))
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                else if (pendingPermissionRequest != -1)
                {
                    if (pendingPermissionItem != -1)
                    {
                        requestSoundPermission(
                                pendingPermissionRequest,
                                pendingPermissionItem);
                    }
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request and position, then asks for confirmation before opening the system
     * write-settings page for this package. OK leads on to onActivityResult, while Cancel, back or
     * a tap outside clear the pending fields.
     */
    private void requestWriteSettings(final int permissionRequest, final int trackPosition)
    {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionItem = trackPosition;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Yes, try to set it
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme tells the settings screen which app's write
                                // permission to show.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                                startActivityForResult(intent, MODIFY_SYSTEM_SETTINGS_ACTIVITY_REQUEST);
                                break;
                            }

                            default:
                            {
                                // User said no
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // They cancelled the dialog
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Second step of the sound flow: makes sure WRITE_EXTERNAL_STORAGE is granted. When it already
     * is, setTrackAsSound runs at once and the pending fields are cleared; otherwise the
     * permission is requested, after a rationale dialog when the system recommends one, and the
     * outcome arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestSoundPermission(
            final int permissionRequest,
            final int trackPosition)
    {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionItem = trackPosition;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // First check whether we have permission to write to the filesystem
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Yes, try to save the file
                                        ActivityCompat.requestPermissions(
                                                Podcast19743.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // They cancelled the dialog
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        permissionRequest);
            }
        }
        else
        {
            // Permission previously granted
            switch (permissionRequest)
            {
                case RINGTONE_PERMISSION_REQUEST:
                {
                    setTrackAsSound(trackPosition, SOUND_TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_PERMISSION_REQUEST:
                {
                    setTrackAsSound(
                            trackPosition,
                            SOUND_TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_PERMISSION_REQUEST:
                {
                    setTrackAsSound(
                            trackPosition,
                            SOUND_TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists it as REPEAT_MODE in
     * AUDIO_PREFS_NAME with a synchronous commit, and shows msg in the reused toast only when it
     * is non-empty. Menu choices pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        SharedPreferences settings = getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null)
        {
            if (msg.length() > 0)
            {
                if (msg != null)
                {
                    if (msg.length() > 0)
                    {
                        if (toast == null)
                        {
                            // Created once with empty text and then updated, so a newer message
                            // replaces the one on screen.
                            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }

                        if (toast != null)
                        {
                            toast.setText(msg);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument; leaving
     * the dialog by back or a tap outside goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener dialogOnClickListener,
            DialogInterface.OnCancelListener dialogOnCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                .setOnCancelListener(dialogOnCancelListener)
                .create().show();
    }

    /**
     * Asks Podcast19743_PlaylistManager to load PLAYLIST_FILENAME with the given maximum age. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter starts
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent filesIntent =
                new Intent(
                        "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast19743_PlaylistManager.class);

        filesIntent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        filesIntent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(filesIntent);
    }

    /**
     * Hands an empty playlist shell with this screen's name and modes to
     * Podcast19743_PlaylistManager, then sends an EXPAND intent with the ids of the four track
     * resource arrays, PLAYLIST_FILENAME and SAVE_AFTER_EXPANDING set. The refresh animation
     * starts here and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        String prefix = "Podcast19743";
        Intent intent =
                new Intent(
                        "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Podcast19743_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // The same name is used when onCreate builds the playlist inline, so both paths produce a
        // playlist with one name.
        expander.name = prefix + "/podcast_playlist_13";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19743_Episode";

        Playlist playlistToExpand = expander.build();

        Podcast19743_PlaylistManager.setCurrentPlaylist(playlistToExpand);

        intent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19743_track_files);

        intent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19743_track_titles);
        intent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19743_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19743_track_types);
        intent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        intent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * With the refresh item present the animation starts and the flag is cleared; before the menu
     * is inflated only the flag is set. Example: onCreate finds an expansion running before any
     * menu exists, sets the flag, and the first onCreateOptionsMenu expands the action view.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the flag, so a later menu inflation
     * does not restart the animation.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist and cache service,
     * keeping the existing list. It then restores the saved row and serves a pending autoplay.
     */
    private void updateAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                Podcast19743.this,
                                this,
                                this,
                                playlist,
                                audioCacheService,
                                R.layout.podcast_list_row_podcast19743));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                    {
                        adapter.setCacheService(audioCacheService);
                    }
                }
            }

            restoreListScroll();

            if (playlist != null)
            {
                if (audioService != null)
                {
                    if (autoPlayTrack >= 0)
                    {
                        boolean fromThis = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Autoplay starts only when it would not interrupt anything: the service
                        // is stopped, or paused on a different playlist. Example: when the service
                        // is paused on this playlist, autoplay is dropped and the paused track is
                        // kept.
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !fromThis))
                        {
                            playTrack(autoPlayTrack);
                        }

                        // The request is used up whether or not it played. When no service object
                        // exists yet this block is skipped and onServiceConnected serves the
                        // request instead.
                        autoPlayTrack = -1;
                    }
                    else if (autoPlayPending)
                    {
                        boolean fromThis = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (audioService.isStopped()
                                || (audioService.isPaused() && !fromThis))
                        {
                            playTrack(0);
                        }
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The result starts as SEQUENTIAL, so expandPlaylist, onCreate and the playlist receivers get
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    result = audioService.getShuffleMode();
                }
                else
                {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int background)
    {
        // A palette of -1 is ignored, so toolbarColor keeps its previous value.
        if (palette != -1)
        {
            toolbarColor = palette;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast19743_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ORIGINAL_TITLE;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reads listIndex from this activity's private preferences, falling back to row 0, and scrolls
     * there.
     */
    private void restoreListScroll()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible as with an empty list,
     * plus the playlist's state name and current index, and commits synchronously.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        String state = playlist.state.name();
                        prefsEditor.putString("playerState", state);
                        prefsEditor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, and reads an
     * autoplay track only on a fresh start. It then obtains the playlist: it starts nothing while
     * the manager is already loading or expanding, starts a load when the track resources are
     * expandable, and otherwise builds the playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19743_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1, so the activity index is looked up here once.
        if (accentColor == -1)
        {
            accentColor = ActivityHelper.getActivityIndex(this);
        }

        boolean showingRatingDialog = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle key LastBad7Html must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved info item means the progress dialog was open, and that forces a zero-age
            // load further down.
            showingRatingDialog = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the screen does not restart
        // autoplay.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion already running reports through the receivers registered in onStart,
        // so none is started here. Expandability is recomputed only on a fresh start, because a
        // restored bundle already holds it.
        if (Podcast19743_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast19743_track_types,
                        R.array.Podcast19743_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast19743_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        else
        {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Podcast19743_track_types,
                            R.array.Podcast19743_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Force a reload when track information is being shown.
                long maxAgeMillis = 60 * 60 * 24 * 1000; // One day
                // A zero max age is passed when a track info dialog or fetch is being restored,
                // instead of the one-day value.
                if (showingTrackInfo || showingRatingDialog)
                {
                    maxAgeMillis = 0;
                }

                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the adapter is filled before onStart.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Podcast19743/podcast_playlist_13";

                expander = expander.addTracks(
                        this,
                        R.array.Podcast19743_track_files,
                        R.array.Podcast19743_track_titles,
                        R.array.Podcast19743_track_descriptions,
                        R.array.Podcast19743_track_types);

                expander.expandMode = Playlist.ExpandMode.MANUAL;

                expander.shuffleMode = getShuffleMode();

                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19743_Episode";

                playlist = expander.build();

                updateAdapter();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout llContent = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, llContent);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // Rotation stays -1 when the display cannot be obtained.
            rotation = display.getRotation();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu entries carry the track position as their item id and the action as their
        // group id. Both are set in onCreateEpisodeMenu.
        final int trackIndex = item.getItemId();
        // An item id of -1 goes straight to the base class, as does an unknown group; every
        // handled group returns true.
        if (trackIndex != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case STREAM_GROUP:
                case PLAY_GROUP:
                {
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    String actionName = "Play";

                    Analytics.trackEvent(
                            ORIGINAL_TITLE,
                            actionName,
                            "Podcast19743");

                    break;
                }

                case DOWNLOAD_GROUP:
                {
                    // Only remote, non-live items are downloaded. With the cache service bound the
                    // call is direct; otherwise a DOWNLOAD intent with AUTOPLAY false starts the
                    // service, so a download works before the binding completes.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) if (audioItem.isRemote())
                            if (!audioItem.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                                else
                                {
                                    Intent intent =
                                            new Intent(
                                                    "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                    }
                    break;
                }

                case CANCEL_DOWNLOAD_GROUP:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                case DOWNLOAD_AND_PLAY_GROUP:
                {
                    // Downloads the episode and gives the cache service a PendingIntent that plays
                    // this track afterwards. When bound, downloadFile receives it; otherwise the
                    // same URI and PendingIntent go into a DOWNLOAD intent with AUTOPLAY true.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) if (audioItem.isRemote())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                int requestCode = RequestCodes.next();
                                PendingIntent autoPlayPendingIntent =
                                        getPlayPendingIntent(
                                                this,
                                                playlist,
                                                trackIndex,
                                                audioItem.title,
                                                requestCode);

                                // A null PendingIntent means the play service could not be
                                // reached, so nothing is downloaded and an error toast appears.
                                if (autoPlayPendingIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadFile(
                                                audioItem.uri,
                                                false,
                                                true,
                                                autoPlayPendingIntent);
                                    }
                                    else
                                    {
                                        Intent intent =
                                                new Intent(
                                                        "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                        intent.putExtra(
                                                "com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT",
                                                autoPlayPendingIntent);
                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();

                                    String actionName = "Play";

                                    Analytics.trackEvent(
                                            ORIGINAL_TITLE,
                                            actionName,
                                            "Podcast19743");
                                }
                                else
                                {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case PAUSE_GROUP:
                {
                    // Pause, stop and rewind act on the player only when it plays this playlist
                    // and the chosen row is its current track, so they never change a different
                    // track.
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrent(trackIndex);

                            if (isActive)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);

                                Intent audioIntent =
                                        new Intent(
                                                audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());

                                startService(audioIntent);
                            }
                        }
                    }
                    break;
                }

                case STOP_GROUP:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrent(trackIndex);

                            if (isActive)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);

                                Intent audioIntent =
                                        new Intent(
                                                audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());

                                startService(audioIntent);
                            }
                        }
                    }
                    break;
                }

                case REWIND_GROUP:
                {
                    // For the row in the player, the player seeks to 0 and the saved cache
                    // position is reset. For any other row only the saved position is reset, so
                    // its next start through playTrack sends SEEK_TO 0. The list redraws when
                    // either happened.
                    boolean rewound = false;
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrent(trackIndex);

                            if (isActive)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);

                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }

                                rewound = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

                                rewound = true;
                            }

                            if (rewound)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                case DELETE_GROUP:
                {
                    // Deleting calls the bound cache service directly, or sends a DELETE intent
                    // with the URI when it is not bound.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case GET_TRACK_INFO_GROUP:
                {
                    // Stores the item and opens the progress dialog; onPrepareDialog starts the
                    // actual fetch.
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }

                case RINGTONE_GROUP:
                {
                    // Sound entries start the permission chain: with write-settings access it goes
                    // straight to the storage permission step, and otherwise through the
                    // write-settings screen first.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(
                                    RINGTONE_PERMISSION_REQUEST,
                                    trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(
                                    RINGTONE_PERMISSION_REQUEST,
                                    trackIndex);
                        }
                    }
                    break;
                }

                case NOTIFICATION_GROUP:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(
                                    NOTIFICATION_PERMISSION_REQUEST,
                                    trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(
                                    NOTIFICATION_PERMISSION_REQUEST,
                                    trackIndex);
                        }
                    }
                    break;
                }

                case ALARM_GROUP:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(
                                    ALARM_PERMISSION_REQUEST,
                                    trackIndex);
                        }
                        else
                        {
                            requestWriteSettings(
                                    ALARM_PERMISSION_REQUEST,
                                    trackIndex);
                        }
                    }
                    break;
                }

                case SHARE_GROUP:
                {
                    // Shares the row's text, falling back to the activity title, and reports a
                    // missing playlist or item with a toast instead.
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null)
                            {
                                String shareText = getListeningToText(shareItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(
                                            R.string.listening_to,
                                            ActivityHelper.getActivityTitle(this, accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onEpisodeClick(int trackPosition)
    {
        // Negative positions are ignored. The playlist is handed to Podcast19743_PlaylistManager,
        // then the episode screen is started through AdHelper.showInterstitial with an
        // IntentLauncher wrapping the intent.
        if (trackPosition >= 0)
        {
            Intent intent = new Intent(this, Podcast19743_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackPosition);

            Podcast19743_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.showInterstitial(
                    this,
                    new IntentLauncher(this, intent));
        }
    }

    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int trackPosition)
    {
        // Every entry uses the row position as item id and an action group as group id. Remote
        // items not yet cached get download and stream entries plus transport entries chosen by
        // cache state; other items get play, pause, stop and rewind from the playlist state, and
        // delete when cached.
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackPosition))
            {
                AudioItem item = playlist.getItem(trackPosition);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null)
                {
                    if ((item != null)
                        && (item.isRemote())
                        && (!item.isLocalFile())
                        && (!audioCacheService.isCached(item.uri)))
                    {
                        if (offlineDownloadsEnabled)
                        {
                            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing. Example: STREAMING passes this test but fails
                            // the next one, so only plain Download is added; NONE adds both
                            // entries.
                            boolean canDownload = (state != CacheItem.CacheState.QUEUED)
                                    && (state != CacheItem.CacheState.DOWNLOADING)
                                    && (state != CacheItem.CacheState.DOWNLOADED)
                                    && (state != CacheItem.CacheState.PLAYING);

                            if (canDownload)
                            {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                {
                                    menu.add(
                                            DOWNLOAD_AND_PLAY_GROUP,
                                            trackPosition,
                                            Menu.NONE,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(
                                        DOWNLOAD_GROUP,
                                        trackPosition,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download);
                            }
                        }

                        // Cancel appears only while the item is downloading.
                        boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                        if (isDownloading)
                        {
                            menu.add(
                                    CANCEL_DOWNLOAD_GROUP,
                                    trackPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_cancel_download);
                        }

                        CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                        // Stream is hidden while streaming, downloading, downloaded or playing, so
                        // a queued or stopped item can still be streamed.
                        boolean canStream = (streamState != CacheItem.CacheState.STREAMING)
                                && (streamState != CacheItem.CacheState.DOWNLOADING)
                                && (streamState != CacheItem.CacheState.DOWNLOADED)
                                && (streamState != CacheItem.CacheState.PLAYING);
                        if (canStream)
                        {
                            menu.add(
                                    STREAM_GROUP,
                                    trackPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stream);
                        }

                        // Pause needs the row to be the player's current track and playing; stop
                        // also appears when paused, and rewind then depends on the live player
                        // position.
                        boolean canStop = (audioService != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackPosition);
                        if (canStop && audioService.isPlaying())
                        {
                            menu.add(
                                    PAUSE_GROUP,
                                    trackPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (canStop && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            menu.add(
                                    STOP_GROUP,
                                    trackPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop);

                            if (audioService != null)
                            {
                                if (audioService.getPosition() > 0)
                                {
                                    menu.add(
                                            REWIND_GROUP,
                                            trackPosition,
                                            Menu.NONE,
                                            R.string.audio_context_menu_rewind);
                                }
                            }
                        }
                        else
                        {
                            // Perform the rewind on the cached position.
                            int position = audioCacheService.getProgress(item.uri);
                            // For rows not in the player, rewind appears only when a saved
                            // position above 0 exists.
                            if (position > 0)
                            {
                                menu.add(
                                        REWIND_GROUP,
                                        trackPosition,
                                        Menu.NONE,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else
                    {
                        boolean canStop = (audioService != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackPosition);

                        // The state comes from the playlist object, which onServiceConnected and
                        // syncPlaylistWithService keep in step with the service. Play shows unless
                        // this row is current and Playing.
                        AudioService.PlaybackState playerState = playlist.state;

                        if (!canStop || (playerState != AudioService.PlaybackState.Playing))
                        {
                            menu.add(
                                    PLAY_GROUP,
                                    trackPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_play);
                        }

                        if (canStop)
                        {
                            // Pause also appears while Preparing, and stop appears in any state
                            // except Stopped.
                            if ((playerState == AudioService.PlaybackState.Playing)
                                    || (playerState == AudioService.PlaybackState.Preparing))
                            {
                                menu.add(
                                        PAUSE_GROUP,
                                        trackPosition,
                                        Menu.NONE,
                                        R.string.audio_context_menu_pause);
                            }

                            if (playerState != AudioService.PlaybackState.Stopped)
                            {
                                menu.add(
                                        STOP_GROUP,
                                        trackPosition,
                                        Menu.NONE,
                                        R.string.audio_context_menu_stop);
                            }

                            if (audioService != null)
                            {
                                if (audioService.getPosition() > 0)
                                {
                                    menu.add(
                                            REWIND_GROUP,
                                            trackPosition,
                                            Menu.NONE,
                                            R.string.audio_context_menu_rewind);
                                }
                            }
                        }
                        else
                        {
                            // Perform the rewind on the cached position.
                            int position = audioCacheService.getProgress(item.uri);
                            if (position > 0)
                            {
                                menu.add(
                                        REWIND_GROUP,
                                        trackPosition,
                                        Menu.NONE,
                                        R.string.audio_context_menu_rewind);
                            }
                        }

                        if (item != null)
                        {
                            // Delete is offered only for items the cache service reports as
                            // cached.
                            boolean isCached = audioCacheService.isCached(item.uri);

                            if (isCached)
                            {
                                menu.add(
                                        DELETE_GROUP,
                                        trackPosition,
                                        Menu.NONE,
                                        R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }

                // Share is appended last for any valid row while shareEnabled is set.
                if (shareEnabled)
                {
                    menu.add(
                            SHARE_GROUP,
                            trackPosition,
                            Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int which)
    {
        // Creates each managed dialog once; onPrepareDialog fills its content on every show.
        Dialog result = null;

        switch (which)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // OK and cancel both clear showingTrackInfo, so a
                                                // later onCreate does not treat the dialog as open
                                                // and force a zero-age reload.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });

                result = builder.create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task, clears the item and
                // removes the dialog; with no task running the dialog just closes.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (currentTask != null)
                                {
                                    currentTask.cancel(true);

                                    currentTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        });
                break;
            }

            default:
            {
                result = super.onCreateDialog(which);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The title always shows, using the no-title string when empty; every other
                // section shows its heading, divider line and text together only when its text is
                // non-empty. Example: an empty trackInfoArtist hides the artist heading, line and
                // text.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView currentView = null;

                        currentView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (currentView != null)
                        {
                            String text = trackInfoTitle;
                            if ((text == null) || (text.length() == 0))
                            {
                                text = getString(R.string.track_has_no_title);
                            }
                            currentView.setText(text);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        currentView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (currentView != null)
                            {
                                currentView.setText(trackInfoArtist);
                                currentView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (currentView != null)
                            {
                                currentView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        currentView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (currentView != null)
                            {
                                currentView.setText(trackInfoAlbum);
                                currentView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (currentView != null)
                            {
                                currentView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        currentView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (currentView != null)
                            {
                                currentView.setText(trackInfoYear);
                                currentView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (currentView != null)
                            {
                                currentView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        currentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (currentView != null)
                            {
                                currentView.setText(trackInfoShoutcast);
                                currentView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (currentView != null)
                            {
                                currentView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        currentView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (currentView != null)
                            {
                                currentView.setText(trackInfoDescription);
                                currentView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the new description
                                    // text has been laid out.
                                    scrollView.post(
                                            new Runnable()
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
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (currentView != null)
                            {
                                currentView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Picks the fetch by item type: a live stream not seen to fail is queried with
                // RemoteTrackInfoTask, and a failed one opens at once with StreamInfo.empty(). An
                // asset is opened from the app's assets and read by AssetMetadataTask; any other
                // URI goes to StreamMetadataTask.
                final AudioItem item = gettingTrackInfoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        boolean isNewBadHtml = isNewBadHtml(item.uri);

                        if (isNewBadHtml)
                        {
                            // Stream
                            gettingTrackInfoItem = item;

                            RemoteTrackInfoTask.DownloadListener callback =
                                    new RemoteTrackInfoTask.DownloadListener()
                                    {
                                        @Override
                                        public void onError(String url, int code)
                                        {
                                            // Remembers the failed URI so isNewBadHtml refuses it
                                            // on the next request.
                                            lastBadHtml = item.uri;
                                        }

                                        @Override
                                        public void onStreamInfo(StreamInfo data)
                                        {
                                            showTrackInfo(item, data);
                                        }
                                    };

                            RemoteTrackInfoTask pendingTask = new RemoteTrackInfoTask(callback);
                            currentTask = pendingTask;
                            pendingTask.execute(item.uri);
                        }
                        else
                        {
                            StreamInfo cachedResult = StreamInfo.empty();
                            showTrackInfo(item, cachedResult);
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;

                        // The callback shows the dialog with StreamInfo.empty(), so the dialog
                        // text comes from the item's own title and description.
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo data)
                            {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetMetadataTask pendingTask = new AssetMetadataTask(callback);
                            currentTask = pendingTask;
                            try
                            {
                                String uri;

                                // The audio item is an asset
                                String uriPath = item.uri;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder audio and item ep1.mp3 open audio/ep1.mp3, while a null
                                // or empty folder opens ep1.mp3 directly.
                                String folder = playlist != null ? playlist.folder : null;

                                if ((folder == null) || "".equals(folder))
                                {
                                    uri = uriPath;
                                }
                                else
                                {
                                    uri = folder + "/" + uriPath;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                                pendingTask.execute(assetFileDescriptor);
                            }
                            catch (IOException e)
                            {
                                // A missing asset still produces a dialog from the item's own
                                // fields, posted through the handler.
                                e.printStackTrace();

                                currentTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    showTrackInfo(item, StreamInfo.empty());
                                                }
                                            });
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask pendingTask = new StreamMetadataTask(callback);
                            currentTask = pendingTask;
                            pendingTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without an item the progress dialog is removed and an error toast shown;
                    // posting runs this after the current prepare call returns.
                    if (handler != null)
                    {
                        handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        Toast.makeText(Podcast19743.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Ends the fetch by clearing the task and item, then on the handler's thread closes the
     * progress dialog, fills the trackInfo fields and shows the info dialog. Stream details are
     * built only from a non-null result other than StreamInfo.empty(); album, artist and year are
     * always set to empty.
     */
    private void showTrackInfo(AudioItem item, StreamInfo httpResult)
    {
        currentTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            final AudioItem constItem = item;
            final StreamInfo constResult = httpResult;

            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            // No text will be displayed when description is empty.
                            String shoutcast = "";
                            if ((constResult != null) && (constResult != StreamInfo.empty()))
                            {
                                String lineBreak = System.getProperty("line.separator");
                                String extraStreamInfo = constResult.getSongTitle();
                                if (extraStreamInfo.length() > 0)
                                {
                                    // Example: title Morning Show with stream song Intro gives
                                    // Morning Show, two line breaks, then Intro; an empty song
                                    // title leaves just the item title.
                                    trackInfoTitle = constItem.title + lineBreak + lineBreak + extraStreamInfo;
                                }
                                else
                                {
                                    trackInfoTitle = constItem.title;
                                }

                                // A status of 0 selects the offline string and any other value the
                                // online one; each following line formats one listener count or
                                // the bitrate.
                                shoutcast =
                                        getString(
                                                constResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                                + lineBreak + getString(
                                                R.string.metadata_current_listeners,
                                                constResult.currentListeners,
                                                constResult.uniqueListeners)
                                                + lineBreak + getString(
                                                R.string.metadata_peak_listeners,
                                                constResult.peakListeners)
                                                + lineBreak + getString(
                                                R.string.metadata_max_listeners,
                                                constResult.maxListeners)
                                                + lineBreak + getString(
                                                R.string.metadata_bitrate,
                                                constResult.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = constItem.title;
                            }

                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = shoutcast;
                            trackInfoDescription = constItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(constItem.uri);
                        }
                    });
        }
    }

    /**
     * Passes the item, the playlist folder and the sound type. setTrackAsSound has already checked
     * that playlist is non-null, which this method relies on when reading its folder.
     * SetRingtoneReceiver listens for the service's RINGTONE_SET and ERROR actions.
     */
    private void startSetRingtoneService(AudioItem item, int soundType)
    {
        // Start a temporary service to set the ringtone
        Intent serviceIntent =
                new Intent(this, SetRingtoneService.class);

        serviceIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(serviceIntent);
    }

    /**
     * Builds the title with artist, album and date in brackets, leaving out empty parts, appends
     * the URI, and wraps the result in the listening_to string. Example: title Episode 5, artist
     * Host, no album and a date give Episode 5 (Host, formatted date) then a space and the URI.
     * Without a title only the URI is used.
     */
    private String getListeningToText(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = artist != null;
                if (hasArtist)
                {
                    hasArtist = artist.length() > 0;
                }

                boolean hasAlbum = album != null;
                if (hasAlbum)
                {
                    hasAlbum = album.length() > 0;
                }

                boolean hasDate = date != null;
                if (hasDate)
                {
                    hasDate = date.length() > 0;
                }

                if (hasArtist || hasAlbum || hasDate)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasDate)
                        {
                            // Dates are parsed with DateParser and shown as an abbreviated date
                            // without time.
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        {
                            if (hasDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }

                if (title.length() > 0)
                {
                    title += " ";
                }
                title += item.uri;

                result = title;
            }
            else
            {
                String url = item.uri;
                if (url != null)
                {
                    if (url.length() > 0)
                    {
                        result = item.uri;
                    }
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Binds AudioService and AudioCacheService unless a bind is already connected or pending, and
     * registers the four receivers, each only while its field is null. onStop unregisters them and
     * sets the fields back to null, so each start registers every receiver once.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceConnected)
        {
            if (!audioServiceStartRequested)
            {
                audioServiceStartRequested = true;

                // Binding uses a START action intent which, unlike the one in playTrack, carries
                // no track index.
                Intent audioCreate = new Intent(
                        "com.mivorio.dev430593.app578365.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                audioCreate.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                bindService(audioCreate, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (!audioCacheBound && !audioCacheBindRequested)
        {
            audioCacheBindRequested = true;
            Intent audioIntent =
                    new Intent(
                            "com.mivorio.dev430593.app578365.AudioCache.action.START",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(audioIntent);

            bindService(
                    audioIntent,
                    audioCacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound && (audioCacheService != null))
        {
            // Already bound: switch back to the shared cache and preload this screen's own file,
            // as the connection callback does.
            audioCacheService.switchFile(DEFAULT_CACHE_NAME);
            audioCacheService.preloadFile(AUDIO_CACHE_NAME);
        }

        // The cache receiver listens for download, status, delete, load, cancel and error
        // broadcasts through LocalBroadcastManager, so only broadcasts sent inside this app reach
        // it.
        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the disk and the
     * player, and redraws the list only when something changed. It starts on each service
     * connection and on a LOADED broadcast and is cancelled in onStop; the loops check isCancelled
     * between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] noArgs)
        {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast19743.this.playlist;
            AudioService audioService = Podcast19743.this.audioService;
            final AudioCacheService audioCacheService = Podcast19743.this.audioCacheService;
            // needUpdate records whether any cache entry changed, and onPostExecute uses it to
            // decide on the redraw.
            boolean needUpdate = false;
            if ((playlist != null) && (audioCacheService != null))
            {
                // When the cache is unavailable, fileExists stays false, so pinned items are
                // unpinned and DOWNLOADED items go back to NONE.
                boolean cacheAllowed = NetworkPolicy.isCacheAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (audioService != null)
                {
                    // Sync the cache states with the audioService's playlist
                    boolean currentFromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem targetAudioItemCopy = null;
                    if (currentFromThisPlaylist)
                    {
                        // When the service plays another playlist an empty item becomes the
                        // target, so no row here is treated as current.
                        targetAudioItemCopy = audioService.getCurrentItem();
                    }
                    else
                    {
                        targetAudioItemCopy = AudioItem.empty();
                    }

                    int playlistSize = playlist.size();
                    for (int index = 0; (index < playlistSize) && (!isCancelled()); ++index)
                    {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null)
                        {
                            String fileName = currentItem.uri;
                            boolean isCurrentItem = currentItem.isSameAs(targetAudioItemCopy);

                            boolean isCached = audioCacheService.contains(fileName);
                            if (isCached)
                            {
                                CacheItem cachedItem = audioCacheService.getItem(fileName);
                                boolean fileExists = false;
                                // A pinned item whose file is gone is unpinned. An unpinned
                                // DOWNLOADED item is pinned when its file exists and reset to NONE
                                // when it does not.
                                if (cachedItem.pinned)
                                {
                                    if (cacheAllowed)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            String cacheFileName = cachedItem.fileName;
                                            if (cacheFileName != null)
                                            {
                                                if (cacheFileName.length() > 0)
                                                {
                                                    File file = new File(audioCacheService.getFilePath(cacheFileName));
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        // We have the file name in memory but it wasn't found on disk
                                        audioCacheService.setPinned(fileName, false);
                                        needUpdate = true;
                                    }
                                }
                                else
                                {
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cacheAllowed)
                                        {
                                            if (audioCacheService != null)
                                            {
                                                String cacheFileName = cachedItem.fileName;
                                                if (cacheFileName != null)
                                                {
                                                    if (cacheFileName.length() > 0)
                                                    {
                                                        File file = new File(audioCacheService.getFilePath(cacheFileName));
                                                        fileExists = file.exists();
                                                    }
                                                }
                                            }
                                        }
                                        if (fileExists)
                                        {
                                            audioCacheService.setPinned(fileName, true);
                                        }
                                        else
                                        {
                                            // The file wasn't found on disk so reset its status.
                                            audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                                }

                                CacheItem.CacheState state = cachedItem.state;

                                // Queued items resume downloading when downloads are allowed; live
                                // streams are skipped.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (currentItem.isRemote())
                                    {
                                        if (!currentItem.type.isLiveStream())
                                        {
                                            audioCacheService.download(currentItem.uri, false);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!currentFromThisPlaylist || !isCurrentItem))
                                {
                                    // A row marked playing or streaming that is not the player's
                                    // current track is reset to STOPPED. Example: after the player
                                    // moves from track 2 to track 5, track 2's PLAYING becomes
                                    // STOPPED here.
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }

                            }

                            // The current track mirrors the player: STREAMING or PLAYING while it
                            // plays and PAUSED when paused; in any other player state continue
                            // leaves the entry as it is.
                            if (currentFromThisPlaylist)
                                if (isCurrentItem)
                                {
                                    CacheItem.CacheState newState;

                                    if (audioService.isPlaying())
                                    {
                                        if (audioService.isStreaming())
                                        {
                                            newState = CacheItem.CacheState.STREAMING;
                                        }
                                        else
                                        {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        newState = CacheItem.CacheState.PAUSED;
                                    }
                                    else
                                    {
                                        continue;
                                    }

                                    audioCacheService.setStatus(fileName, newState);
                                    needUpdate = true;
                                }
                        }
                    }
                }
                else
                {
                    // Without a service only the disk checks run, and play states are left as they
                    // are.
                    int playlistSize = playlist.size();
                    for (int index = 0; (index < playlistSize) && (!isCancelled()); ++index)
                    {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null)
                        {
                            String fileName = currentItem.uri;

                            boolean isCached = audioCacheService.contains(fileName);
                            if (isCached)
                            {
                                CacheItem cachedItem = audioCacheService.getItem(fileName);
                                boolean fileExists = false;
                                if (cachedItem.pinned)
                                {
                                    if (cacheAllowed)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            String cacheFileName = cachedItem.fileName;
                                            if (cacheFileName != null)
                                            {
                                                if (cacheFileName.length() > 0)
                                                {
                                                    File file = new File(audioCacheService.getFilePath(cacheFileName));
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        // We have the file name in memory but it wasn't found on disk
                                        audioCacheService.setPinned(fileName, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheAllowed)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            String cacheFileName = cachedItem.fileName;
                                            if (cacheFileName != null)
                                            {
                                                if (cacheFileName.length() > 0)
                                                {
                                                    File file = new File(audioCacheService.getFilePath(cacheFileName));
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        audioCacheService.setPinned(fileName, true);
                                    }
                                    else
                                    {
                                        // The file wasn't found on disk so reset its status.
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            // The boolean is boxed into the Object result and unboxed again in onPostExecute.
            return needUpdate;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; a task cancelled after finishing its loop skips the redraw.
            Boolean needUpdate = (Boolean)result;
            if (!isCancelled())
            {
                if (needUpdate)
                {
                    if (recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // tears down in order: the sync task, the audio service binding, the adapter's cache
        // reference, a cache save request, the cache binding and finally all four receivers.
        super.onStop();

        if (playlistExpandable)
        {
            if (!Podcast19743_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // The sync is cancelled before the cache service is unbound and nulled below, because
            // the task uses that service.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceConnected || audioServiceStartRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceStartRequested = false;
        }

        // The adapter drops its cache service before the binding goes away below.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheService((LoadTask)null);
        }

        // The save request is made while audioCacheService is still set; it is cleared just below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound || audioCacheBindRequested)
        {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so setStatusText and the progress code look them up again later.
        trackTitleView = null;
        seekBar = null;

        // Clears refreshInProgress, so a refresh still running does not restart the animation when
        // the menu is next built.
        stopRefreshProgress();
    }

    /**
     * Hands the current playlist to Podcast19743_PlaylistManager and sends SAVE with
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent audioIntent =
                new Intent(
                        "com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Podcast19743_PlaylistManager.class);

        audioIntent.putExtra(
                "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Podcast19743_PlaylistManager.setCurrentPlaylist(playlist);

        startService(audioIntent);
    }

    // Carries the audioService's current track and player state over to a newly loaded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // When the service holds a different playlist the method returns without handing over the
        // new one. When the service has no playlist at all, the new one is handed over directly.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Example: the service plays index 3 of the stored list, and a reload adds a
                    // new episode at the top, so the same item is now index 4. The item at 3 no
                    // longer matches, indexOf finds 4, and the new playlist starts at 4. If
                    // neither indexOf nor indexOfUri finds the item, the index is left unchanged.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied even when the two playlists compare equal, so the
                // list shows the right play state.
                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void onRestart()
    {
        // Back from another screen, an expandable playlist is refreshed from the manager's last
        // status: EXPANDED runs a new expansion and SAVED loads the stored file with a one-day max
        // age; other statuses do nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast19743_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public void onPause()
    {
        // Scroll row and playback position are saved on every pause, so restoreListScroll finds
        // them after a load or recreation.
        super.onPause();

        saveListScroll();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set during a configuration change; onPause resets it, so it is true only until the next
        // pause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back by onCreate under the same name. The dialog scroll
     * position is captured from the live view only while the info dialog shows; otherwise no
     * TrackInfoScrollY is written and onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * False without a service or a playlist; otherwise whether the service's playlist counts as
     * the same as this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                result = playlist.isSamePlaylist(currentPlaylist);
            }
        }

        return result;
    }

    /**
     * Reacts only while the service plays this playlist; broadcasts about any other playlist are
     * dropped before the action is examined. State changes redraw the list, position changes
     * update the seek bar and time label, and errors go to the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            final String action = broadcastIntent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = broadcastIntent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");

                int playerType = broadcastIntent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int newPosition =
                            broadcastIntent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);

                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(
                                FormatUtils.formatDurationMillis(newPosition));
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
            {
                String message = broadcastIntent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Status changes redraw every row, and a deletion toast appears only for URIs in this
     * playlist. A LOADED broadcast for either cache file this screen uses restarts CacheSyncTask
     * and redraws; errors with a non-empty message become toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            final String action = broadcastIntent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String fromUri =
                        broadcastIntent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        if (playlist != null)
                        {
                            playlist.indexOfUri(fromUri);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
            {
                final String fromUri = broadcastIntent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null)
                {
                    if (fromUri.length() > 0)
                    {
                        if (playlist != null)
                        {
                            if (playlist.indexOfUri(fromUri) != -1)
                            {
                                Toast.makeText(
                                        Podcast19743.this,
                                        R.string.downloaded_file_deleted,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileToSwitchTo =
                        broadcastIntent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (fileToSwitchTo != null)
                {
                    // LOADED broadcasts for any other cache file are ignored.
                    if (fileToSwitchTo.equals(DEFAULT_CACHE_NAME)
                            || fileToSwitchTo.equals(AUDIO_CACHE_NAME))
                    {
                        // Get the status of each item.
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = broadcastIntent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    if (message.length() > 0)
                    {
                        Toast.makeText(
                                Podcast19743.this,
                                message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat and shuffle to
     * this screen's defaults, carry the service's track into it and rebuild the adapter. LOADED
     * also saves the playlist, while EXPANDED stops the refresh animation. NOT_LOADED falls back
     * to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            final String action = broadcastIntent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // autoPlay is decided before playlist is replaced, against the old playlist: it is
                // true when the service has no playlist or already plays the same one, so a
                // different playlist in the player is left alone.
                boolean autoPlay = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast19743_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    savePlaylist();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoPlay = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast19743_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    updateAdapter();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
            }
            else if ("com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app578365.Podcast19743.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString =
                        broadcastIntent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING acts, by stopping the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into the same container that onCreate uses.
        super.onDelayedAdLoad();

        LinearLayout llContent = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, llContent);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info task and clears the info item and the service reference before
        // the base teardown; the service binding was already released in onStop.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            final String action = broadcastIntent.getAction();
            if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
