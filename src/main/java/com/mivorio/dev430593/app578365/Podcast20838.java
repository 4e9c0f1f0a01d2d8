/*
 * Shows a podcast episode list in a RecyclerView and drives playback and offline caching for it
 * through two bound services, AudioService and AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers; onStop saves state, unbinds the services and
 * unregisters the receivers. The playlist is either built at once from resource arrays or loaded
 * and expanded by Podcast20838_PlaylistManager, which passes its result back through a static
 * current playlist plus a broadcast. Each episode's context menu is built from its cache state and
 * playback state, and ringtone actions first pass write-settings and storage permission checks.
 * Track-info dialogs start metadata tasks, and CacheSyncTask reconciles cache entries with the
 * playlist on a background thread.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the player buttons and serves as both the
 * episode-click listener and the context-menu listener for PlaylistAdapter.
 */
public class Podcast20838 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {

	/**
	 * Static, so every instance shares it; it is used only by isParentReachable, which asks
	 * whether the "material" parent is reachable.
	 */
	private static NavigationChecker themeHelper = new NavigationChecker();


	/**
	 * Static flag that controls whether onCreateEpisodeMenu offers the Download and
	 * Download-and-play entries for remote, uncached episodes.
	 */
	private static boolean downloadEnabled;

/**
 * onCreate creates both views. layoutManager is also what saveScrollAndState and
 * restoreScrollPosition use to store and restore the first visible row.
 */
protected RecyclerView playlistView;protected LinearLayoutManager layoutManager;



    /**
     * Wraps buildPlayIntent in a service PendingIntent. The system treats PendingIntents with
     * equal intents and equal request codes as the same one, so each caller passes a fresh request
     * code to keep its own extras.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent i = buildPlayIntent(context, playlist, index, title);
        int flags = 0;
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, i, flags);
        return pendingIntent;
    }
    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the manager's action prefix, the playlist id and title when present, and a nested
     * PendingIntent that reloads the saved playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent i = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);

        i.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
        i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        // When the playlist is null the PLAYLIST_ID extra is left out, but the rest of the intent
        // is still built.
        if (playlist != null) {
            i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast20838_PlaylistManager.getActionPrefix());
        // The title extra is added only when the title is non-null and non-empty; an empty title
        // sends no TITLE extra at all.
        if (title != null && !title.isEmpty()) i.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        // Create a pending intent to (re)load the current playlist and add it in.
        Intent load = Podcast20838_PlaylistManager.createLoadIntent(context, "Podcast20838_playlist.json");
        // Each call takes a new request code, so one play intent's load PendingIntent is never
        // merged with another's.
        PendingIntent load_pi = PendingIntent.getService(context, RequestCodes.next(), load, 0);
        i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", load_pi);
        return i;
    }




    /**
     * Reference to the bound AudioService. onServiceDisconnected leaves it in place; onDestroy
     * clears it.
     */
    private AudioService audioService;
    /**
     * audioBound becomes true once the connection callback runs. audioBindRequested is set before
     * bindService is called, which stops onStart from binding a second time. onStop unbinds when
     * either flag is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Connection for AudioService. On connect it reconciles the service's playlist with this
     * activity's playlist, then handles any auto-play request that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a WeakBinder, and what reference.get() returns is null-checked below
            // before the service is used.
            Podcast20838.this.audioService = (AudioService) ((WeakBinder) service).reference.get();
            audioBound = true;

            // If there's no playlist in the audio service
            // then make sure it plays this activity's playlist
            if (playlist != null && Podcast20838.this.audioService != null) {
                Playlist audioServicePlaylist = Podcast20838.this.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Podcast20838.this.audioService.setPlaylist(playlist);
                    Podcast20838.this.audioService.playerType = 2;

                    // Try resuming playback
                    Podcast20838.this.audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Replacing the local playlist with the service's own object means index and
                    // state changes made by the service show up here and in the adapter.
                    playlist = audioServicePlaylist;
                    Podcast20838.this.audioService.playerType = 2;

                    // Try resuming playback
                    Podcast20838.this.audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // The cache sync runs after the playlist has been reconciled, so the service's
                // current item gets the right cache state.
                startCacheSync();
                // autoPlayTrack is used once. For example, when the activity is launched with
                // AutoPlayTrack set to 3, index 3 plays here and the field goes back to -1; if
                // only autoPlayPending is set, index 0 plays instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilding the options menu lets onPrepareOptionsMenu show or hide "go to current
            // track", which depends on audioService.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Cache-side counterparts of the audio fields. cacheBindRequested stops a second bind, and
     * onStop clears all of them, including cacheService.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Connection for AudioCacheService. It selects the cache files, resumes playback if the
     * service is playing this playlist, gives the service to the adapter and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast20838.this.cacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheBound = true;

            // Switch to the main cache for refreshing cache state.
            cacheService.switchFile("audio_cache.dat");
            // Preload the current playlist cache so it can be referenced when
            // adding downloads to the download queue (thus adding to the right
            // cache).
            cacheService.preloadFile("Podcast20838_cache.dat");


            // Playback is resumed only when the audio service is already bound and holds this same
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Try resuming playback
                audioService.setActive(true);
            }

            // The adapter uses the cache service to show per-episode download and playback states.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // On disconnect, metadataSource is dropped and the adapter is detached from the cache.
            // cacheService keeps its reference until onStop nulls it.
            cacheBound = false;
            metadataSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                // Casting null to LoadTask selects which setCacheService overload is called.
                adapter.setCacheService((LoadTask) null);
            }
        }
    };

    private AudioServiceReceiver audioReceiver;

    /**
     * startCacheSync replaces this field each time it runs, so onStop cancels only the most recent
     * task.
     */
    private CacheSyncTask cacheSyncTask;





    /**
     * These flags decide which context actions are offered: ringtone, notification and alarm sound
     * need their flag to be true, shareEnabled adds Share entries, and shareVisible keeps the
     * share icon on the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist's track types require expansion by the manager. It is saved in the
     * instance state and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready. onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;

    /**
     * Set when a retained non-configuration instance is handed over, and cleared on each pause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The activity's current playlist. The adapter, the audio service and the manager's static
     * slot can all hold this same object, so changes made through one are seen by the others.
     */
    private Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate fills it with the activity index, which is later used to
     * look up the activity title for share text.
     */
    private int themeColor = -1;
    private int toolbarColor;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask metadataSource;
    private PlayerType playerMode = PlayerType.STREAM;
/**
 * Codes 1 to 3 serve two purposes: they are the permission request codes, and they select which
 * RingtoneManager type startSetRingtone receives.
 */
private static final int PENDING_REQUEST_CODE_RINGTONE = 1;
    private static final int PENDING_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PENDING_REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * The pending code and track index are kept while the permission dialog or the settings screen
     * is open, so the action can resume afterwards. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is reused, so quick repeat-mode taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or any other state returns false, which blocks
     * ringtone setting.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    /**
     * Before Android M (API 23) the app holds the write-settings right by default; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Stores the request first because the permission answer arrives asynchronously. If storage
     * permission is missing it shows a rationale or requests it directly; if it is already granted
     * it starts the ringtone action right away and clears the pending pair.
     */
    private void runWithStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons. Positive requests the
                                // permission using pendingRequestCode, so
                                // onRequestPermissionsResult receives that same code; any other
                                // button drops the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast20838.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case PENDING_REQUEST_CODE_RINGTONE: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PENDING_REQUEST_CODE_NOTIFICATION_SOUND: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PENDING_REQUEST_CODE_ALARM_SOUND: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, accepting a cached copy
     * up to maxAge milliseconds old. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.action.LOAD",
                null, this,
                Podcast20838_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                "Podcast20838_playlist.json");
            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
            startService(intent);
    }

    /**
     * Plays one episode. Nothing is sent unless the adapter has an item at that index and the
     * audio service is bound; when the service is not bound yet, onServiceConnected handles any
     * waiting auto-play.
     */
    private void playTrack(int index) {
            // The local index is set first, so the playlist passed to the service already points
            // at the chosen episode.
            if (playlist != null) {
                playlist.setCurrentIndex(index);
            }
        PlaylistAdapter adapterSource = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = null;
        if (adapterSource != null) {
            trackItem = (AudioItem) adapterSource.getItem(index);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                // Try resuming playback
                audioService.setActive(true);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
            // The saved cache progress becomes the SEEK_TO start position. A progress of 0 is
            // still sent, while a negative value (no record) leaves the extra out.
            if (cacheService != null) {
                int progress = cacheService.getProgress(trackItem.uri);
                if (progress >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // Clearing titleView makes setStatusText look the view up again the next time it runs.
            titleView = null;
            // Binding with the same play intent attaches the connection when onStart's bind has
            // not yet been made or was undone.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Applies the repeat mode to both the service and the local playlist, then stores its enum
     * name under REPEAT_MODE with a synchronous commit. A toast is shown only when message is
     * non-empty; options-menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // The single toast is created on first use, then reused with new text.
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
     * The one listener passed in is wired to both the OK and Cancel buttons, so callers tell them
     * apart by the which argument. The cancel listener covers dismissal by back or by tapping
     * outside the dialog.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * The no-argument Handler is bound to the thread that creates the activity, so posted
     * runnables run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Opens the episode detail screen. A negative position such as NO_POSITION is ignored. The
     * playlist is published through setCurrentPlaylist so the detail activity sees the same
     * object, and the intent starts only after the interstitial step.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        // Show detail view for selected element.
        Intent i = new Intent(Podcast20838.this, Podcast20838_Episode.class);
                    // CLEAR_TOP reuses a detail activity already in the back stack instead of
                    // adding another one on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            i.putExtra("TRACK_INDEX", position);
        Podcast20838_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(Podcast20838.this,
            new IntentLauncher(Podcast20838.this, i));

    }

    /**
     * Builds the per-episode menu. The group id carries the action and the item id carries the
     * position, which is how onContextItemSelected reads them back. When no cache service is
     * bound, only Share is offered.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            // This branch handles remote episodes that are not cached; the else branch covers
            // local files and cached episodes.
            if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                if (downloadEnabled) {
                    // Download is ruled out while the episode is QUEUED, DOWNLOADING, DOWNLOADED
                    // or PLAYING. Download-and-play is also hidden while it is STREAMING.
                    boolean itemStateOkForDownload = true;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(item.uri);
                        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
                                || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
                                itemStateOkForDownload = false;
                        }
                    }

                    if (itemStateOkForDownload) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_ITEM_OFFLINE_DOWNLOAD_AND_PLAY, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_ITEM_OFFLINE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while the state is exactly DOWNLOADING.
                boolean itemStateOkForCancelDownload = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getStatus(item.uri);
                    if (state == CacheItem.CacheState.DOWNLOADING) {
                        itemStateOkForCancelDownload = true;
                    }
                }
                if (itemStateOkForCancelDownload) {
                    menu.add(MENU_ITEM_OFFLINE_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // Stream is hidden in the STREAMING, DOWNLOADING, DOWNLOADED and PLAYING states,
                // so a QUEUED or NONE episode can be streamed.
                boolean itemStateOkForStreaming = true;
                if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(item.uri);
                        if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING
                                || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
                            itemStateOkForStreaming = false;
                        }
            }
                if (itemStateOkForStreaming) {
                    menu.add(MENU_ITEM_OFFLINE_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // An episode counts as current only when the service holds this same playlist and
                // this position is the playlist's current index.
                boolean currentItemAtIndex = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    currentItemAtIndex = true;
                }
                boolean hasProgress = currentItemAtIndex && audioService.isPlaying();
                if (hasProgress) {
                    menu.add(MENU_ITEM_OFFLINE_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                // Stop and rewind apply to the live player only when this episode is current and
                // playing or paused; rewind also needs a position above 0. Otherwise rewind
                // depends on saved cache progress above 0.
                if (currentItemAtIndex && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_ITEM_OFFLINE_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_ITEM_OFFLINE_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        menu.add(MENU_ITEM_OFFLINE_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean currentItemAtIndex = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    currentItemAtIndex = true;
                }
                // For local or cached episodes the state stored in the playlist is used, not a
                // query to the service.
                AudioService.PlaybackState playerState = playlist.state;
                boolean playing = currentItemAtIndex && playerState == AudioService.PlaybackState.Playing;
                if (!playing) {
                    menu.add(MENU_ITEM_OFFLINE_PLAY, position, 0, R.string.audio_context_menu_play);
                }

                // Pause is offered while Playing or Preparing, and Stop in any state other than
                // Stopped. For example, a current episode that is Paused gets Play and Stop, but
                // no Pause.
                if (currentItemAtIndex && (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)) {
                    menu.add(MENU_ITEM_OFFLINE_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (currentItemAtIndex && playerState != AudioService.PlaybackState.Stopped) {
                    menu.add(MENU_ITEM_OFFLINE_STOP, position, 0, R.string.audio_context_menu_stop);
                }

                if (currentItemAtIndex) {
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_ITEM_OFFLINE_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        menu.add(MENU_ITEM_OFFLINE_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for episodes that have a cached file.
                if (item != null && cacheService.isCached(item.uri)) {
                    menu.add(MENU_ITEM_OFFLINE_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share does not depend on cache or playback state; it is controlled only by shareEnabled.
        if (shareEnabled) {
            menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20838_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }



    /**
     * Called when a metadata fetch finishes. It clears the task fields at once, then posts the
     * dialog work to the main thread: it removes the progress dialog, fills in the fields, resets
     * the scroll position and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACKINFO_PROGRESS());
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns DIALOG_PROGRESS_IDENTIFY (3), so removing this id closes the progress dialog opened
     * by the Show-track-info action.
     */
    private static int DIALOG_TRACKINFO_PROGRESS() {
        return DIALOG_PROGRESS_IDENTIFY;
    }

    /**
     * Fills the fields that onPrepareDialog displays. With stream info, a non-empty song title is
     * appended below the episode title after a blank line, and a five-line block of status,
     * listener counts, peak, maximum and bitrate is built. Without it, only the title and an empty
     * block are set.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference, as a sentinel meaning "no info".
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : item.title;

            // Any non-zero status counts as online. For example, status 1 selects
            // metadata_status_online and status 0 selects the offline text.
            int resId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            StringBuilder sbTrackInfo = new StringBuilder();
            sbTrackInfo.append(getString(resId));
            sbTrackInfo.append(lineSeparator);
            sbTrackInfo.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
            sbTrackInfo.append(lineSeparator);
            sbTrackInfo.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
            sbTrackInfo.append(lineSeparator);
            sbTrackInfo.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
            sbTrackInfo.append(lineSeparator);
            sbTrackInfo.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
            shoutcast = sbTrackInfo.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        // Artist, album and year start empty here; the local-track listener fills them in after
        // calling this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private int pendingFlags = -536870913;
    private int savedFlags = -536870913;
    /**
     * Provides the shuffle mode for newly built or loaded playlists and for the shuffle toggle. It
     * starts from SEQUENTIAL and looks at the playlist, then the service, only when that starting
     * value is null.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row saved under listIndex in the activity-private preferences. With nothing
     * saved it defaults to 0, the top of the list. refreshPlaylistView calls it after every
     * adapter update.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Saves the first fully visible row together with the playlist state name and current index.
     * NO_POSITION, which occurs for an empty list or when no row is fully visible, is stored as 0.
     * The commit is synchronous because this runs from onPause.
     */
    private void saveScrollAndState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service is playing this activity's playlist, as decided by isSamePlaylist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Looks up the time_current view once and caches it; if the layout has no such view, the text
     * is not set.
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
     * Each call starts a new sync without cancelling the previous one. AsyncTask.execute uses a
     * serial executor by default, so overlapping calls run one after another rather than at the
     * same time.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Assumes a phone is present unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as having a phone. startSetRingtone uses this to refuse the ringtone
     * type on phoneless devices.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }
    /**
     * Builds share text of the form "Title (Album, Artist, Date) uri" and wraps it in the
     * listening_to string. For example, title "Ep 1", artist "Host", no album or year and uri
     * "ep1.mp3" give "Ep 1 (Host) ep1.mp3". An untitled item falls back to its uri alone.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                title = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed into a Date and shown as an abbreviated
                            // date in the device's locale format.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }
    /**
     * Starts a full rebuild of the playlist. An empty playlist carrying the current modes is
     * published through setCurrentPlaylist before the EXPAND request goes out with the four
     * resource arrays, so the manager expands into it and then saves it. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
            Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(),
                    Podcast20838_PlaylistManager.class);

        // Create the playlist before expanding it so the current
        // shuffle and repeat modes are used.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same name, modes and detail activity as the playlist built in onCreate, so both
        // ways of creating the playlist produce matching settings.
        builder.name = "Podcast20838/podcast_playlist_34";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20838_Episode";
        Podcast20838_PlaylistManager.setCurrentPlaylist(builder.build());

            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast20838_track_files);

            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast20838_track_titles);

            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast20838_track_descriptions);

            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast20838_track_types);
            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                    "Podcast20838_playlist.json");
            intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Now that the load is actually starting, try showing the animation.
            expandRefreshAction();
    }

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved in the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into the existing
     * adapter. It then restores the scroll position and handles any waiting auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast20838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a paused episode of this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused()
                        && !currentPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // When no auto-play is waiting, the method returns early and autoPlayPending stays
                // false.
                if (!autoPlayPending) {
                    return;
                }
                boolean currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !currentPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Index to play once the playlist and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Publishes the playlist before sending SAVE because the manager service reads the playlist
     * from that static slot, not from the intent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.action.SAVE", null,
                this,
                Podcast20838_PlaylistManager.class);
        i.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
                "Podcast20838_playlist.json");
        Podcast20838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * After a freshly loaded playlist replaces the old one, copies the service's position and
     * playback state onto it, then points the service at it. A service that is playing some other
     * playlist is left unchanged.
     */
    private void adoptServicePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Index matching happens only when the service is not holding the activity's old
                // playlist object but does hold the same logical playlist as the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index points at a different item in the new list, the item
                    // is searched for, first as an object and then by uri. For example, if an
                    // episode is inserted at the top, the service's old index 4 now finds its item
                    // at index 5.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) is not applied, and the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shows the refresh animation right away if the menu item exists. Otherwise it records
     * progressActive so that onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the animation if the item exists and always clears progressActive, so a menu built
     * later will not restart it.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }
    private MenuItem refreshMenuItem;
    private boolean progressActive;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        boolean enabled = themeHelper.isReachable(this, "material");
        return enabled;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }


    /**
     * -1 means no color was extracted, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the list and restores the track-info state, reads the AutoPlayTrack extra only on a
     * fresh launch, and then picks the playlist source: if the manager is busy, it waits for the
     * manager's broadcast; a non-expandable playlist is built from resources at once; an
     * expandable one is loaded with a maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20838_activity_title);

            playlistView = (RecyclerView) findViewById(R.id.recycler);


            playlistView.setHasFixedSize(true);
                    layoutManager = new LinearLayoutManager(this);
            playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityHelper.getActivityIndex(this);
        }
        boolean showingOrGettingInfo;
        if (savedInstanceState != null) {
            showingOrGettingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingOrGettingInfo;
            lastHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

            // A saved pending track means a metadata fetch was running, which counts as getting
            // info and so turns off the one-day online refresh below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showingOrGettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressActive = savedInstanceState.getBoolean(KEY_PROGRESS_ACTIVE);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            showingOrGettingInfo = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only when there is no saved state, so recreating the activity (for
        // example on rotation) does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is loading or expanding, this activity does not start its own request.
        // On a fresh launch it still computes expandability so the refresh item can be shown.
        boolean loadingOrExpanding = Podcast20838_PlaylistManager.isLoadingOrExpanding(this);
        if (loadingOrExpanding) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast20838_track_types,
                        R.array.Podcast20838_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast20838_PlaylistManager.isExpanding(this)) {
                // The expansion is already running, so show the animation.
                expandRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast20838_track_types,
                    R.array.Podcast20838_track_files);
            // A playlist that does not need expansion is built in memory from the four resource
            // arrays, and no manager round trip is made.
            if (!playlistExpandable) {

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast20838/podcast_playlist_34";
        builder = builder.addTracks(this,
                R.array.Podcast20838_track_files,
                R.array.Podcast20838_track_titles,
                R.array.Podcast20838_track_descriptions,
                R.array.Podcast20838_track_types);
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20838_Episode";
        playlist = builder.build();
                refreshPlaylistView();
            } else {
                // Use a 1 day cache threshold when just starting the app
                // and not showing or getting track info.
                boolean onlineRefresh = !showingTrackInfo && !showingOrGettingInfo;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. Zero is passed when a track-info
                // dialog is being restored.
                long maxAge = onlineRefresh ? 86400000L : 0L;
                refreshNeeded = true;
                loadPlaylistWithMaxAge(maxAge);
            }
        }



        // Volume keys on this screen control the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }
    private int displayRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and player state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollAndState();
        retainingInstance = false;
    }

    /**
     * Applies only to expandable playlists. An EXPANDED status starts a new expansion, a SAVED
     * status reloads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
                AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast20838_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a retained instance is being handed over; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads back. The track-info scroll position is read from
     * the live dialog view only while that dialog is showing; otherwise no scroll key is written
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_ACTIVE, progressActive);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the default play mode, binds the audio service with a START action, and starts and
     * binds the cache service. Each receiver is registered only while its field is null, and
     * onStop nulls them, so every start and stop pair registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds, so queued downloads can go on.
            startService(cacheIntent);
            // BIND_IMPORTANT raises the cache service to the client's foreground importance while
            // the binding lasts.
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");

            // Preload the current playlist cache so it can be referenced when
            // adding downloads to the download queue (thus adding to the right
            // cache).
            cacheService.preloadFile("Podcast20838_cache.dat");
        }
        // Cache broadcasts cover download, status, deletion, file-load, cancel and error events;
        // AudioCacheServiceReceiver handles them.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Playback broadcasts go to AudioServiceReceiver, which ignores them unless the service is
        // playing this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Manager results for load, not-loaded, save, expand and error come back here;
        // PlaylistManagerReceiver uses them to replace the playlist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the sync,
     * unbinds both services, detaches the adapter from the cache and unregisters all four
     * receivers. Clearing the bind flags lets the next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Only save if there's no load in progress.
            boolean saving = Podcast20838_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((LoadTask) null);
        }
        // The save request is sent while cacheService still holds the bound service, before the
        // unbind block below sets it to null.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next lookup finds them again, and the refresh
        // animation is collapsed so the next menu starts in the idle state.
        titleView = null;

        progressBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the player buttons. Play gives the service this playlist and plays the current
     * index; previous and next go to the service only when it is playing this playlist, and
     * otherwise just move the local index and redraw the list.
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
                            null, this, audioService.getClass());
                    // With no playlist, play asks for index 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE",
                            2);
                    startService(playIntent);


                    trackingEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20838");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, previous changes only the highlighted local
                // episode and does not affect the other playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaybackOrder();
                    Playlist.ShuffleMode newMode;
                    String msg;
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        msg = getString(R.string.audio_shuffle_is_on);
                    } else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = getString(R.string.audio_shuffle_is_off);
                    }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
                // playlist counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat) {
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
     * Context-menu group ids. onCreateEpisodeMenu passes them as the group id and the episode
     * position as the item id.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_SHOW_TRACK_INFO = 6;

    private static final int MENU_ITEM_OFFLINE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_OFFLINE_DOWNLOAD = 12;
    private static final int MENU_ITEM_OFFLINE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_OFFLINE_STREAM = 14;
    private static final int MENU_ITEM_OFFLINE_PLAY = 15;
    private static final int MENU_ITEM_OFFLINE_PAUSE = 16;
    private static final int MENU_ITEM_OFFLINE_STOP = 17;
    private static final int MENU_ITEM_OFFLINE_REWIND = 18;
    private static final int MENU_ITEM_OFFLINE_DELETE = 19;

    /**
     * Always returns "podcast_event", the lower-cased tag plus the suffix.
     */
    private static String trackingEventName() {
        String tag = "Podcast";
        String s = tag.toLowerCase() + "_event";
        return s;
    }

    private String statusText;
    /**
     * Keeps the text in statusText so onSaveInstanceState can store it and onCreate can show it
     * again after recreation.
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
     * Reads the episode position from the item id and dispatches on the group id. An item id of
     * -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem selectedItem;
            switch (item.getGroupId()) {
                case MENU_ITEM_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(DIALOG_PROGRESS_IDENTIFY);
                        }
                    }
                    break;
                }
                case MENU_ITEM_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Without the write-settings right, the settings screen comes first and
                        // onActivityResult continues to the storage check. With the right, the
                        // storage check runs directly. Both routes record the pending code and
                        // track.
                        if (canWriteSettings()) {
                            runWithStoragePermission(PENDING_REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PENDING_REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case MENU_ITEM_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(PENDING_REQUEST_CODE_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PENDING_REQUEST_CODE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case MENU_ITEM_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(PENDING_REQUEST_CODE_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PENDING_REQUEST_CODE_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                // Shares the described episode as plain text. If the description is empty, a
                // listening_to line with the activity title is used instead.
                case MENU_ITEM_SHARE: {
                    if (shareEnabled) {
                        Intent webIntent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String extraText = describeTrack(selectedItem);
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to,
                                            ActivityHelper.getActivityTitle(this, themeColor));
                                }

                                webIntent = new Intent(android.content.Intent.ACTION_SEND);
                                webIntent.setType("text/plain");
                                webIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (webIntent != null) {
                            startActivity(webIntent);
                        }
                    }
                    break;
                }
                // Download-and-play applies only to remote episodes that are not live streams. The
                // PendingIntent replays this episode once the download finishes; with no bound
                // cache service it travels inside a DOWNLOAD intent with AUTOPLAY set.
                case MENU_ITEM_OFFLINE_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isRemote()
                                && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent doAfter = createPendingPlayIntent(this, playlist, position, selectedItem.title, requestCode);
                            if (doAfter != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri, false, true, doAfter);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT",
                                            doAfter);
                                    startService(downloadIntent);
                                }
                                trackingEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast20838");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same as above without the autoplay step. The bound service is called directly
                // when available; otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                case MENU_ITEM_OFFLINE_DOWNLOAD: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isRemote()
                                && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                }
                // Cancel needs a bound cache service; without one the selection is ignored.
                case MENU_ITEM_OFFLINE_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Stream and Play both go through playTrack, where the saved cache progress
                // decides the start position.
                case MENU_ITEM_OFFLINE_STREAM:
                case MENU_ITEM_OFFLINE_PLAY: {
                    playTrack(position);
                    trackingEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20838");
                    break;
                }
                // Pause acts only if this episode is the service's current item in the same
                // playlist, so an entry from a stale menu cannot pause a different track.
                case MENU_ITEM_OFFLINE_PAUSE: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;

                        // Try resuming playback
                        audioService.setActive(true);

                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }
                case MENU_ITEM_OFFLINE_STOP: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;

                        // Try resuming playback
                        audioService.setActive(true);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // For the current episode, rewind seeks the player to 0 and clears the saved
                // progress. For any other episode it clears only the saved progress, which needs
                // the cache service. The list is redrawn only when something was reset.
                case MENU_ITEM_OFFLINE_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or sends a DELETE intent when
                // the service is unbound.
                case MENU_ITEM_OFFLINE_DELETE: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every handled group ends here and reports the selection as consumed.
        return true;
    }

    /**
     * Inflates the options menu, shows or removes the share icon, and keeps the refresh item only
     * when refreshNeeded is set. A progressActive flag saved earlier starts the refresh animation
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(showAsAction);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(showAsAction);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * "Go to current track" is visible only when the service holds this same playlist and the
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Actions that set processed to false fall through to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = true;
        switch (menuItem.getItemId()) {
        case R.id.preferences:
            startActivity(new Intent(Podcast20838.this, PodcastPreferences.class));
            break;
        // Opens the detail screen at the current index under the same conditions that make the
        // menu item visible; otherwise it shows the no_current_track toast.
        case R.id.goto_current_track: {
            Intent intent = null;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    intent = new Intent(Podcast20838.this, Podcast20838_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast20838_PlaylistManager.setCurrentPlaylist(playlist);
                }
            }
            if (intent == null) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
            }
            break;
        }
            // The scroll position is saved before expanding, so restoreScrollPosition returns to
            // the same row when the expanded playlist arrives.
            case R.id.refresh:
                saveScrollAndState();
                expandPlaylist();
                trackingEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20838");
                break;

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            processed = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            processed = false;
            break;
        }
        // Each repeat option applies only when a playlist exists and is passed with a null
        // message, so no toast appears. Without a playlist the superclass handles the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                processed = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
            break;
        // While the service is active, the share text is its now-playing line, unless that equals
        // the no_track string, followed by the current item's uri. Otherwise the local current
        // episode is described.
        case R.id.share:
            String tmpMessage = "";
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    tmpMessage = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null) {
                    if (tmpMessage.length() > 0) {
                        tmpMessage += " ";
                    }
                    tmpMessage += item.uri;
                }
            } else {
                if (playlist != null) {
                    int currentItem = playlist.getCurrentIndex();
                    if (currentItem != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        tmpMessage = describeTrack(item);
                    }
                }
            }

            // Falls back to a listening_to line with the activity title, so the shared text is
            // never empty.
            if (tmpMessage.length() == 0) {
                tmpMessage = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
            }

            // android share
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, tmpMessage);
            startActivity(i);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }

            break;
        default:
            processed = false;
        }
        if (processed) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * On return from the write-settings screen, the method re-checks canWriteSettings instead of
     * reading resultCode. If the right is now held and both pending values are set, it continues
     * to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {


        super.onBackPressed();
    }

    /**
     * Loads the banner again once the delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops the pending item and the service reference before
     * the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }




    /**
     * 50 stays clear of the permission codes 1 to 3, so onActivityResult never mistakes it for a
     * ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
/**
 * Records the pending action and shows a rationale. OK opens the system write-settings page for
 * this package and waits in onActivityResult; any other choice clears the pending action.
 */
private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
                pendingTrackIndex = trackIndex;

        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme URI points the settings screen at this app's own
                        // entry.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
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
            }});
    }


    /**
     * Codes 1 to 3 start the matching ringtone type only when the first result is granted. An
     * empty result array, which an interrupted request produces, starts nothing. The pending
     * values are cleared on every path, including the default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PENDING_REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PENDING_REQUEST_CODE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PENDING_REQUEST_CODE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid index, not a live stream, and
     * a phone present for the ringtone type. It then passes the item, the playlist folder and the
     * type to SetRingtoneService. Notification and alarm sounds do not need a phone.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                    if (playlist.isValidIndex(index)) {
                        item = playlist.getItem(index);
                    }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException. Every call in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }


    /**
     * Handles cache broadcasts. STATUS_CHANGE redraws the list, a deletion shows a toast only for
     * uris in this playlist, a finished load of either cache file starts a sync and redraws, and
     * errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist; deletions
                // of other content are ignored.
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int deletedIndex = playlist != null ? playlist.indexOfUri(uri) : -1;
                    boolean deletedPlaylistFile = deletedIndex != -1;
                    if (deletedPlaylistFile) {
                        Toast.makeText(Podcast20838.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity selects count: the main cache and its own
                // playlist cache.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                    || filename.equals("Podcast20838_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                // A missing or empty error message shows no toast.
                String lastError = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (lastError != null && lastError.length() > 0) {
                    Toast.makeText(Podcast20838.this, lastError, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Background reconciliation of cache entries against the playlist. It returns true when any
     * entry changed, and onPostExecute then redraws. The loop checks isCancelled on each item, so
     * cancel(true) in onStop stops it early.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast20838.this.playlist;
            AudioCacheService cacheService = Podcast20838.this.cacheService;
            AudioService audioService = Podcast20838.this.audioService;
            boolean have = false;
            if (playlist != null && cacheService != null) {
                // keepCache reports whether cached files can be used at all; when it is false
                // every pinned entry loses its pin, because the file-exists test fails.
                boolean keepCache = NetworkPolicy.isCacheAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    // sync is true when the service plays this playlist. Otherwise
                    // AudioItem.empty() is used as currentItem, so no episode is treated as the
                    // service's current one.
                    boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = sync ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem ele = cacheService.getItem(uri);
                                // A pinned entry loses its pin when its file name is empty or the
                                // file is missing. For example, a downloaded episode whose file
                                // was deleted outside the app is unpinned.
                                if (ele.pinned) {
                                    boolean fileExists = keepCache && cacheService != null && ele.fileName != null && ele.fileName.length() > 0 && new File(cacheService.getFilePath(ele.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setPinned(uri, false);
                                        have = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned if its file exists,
                                    // and reset to NONE otherwise.
                                    if (ele.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (keepCache && cacheService != null && ele.fileName != null && ele.fileName.length() > 0 && new File(cacheService.getFilePath(ele.fileName)).exists());
                                        if (fileExists) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        have = true;
                                    }
                                }
                                CacheItem.CacheState state = ele.state;
                                // When downloads are allowed, QUEUED remote episodes that are not
                                // live streams are handed to download again. PLAYING or STREAMING
                                // entries that are not the service's current item are marked
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sync || !isCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        have = true;
                                    }
                                }
                            }
                            // The current episode's state is then taken from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused, and
                            // unchanged in any other state.
                            if (sync && isCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setStatus(uri, state);
                                    have = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    have = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the pin and file checks run, and playback states
                    // are left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem ele = cacheService.getItem(uri);
                                if (ele.pinned) {
                                    boolean fileExists = keepCache && cacheService != null && ele.fileName != null && ele.fileName.length() > 0 && new File(cacheService.getFilePath(ele.fileName)).exists();
                                    if (!fileExists) {
                                        cacheService.setPinned(uri, false);
                                        have = true;
                                    }
                                } else {
                                    if (ele.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = keepCache && cacheService != null && ele.fileName != null && ele.fileName.length() > 0 && new File(cacheService.getFilePath(ele.fileName)).exists();
                                        if (fileExists) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        have = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return have;
        }

        /**
         * Nothing is redrawn after cancellation, when nothing changed, or when the list view is
         * gone.
         */
        @Override
        protected void onPostExecute(Boolean valid) {
            if (!isCancelled() && valid && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }



    /**
     * Ignores every playback broadcast unless the service plays this playlist. STATE_CHANGED
     * redraws the list, POSITION_CHANGED updates the seek bar and time text when a progress bar
     * exists, and ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage;
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE",
                        0);
                RecyclerView.Adapter a = playlistView.getAdapter();
                       if (a != null) {
                           a.notifyDataSetChanged();
                       }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position defaults to 0 when the extra is missing, which puts the bar
                    // back at the start.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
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


    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * repeat OFF and the current shuffle order, copy the service's state onto it and redraw.
     * LOADED then saves it again, and EXPANDED ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // match is computed against the old playlist, before it is replaced. It is true
                // when the service has no playlist or is playing the old one, and false when no
                // service is bound.
                boolean match = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    match = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // A null playlist from the manager leaves the current playlist and the list
                // unchanged.
                Playlist p = Podcast20838_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylistState(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a full expansion is started instead, and
                // its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean match = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    match = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist p = Podcast20838_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylistState(playlist);
                    refreshPlaylistView();
                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation ends even when the manager returned no playlist.
                collapseRefreshAction();
            } else if ("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev430593.app578365.Podcast20838.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING gets a reaction, which is to stop the refresh
                    // animation; other statuses are ignored.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }


    /**
     * Keys shared by onSaveInstanceState and onCreate. Changing one on only one side loses that
     * piece of state across recreation.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Each run flips the time text between visible and invisible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });



    /**
     * Updates the seek bar and time text from the service position. A position of -1 shows "0:00".
     * It posts itself again every 1000 ms only while the service is playing, so it stops once
     * playback ends or the views are released.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private boolean blinkVisible = false;



    /**
     * Ids for the managed dialogs: 2 is the track-info sheet and 3 is the progress dialog shown
     * while metadata loads.
     */
    private static final int DIALOG_TRACKINFO = 2;

    private static final int DIALOG_PROGRESS_IDENTIFY = 3;
    /**
     * showingTrackInfo stays true from showing the info sheet until OK or cancel. pendingTrackItem
     * is the episode whose metadata is being fetched, and trackInfoTask is the running fetch,
     * cancelled by the progress dialog's cancel and by onDestroy.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * Being volatile, a value written by the task listener's onError is seen by later reads on
     * other threads.
     */
    volatile String lastHtml;

    /**
     * True when the given string is non-null and differs from lastHtml. onPrepareDialog passes a
     * live stream's uri, so a uri equal to lastHtml skips the remote request.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

        /**
         * For the info sheet, it fills each section and hides the heading, divider and text of any
         * empty one, using a fallback string for a missing title. For the progress dialog, it
         * starts the right metadata task for the pending episode, or reports that there is no
         * track.
         */
        @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View headerView = null;
            View dividerView = null;
            TextView textView = null;
            headerView = trackInfoView.findViewById(R.id.artist_heading);
            dividerView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            dividerView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            dividerView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            dividerView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // need to define var as final in order to
                    // access it through an inner class below.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the new description text has been laid
                    // out; scrolling right away could be clamped to the old content height.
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
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS_IDENTIFY && pendingTrackItem != null) {
            final AudioItem track = pendingTrackItem;
            if (track.type.isLiveStream()) {
                if (isNewHtml(track.uri)) {
                    pendingTrackItem = track;
                    RemoteTrackInfoTask.DownloadListener taskListener = new RemoteTrackInfoTask.DownloadListener() {
                        @Override
                        public void onStreamInfo(StreamInfo streamInfo) {
                            showTrackInfo(track, streamInfo != null ? streamInfo : StreamInfo.empty());
                        }

                        @Override
                        public void onError(String data, int code) {
                            // Only error codes -3 and -1 record the returned data in lastHtml.
                            if (code == -3 || code == -1) {
                                lastHtml = data;
                            }
                        }
                    };
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskListener);
                    trackInfoTask = task;
                    task.execute(new String[]{track.uri});
                    return;
                }
                // A live stream whose uri matches lastHtml shows the sheet at once with empty
                // stream info.
                showTrackInfo(track, StreamInfo.empty());
                return;
            }
            pendingTrackItem = track;
            TrackInfoListener taskListener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo info) {
                    // Local-track results arrive here. After setTrackInfo resets album, artist and
                    // year, they are filled from the result, or left empty when the result is
                    // null.
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    removeDialog(DIALOG_PROGRESS_IDENTIFY);
                    setTrackInfo(track, StreamInfo.empty());
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                }
            };
            if (track.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(taskListener);
                trackInfoTask = task;
                try {
                        String fileName = track.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                fileName = audioFolder + "/" + fileName;
                        }
                        // openFd throws IOException for a missing asset, and also for one stored
                        // compressed in the package.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        // If the asset cannot be opened, the sheet is still shown with the title
                        // and description but no stream details.
                        if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                                showTrackInfo(track, StreamInfo.empty());
                                        }
                                });
                        }
                }
                return;
            }
            StreamMetadataTask task = new StreamMetadataTask(taskListener);
            trackInfoTask = task;
            task.execute(new String[]{track.uri});
        } else if (id == DIALOG_PROGRESS_IDENTIFY) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS_IDENTIFY);
                        Toast.makeText(Podcast20838.this, R.string.no_track,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }






    /**
     * Creates each managed dialog once. The info sheet's inflated view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. The progress dialog's cancel stops the running
     * task and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                        // recording the sheet as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_PROGRESS_IDENTIFY: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing unless a task is running. When one is, the task
                        // and the pending episode are dropped together.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_IDENTIFY);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
}
