/*
 * Shows a playlist of audio episodes in a RecyclerView and drives playback, downloads, ringtone
 * setting and track info for it. onCreate builds the playlist from resource arrays, or asks the
 * playlist manager service to load or expand it; PlaylistManagerReceiver then swaps in the result
 * and pushes it to the adapter and, when the service holds the same or no playlist, to the bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers, and onStop undoes all of it, so service calls must allow for a null service
 * field. CacheSyncTask reconciles each row's cache state with files on disk and the player, and
 * the context menu's group id chooses the action while its item id carries the list position.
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

public class Podcast19611 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Static, so every instance of this activity shares it. onCreateEpisodeMenu offers the two
     * download entries for an uncached remote item only while it is true.
     */
    private static boolean allowDownloads;
    /**
     * Static helper used by isParentReachable, which passes the key "material".
     */
    private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in the cache connection's onServiceConnected and cleared on disconnect or in onStop;
     * cacheBindRequested is set in onStart before bindService, so onStop unbinds when either flag
     * is set, including a bind still in progress.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's description. onSaveInstanceState reads it from the
     * live ScrollView, onPrepareDialog reapplies it after layout, and it is reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. They are filled by applyStreamInfo or by
     * the metadata listener in onPrepareDialog and carried across recreation in the saved bundle;
     * a null or empty value hides that whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched for dialog 3. It is saved under "GettingTrackInfo",
     * and onCreate treats its presence as a track info view being restored, which changes the
     * playlist load age to 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup. onCreateDialog's cancel listener and onDestroy cancel it, and the
     * result paths set it back to null before updating the UI.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose info lookup failed with code -1 or -3. isNewBadHtml compares
     * against it, so asking again for that URI skips the network and shows the dialog with empty
     * stream info at once. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the resource arrays need expanding. It decides
     * whether onCreate loads from the saved file, whether onRestart reloads, and whether onStop
     * saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as both the service and the playlist exist.
     * onCreate sets it false; the service connection and refreshAdapter clear it after acting on
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item exists. showRefreshProgress sets
     * it when refreshMenuItem is null, onCreateOptionsMenu replays it, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. When false, onCreateOptionsMenu removes the
     * item and refreshMenuItem stays null, so the spinner helpers do nothing.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen. Its buttons clear it; onSaveInstanceState saves it
     * together with the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private LoadTask cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * -1 means not looked up yet; onCreate fills it from ActivityHelper.getActivityIndex, and the
     * share fallbacks pass it to ActivityHelper.getActivityTitle.
     */
    int themeIndex = -1;
    /**
     * Ringtone request waiting on a permission: type 1 ringtone, 2 notification, 3 alarm, and the
     * list position of the track. -1 in both means nothing is pending. The type is also used as
     * the runtime permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created once and then reused by setRepeatMode, so quick taps change the text of the same
     * toast.
     */
    private Toast repeatToast = null;
    private int titleColor = -536870913;
    private int backgroundColor = -536870913;
    /**
     * serviceBound is set only by the audio connection callback; serviceBindRequested is set just
     * before bindService. onStart skips binding while either is set, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread the activity was built on. Metadata
     * results are posted here before they touch dialogs or the trackInfo fields.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 means it could not be read.
     */
    private int initialRotation = -1;
    /**
     * Track to start automatically, read from the "AutoPlayTrack" extra only on a fresh start; -1
     * means none. It is consumed once, by the service connection or by refreshAdapter, whichever
     * runs first with both playlist and service present.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection for AudioService. On connect it reconciles the activity's playlist with what the
     * service already holds, starts a cache sync, and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder keeps the service through reference. The cast assumes AudioService
            // always returns a WeakBinder.
            Podcast19611.this.audioService = (AudioService) ((WeakBinder) binder).reference.get();
            Podcast19611.this.serviceBound = true;
            hasPlaybackControls();
            // With no playlist yet only the bound flag changes here; the playlist reaches the
            // service later through PlaylistManagerReceiver or refreshAdapter.
            if (Podcast19611.this.playlist != null && Podcast19611.this.audioService != null) {
                Playlist servicePlaylist = Podcast19611.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist and it is the same one, the
                // activity adopts the service's instance so the current index and state match what
                // is playing. A different playlist in the service is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast19611.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast19611.this.playlist = servicePlaylist;
                        Podcast19611.this.audioService.playerType = 2;
                        Podcast19611.this.audioService.setActive(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast19611.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it takes this activity's
                    // playlist directly.
                    Podcast19611.this.audioService.setPlaylist(Podcast19611.this.playlist);
                    Podcast19611.this.audioService.playerType = 2;
                    Podcast19611.this.audioService.setActive(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // Run now that the service is known, so rows of the playing item can be marked
                // PLAYING, STREAMING or PAUSED.
                Podcast19611.this.startCacheSync();
                // An explicit index wins over the pending flag. Both are cleared after use, so a
                // later reconnect does not start playback again. playTrack needs the adapter to
                // already hold the item at that index.
                if (Podcast19611.this.autoPlayTrackIndex >= 0) {
                    Podcast19611.this.playTrack(Podcast19611.this.autoPlayTrackIndex);
                    Podcast19611.this.autoPlayTrackIndex = -1;
                    Podcast19611.this.autoPlayPending = false;
                } else if (Podcast19611.this.autoPlayPending) {
                    Podcast19611.this.playTrack(0);
                    Podcast19611.this.autoPlayPending = false;
                }
            }
            // Redraws the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            Podcast19611.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService field keeps its reference until onDestroy
            // clears it.
            Podcast19611.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it selects the cache files, activates the audio
     * service if it is playing this playlist, hands the cache service to the adapter, and starts a
     * cache sync.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast19611.this.audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
            Podcast19611.this.cacheBound = true;
            // The same switchFile and preloadFile pair runs in onStart when the service is already
            // bound; when either file finishes loading, AudioCacheServiceReceiver sees a LOADED
            // broadcast and syncs again.
            Podcast19611.this.audioCacheService.switchFile("audio_cache.dat");
            Podcast19611.this.audioCacheService.preloadFile("Podcast19611_cache.dat");
            isAudioCacheEnabled();
            // The audio service is activated only when it is playing this activity's playlist.
            if (Podcast19611.this.audioService != null && Podcast19611.this.playlist != null
                    && Podcast19611.this.playlist.isSamePlaylist(Podcast19611.this.audioService.getPlaylist())) {
                Podcast19611.this.audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast19611.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(Podcast19611.this.audioCacheService);
            }
            Podcast19611.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast19611.this.cacheBound = false;
            // cacheSource is cleared and the adapter's cache service is set to null, so rows stop
            // reading cache state from a service that has gone away. The cast picks the
            // setCacheService overload that takes a LoadTask.
            Podcast19611.this.cacheSource = null;
            isAudioCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast19611.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((LoadTask) null);
            }
        }
    };
    // Toggles the current time label to make it blink.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing while the label is missing. The visibility alternates between 0 and 4,
            // the values of View.VISIBLE and View.INVISIBLE, and blinkVisible flips after each
            // toggle.
            if (Podcast19611.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Podcast19611.this.blinkVisible) {
                    view = Podcast19611.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Podcast19611.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Podcast19611.this.blinkVisible = !Podcast19611.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service, then reschedules itself on the seek
     * bar every 1000 ms, but only while the service reports playing, so pausing ends the loop and
     * playback needs a new post to restart it. A position of -1 is shown as "0:00". With no seek
     * bar the loop stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast19611.this.audioService != null) {
                if (Podcast19611.this.seekBar != null) {
                    int position = Podcast19611.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast19611.this.seekBar.setProgress(position);
                        Podcast19611.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Podcast19611.this.seekBar.setProgress(position);
                        Podcast19611.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast19611.this.audioService.isPlaying()) {
                        Podcast19611.this.seekBar.postDelayed(Podcast19611.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlaybackControls();
            }
        }
    };

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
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
     * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist
     * with default repeat and shuffle modes, NOT_LOADED falls back to expanding from resources,
     * and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before the field is
                // replaced. Checked afterwards, isSamePlaylist would compare against the loaded playlist
                // instead of the one the service held.
                boolean updateService = Podcast19611.this.audioService != null && (Podcast19611.this.audioService.getPlaylist() == null || Podcast19611.this.audioService.getPlaylist().isSamePlaylist(Podcast19611.this.playlist));
                // The modes are taken before the playlist field is replaced; repeat always comes
                // back as OFF and shuffle as getShuffleMode's value, whatever the loaded file
                // held.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast19611.this.getShuffleMode();
                // Reads the manager's static current playlist; a null result leaves the screen
                // unchanged.
                Playlist loaded = Podcast19611_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Podcast19611.this.playlist = loaded;
                    Podcast19611.this.playlist.repeatMode = repeatMode;
                    Podcast19611.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshAdapter, so the new playlist already
                    // carries the service's current index and playback state when the adapter
                    // draws it.
                    Podcast19611.this.syncServicePlaylist(Podcast19611.this.playlist);
                    Podcast19611.this.refreshAdapter();
                    // The loaded playlist, now with the reset modes, is written back through the
                    // manager.
                    Podcast19611.this.savePlaylist();
                    if (updateService) {
                        Podcast19611.this.audioService.setPlaylist(Podcast19611.this.playlist);
                        Podcast19611.this.audioService.playerType = 2;
                    }
                    showsPlaylistInfo();
                    hasPlaybackControls();
                    isAudioCacheEnabled();
                    Podcast19611.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays and the refresh spinner starts.
                Podcast19611.this.expandPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as LOADED, except nothing is saved here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean updateService = Podcast19611.this.audioService != null && (Podcast19611.this.audioService.getPlaylist() == null || Podcast19611.this.audioService.getPlaylist().isSamePlaylist(Podcast19611.this.playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast19611.this.getShuffleMode();
                Playlist expanded = Podcast19611_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Podcast19611.this.playlist = expanded;
                    Podcast19611.this.playlist.repeatMode = repeatMode;
                    Podcast19611.this.playlist.shuffleMode = shuffleMode;
                    Podcast19611.this.syncServicePlaylist(Podcast19611.this.playlist);
                    Podcast19611.this.refreshAdapter();
                    if (updateService) {
                        Podcast19611.this.audioService.setPlaylist(Podcast19611.this.playlist);
                        Podcast19611.this.audioService.playerType = 2;
                    }
                    isAudioCacheEnabled();
                    Podcast19611.this.supportInvalidateOptionsMenu();
                }
                // The refresh spinner is stopped even when getCurrentPlaylist returns null, so a
                // failed expand never leaves it spinning.
                Podcast19611.this.stopRefreshProgress();
            } else if ("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only ERROR_EXPANDING gets handled; other statuses are ignored. valueOf throws
                // IllegalArgumentException for a name PlaylistStatus lacks, and that would escape
                // onReceive.
                if ("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Podcast19611.this.stopRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache service: redraws on status changes and on loaded cache
     * files, toasts deletions of items in this playlist, and shows non-empty error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change may touch any row, so the whole list is redrawn.
                RecyclerView.Adapter adapter = Podcast19611.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast19611.this.playlist != null) {
                    Podcast19611.this.playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this playlist; deletions
                // for other screens stay silent.
                if (fromUri != null && fromUri.length() > 0 && Podcast19611.this.playlist != null && Podcast19611.this.playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast19611.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Reacts only to the two files this activity asked the cache service to load;
                // others are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19611_cache.dat"))) {
                    Podcast19611.this.startCacheSync();
                    RecyclerView.Adapter adapter = Podcast19611.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else {
                if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast19611.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so events
     * from another screen's playback never move this screen's seek bar or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast19611.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast19611.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast19611.this.seekBar != null) {
                        // A missing extra reads as position 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                        Podcast19611.this.seekBar.setProgress(seekPosition);
                        Podcast19611.this.setCurrentTimeText(formatTime(seekPosition));
                        return;
                    }
                    hasPlaybackControls();
                } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    hasNowPlayingText();
                } else {
                    if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                        // Track changes need no handling here and return at once.
                        return;
                    }
                    if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            // Errors appear in the track title view through setStatusText, which
                            // also stores them for onSaveInstanceState.
                            Podcast19611.this.setStatusText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Returns a Boolean telling whether any cache state changed. With an audio service it also
         * tracks the playing item; without one only pinned and downloaded entries are checked
         * against the disk. Items not known to the cache service are skipped, apart from the
         * current playing item's status.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            AudioService audioService = Podcast19611.this.audioService;
            Playlist currentPlaylist = Podcast19611.this.playlist;
            AudioCacheService cacheService = Podcast19611.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both policy checks are read once per run, so a policy change during the loop
                // takes effect on the next sync.
                boolean cacheAvailable = NetworkPolicy.isCacheAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is what each item
                    // is compared against, and isCurrentPlaylist keeps the status branch below
                    // from firing.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // Checking isCancelled on every step lets onStop's cancel end the scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned entry is unpinned when the cache is unavailable or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && Podcast19611.this.cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && Podcast19611.this.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With downloads allowed, a QUEUED entry starts downloading, but
                                // only for a remote item that is not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other player state its status is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the pin and file check runs. Entries that already
                    // match the disk continue without setting changed.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && Podcast19611.this.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && Podcast19611.this.cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast19611.this.playlist != null) {
                AudioCacheService service = Podcast19611.this.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only for an uncancelled run that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast19611.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast19611.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Wraps the play intent as a service PendingIntent with flags 0. Callers pass a fresh request
     * code so separate tracks do not share one PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with track index and player type 2. The playlist id is
     * added only for a non-null playlist and the title only when non-empty. A PendingIntent that
     * starts the playlist manager loading the playlist file is embedded, with its own request code
     * from RequestCodes.next().
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast19611_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        }
        Intent loadIntent = Podcast19611_PlaylistManager.buildLoadIntent(context, "Podcast19611_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text. A title with details becomes "title (artist, album, date) uri"; each
     * detail appears only when non-empty and the first one gets no comma. For example, title "Ep
     * 5", no artist, album "S1" and a date give "Ep 5 (S1, <date>) <uri>". With no title the text
     * is the URI alone, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String pubDate = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    Date date;
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a single space always separates it from the URI.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers the request, then checks external storage write permission. If not granted it
     * either explains first in a dialog or asks at once, with the type as request code, and
     * onRequestPermissionsResult finishes the job. If granted it sets the sound now and clears the
     * pending request.
     */
    private void setRingtoneWithPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the system permission request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast19611.this.pendingPermissionType = -1;
                                Podcast19611.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast19611.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast19611.this.pendingPermissionType);
                                return;
                            default:
                                Podcast19611.this.pendingPermissionType = -1;
                                Podcast19611.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast19611.this.pendingPermissionType = -1;
                        Podcast19611.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // Using the type as request code is what lets onRequestPermissionsResult map the
            // answer back to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other type
        // sets nothing but still clears the pending request.
        switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is passed through in
     * the MAX_AGE_MILLISECS extra; onCreate passes 0 while track info is being restored.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.action.LOAD", null, this, Podcast19611_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19611_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the stream info listener. The task and pending item are cleared first, so a
     * state save from then on no longer records a lookup in flight. The dialog work is posted to
     * mainHandler: the progress dialog is removed, the fields filled, the scroll reset, and dialog
     * 2 shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast19611.this.removeDialog(3);
                    Podcast19611.this.applyStreamInfo(audioItem, streamInfo);
                    Podcast19611.this.trackInfoScrollY = 0;
                    Podcast19611.this.showingTrackInfo = true;
                    Podcast19611.this.showDialog(2);
                    Podcast19611.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, stores its name under "REPEAT_MODE"
     * with a synchronous commit, and shows a toast only for a non-empty message. The options menu
     * passes null, so choosing a mode there shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.repeatToast == null) {
                this.repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.repeatToast != null) {
                this.repeatToast.setText(message);
                this.repeatToast.show();
            }
        }
    }

    /**
     * With real stream info the title gets two line separators and the song title appended when
     * there is one, and the stream block lists five lines: online or offline (status 0 means
     * offline), current and unique listeners, peak, max and bitrate. Artist, album and year are
     * always cleared, so those sections stay hidden for streams.
     */
    private void applyStreamInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private static boolean hasPlaybackControls() {
        return false;
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise checks that the
     * file at the service's path exists.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService service = this.audioCacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * True for a URI that has not failed before. A null URI gives false, so onPrepareDialog skips
     * the lookup for it and shows empty stream info.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTime(int millis) {
        return FormatUtils.formatDurationMillis(millis);
    }

    /**
     * Opens the system write settings screen for this package with request code 50 after the
     * explanation dialog. onActivityResult then checks again and resumes the ringtone request from
     * the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast19611.this.pendingPermissionType = -1;
                        Podcast19611.this.pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        Podcast19611.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast19611.this.pendingPermissionType = -1;
                        Podcast19611.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast19611.this.pendingPermissionType = -1;
                Podcast19611.this.pendingPermissionTrack = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the equality checks that follow.
                Playlist.ensureInitialized();
                // When the service's playlist equals the activity's current one, no index repair
                // is needed. Otherwise only the same playlist gets its index repaired; for a
                // different one the method returns and the service keeps what it plays.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at its current item in the new list,
                    // the item is searched for, first as an object and then by URI. For example,
                    // with the service at index 4 playing X and a new episode inserted at the top,
                    // getItem(4) is not X, indexOf finds 5, and the new list's cursor moves to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When no valid index was found, the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the context menu and rows show the
                // right play, pause or stop options for the new instance.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    private void setStatusText(String text) {
        // The text is kept in statusText so onSaveInstanceState can restore it; the view lookup is
        // cached, and playTrack and onStop clear that cache.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private static boolean hasNowPlayingText() {
        return false;
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter rather than the playlist.
     * Only with both an item and a service does it hand the playlist to the service and start the
     * play action, adding SEEK_TO when the cache service has a saved position of 0 or more. It
     * binds if no bind is in place.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int resumePosition = this.audioCacheService.getProgress(audioItem.uri);
                if (resumePosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", resumePosition);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream. A
     * ringtone also needs a phone radio; notification and alarm sounds don't.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (this.playlist != null) {
                audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist's folder and the ringtone type go to
                        // SetRingtoneService, whose result comes back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isAudioCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
     * setRingtone's callers only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static boolean showsPlaylistInfo() {
        return false;
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The playlist manager builds from the pending playlist set here together with the resource
     * array ids in the intent. setCurrentPlaylist must come before startService.
     */
    private void expandPlaylist() {
        // The intent targets the application context rather than the activity.
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19611_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast19611/podcast_playlist_21";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19611_Episode";
        Podcast19611_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19611_track_files);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19611_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19611_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19611_track_types);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19611_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it, or until onStop.
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter, passing this activity for three listener arguments;
     * later calls only swap the playlist and, when bound, the cache service. The saved list
     * position is then restored, and any pending auto-play runs only when the service is stopped,
     * or paused on another playlist. With AutoPlayTrack 2 and a stopped service, track 2 plays;
     * while anything is playing, the request is dropped.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast19611));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCacheService(this.audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // Nothing pending: return without touching autoPlayPending.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared even when playback did not start, so the request is not retried later.
            this.autoPlayPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL on every call, because the local starts non-null and the first check
     * returns it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Reads the "listIndex" position written by saveListState, defaulting to 0, and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, and, with a
     * playlist, its state name and current index. commit writes synchronously.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service holds the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 this always returns true; from API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Each call starts a new task and stores it in cacheSyncTask, which onStop cancels.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise only records the
     * request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Also clears the pending flag, so a recreated menu does not start the spinner again.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The manager saves the pending playlist, so setCurrentPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.action.SAVE", null, this, Podcast19611_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19611_playlist.json");
        Podcast19611_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast19611_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist is published through setCurrentPlaylist before the episode screen is
        // launched with TRACK_INDEX; the launch goes through an interstitial ad helper. CLEAR_TOP
        // drops any activities above an existing episode screen in the task.
        Podcast19611_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
        // Group ids choose the action and item ids carry the position: 4 share, 11 download and
        // play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
        // 19 delete. Apart from share, entries appear only while the cache service is bound.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // Remote items not cached get download and stream options based on live service
                // state; all others get play controls based on the playlist's stored state.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !this.audioCacheService.isCached(audioItem.uri)) {
                    if (allowDownloads) {
                        String uri = audioItem.uri;
                        CacheItem.CacheState state;
                        boolean canDownload;
                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING.
                        if (this.audioCacheService != null && (state = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            // Download and play is hidden while the item is streaming; plain
                            // download stays.
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String uri = audioItem.uri;
                    CacheItem.CacheState state;
                    boolean canStream;
                    // Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING.
                    if (this.audioCacheService != null && (state = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only when the service plays this playlist and the
                    // row is its current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                        isCurrent = false;
                    }
                    // Pause only while playing; stop while playing or paused, with rewind when the
                    // player position is past 0. A row that is not current offers rewind when the
                    // cache holds saved progress above 0.
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                        isCurrent = false;
                    }
                    // playlist.state is the service's playback state copied in by
                    // syncServicePlaylist.
                    AudioService.PlaybackState playerState = this.playlist.state;
                    // Play is offered unless this row is current and Playing.
                    if (!isCurrent || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause appears while Playing or Preparing, and stop in any state except
                        // Stopped.
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items with a cached copy.
                    if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19611_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write settings screen. If permission now exists and a request is pending,
        // setRingtoneWithPermission runs again and may still ask for storage permission; if not,
        // the request is dropped. super always runs.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The service takes this playlist before the play intent, and the track index is
                // the playlist's current one, or 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19611");
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whichever playlist it is playing.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only this playlist's cursor moves and the list is redrawn, and no
                // playback starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the playlist's mode, so each tap moves to the next one.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list position set by onCreateEpisodeMenu; -1 goes straight to super.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog starts the lookup
        // from pendingTrackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 need their capability flag. Write settings permission is checked first
            // and storage permission second, so on API 23 or later a single tap can pass through
            // the settings screen, onActivityResult, a storage prompt and
            // onRequestPermissionsResult before setRingtone runs.
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                // Shares the item's text built by buildNowPlayingText, or the activity title when
                // that text is empty.
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, this.themeIndex)) : nowPlayingText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                return true;
            case 11:
                // Live streams and non-remote items are ignored. Each tap builds a play
                // PendingIntent with a new request code; it goes to the bound cache service
                // directly, or with a DOWNLOAD intent and AUTOPLAY extras when the service is not
                // bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast19611");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                // Download without autoplay, direct when bound and through a DOWNLOAD intent when
                // not.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; otherwise the tap does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            // Stream and play share one path: playTrack, then the analytics event.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast19611");
                return true;
            case 16:
                // Acts only when this row is the current item of the playlist the service plays;
                // the service is marked active before the intent is sent.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                // For the current row the player seeks to 0 and the saved progress is reset; for
                // any other row only the saved progress is reset, which needs the cache service.
                // The list is redrawn only when one of the two ran.
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes through the bound service or a DELETE intent; the cache's DELETED
                // broadcast then produces the toast.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The order matters: views first, then saved fields, then the auto-play extra, and then
        // the playlist, which either arrives later by broadcast or is built here and handed to
        // refreshAdapter.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast19611_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = ActivityHelper.getActivityIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // A shown dialog or a lookup in flight both count as restoring track info.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation never starts playback
        // again.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made and the
        // running one's broadcast delivers the playlist.
        if (!Podcast19611_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19611_track_types, R.array.Podcast19611_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms (one day) normally and 0 while track info is being
                // restored.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast19611/podcast_playlist_21";
                // Non-expandable lists are built right away from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast19611_track_files, R.array.Podcast19611_track_titles, R.array.Podcast19611_track_descriptions, R.array.Podcast19611_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19611_Episode";
                this.playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed here; on recreation the bundle
            // already restored it.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19611_track_types, R.array.Podcast19611_track_files);
            }
            if (Podcast19611_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; its OK button and cancelling both clear showingTrackInfo.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast19611.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast19611.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) creates it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast19611.this.trackInfoTask != null) {
                            Podcast19611.this.trackInfoTask.cancel(true);
                            Podcast19611.this.trackInfoTask = null;
                            Podcast19611.this.pendingTrackInfoItem = null;
                            Podcast19611.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays as an always-shown action only when shareMenuVisible; the refresh item is
        // kept only when needRefreshAction, and any spinner requested earlier starts now. The
        // three-argument super call takes the inflater and menu.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops any lookup and drops the service reference; unbinding was already done in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Opens the current episode only when the service plays this playlist and it has a
            // current index; otherwise the toast appears.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast19611_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast19611_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can restore it
                // once the new playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19611");
                return true;
            case R.id.repeat_mode_all:
                // The menu passes a null message, so no toast appears. Without a playlist the
                // break passes the item to super.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share: {
                String text = "";
                // Uses the service's now-playing text unless it is empty or equals no_track,
                // appends the current item's URI, and falls back to the playlist's current item
                // and then to the activity title.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, this.themeIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause.
        saveListState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 fills each section and hides its heading, rule and text when the value is
        // empty. Dialog 3 chooses a lookup by item type: live streams use RemoteTrackInfoTask
        // unless the URI failed before, assets use AssetMetadataTask, and other items
        // StreamMetadataTask.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title.
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // With no description the method returns here, so the saved scroll offset is
                // applied only when a description is shown.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the ScrollView has laid out its new
                        // text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast19611.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        RemoteTrackInfoTask.DownloadListener remoteListener = new RemoteTrackInfoTask.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // A null result is replaced with StreamInfo.empty(), which
                                // applyStreamInfo treats as no stream info.
                                Podcast19611.this.showTrackInfo(audioItem, streamInfo != null ? streamInfo : StreamInfo.empty());
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 mark the URI as bad; other failures let the
                                // next request try the network again.
                                if (code == -1 || code == -3) {
                                    Podcast19611.this.lastBadHtml = url;
                                }
                                Podcast19611.this.showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo audioTrackInfo) {
                        // The fields are cleared when the result arrives; the dialog and field
                        // updates are posted to mainHandler.
                        Podcast19611.this.trackInfoTask = null;
                        Podcast19611.this.pendingTrackInfoItem = null;
                        if (Podcast19611.this.mainHandler != null) {
                            Podcast19611.this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast19611.this.removeDialog(3);
                                    // The fetched title wins when non-empty, otherwise the item's
                                    // own title; missing artist, album or year become empty
                                    // strings so their sections hide.
                                    if (audioTrackInfo != null && audioTrackInfo.title != null && audioTrackInfo.title.length() > 0) {
                                        Podcast19611.this.trackInfoTitle = audioTrackInfo.title;
                                    } else {
                                        Podcast19611.this.trackInfoTitle = audioItem.title;
                                    }
                                    Podcast19611.this.trackInfoArtist = audioTrackInfo != null && audioTrackInfo.artist != null ? audioTrackInfo.artist : "";
                                    Podcast19611.this.trackInfoAlbum = audioTrackInfo != null && audioTrackInfo.album != null ? audioTrackInfo.album : "";
                                    Podcast19611.this.trackInfoYear = audioTrackInfo != null && audioTrackInfo.year != null ? audioTrackInfo.year : "";
                                    Podcast19611.this.trackInfoShoutcast = "";
                                    Podcast19611.this.trackInfoDescription = audioItem.description;
                                    Podcast19611.this.trackInfoScrollY = 0;
                                    Podcast19611.this.showingTrackInfo = true;
                                    Podcast19611.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty folder is prefixed: folder "audio" and URI "ep1.mp3" open
                        // "audio/ep1.mp3". A null or empty folder opens the URI as is.
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast19611.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item the progress dialog is removed in a posted runnable, which runs
            // after onPrepareDialog returns.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast19611.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this playlist and it
        // has a current index.
        MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackItem != null) {
            Playlist currentPlaylist = this.playlist;
            boolean visible = false;
            if (currentPlaylist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoTrackItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type passed by setRingtoneWithPermission. Types 1–3 map to
        // ringtone types 1, 2 and 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer; a denial sets nothing.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // and SAVED reloads with a one-day max age.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast19611_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained through a configuration change; onPause resets
        // the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys here must match the ones onCreate reads. The scroll offset is taken from the
        // live view only while the dialog shows; otherwise the key is absent and onCreate reads 0.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode preference is reread on each start.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The request flag stops a second bind while one is still connecting.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. If it is already bound, only the file selection is repeated.
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.switchFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast19611_cache.dat");
        }
        // Each receiver is created and registered once per start, guarded by its null field, and
        // onStop unregisters and clears every one.
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19611.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist not yet saved is written before anything is released.
        if (this.playlistExpandable && !Podcast19611_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when bound or still binding, matching the two flags onStart checks.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The adapter drops the cache service before the save request and unbind, and the save
        // request runs while audioCacheService is still set, because the unbind block clears the
        // field.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheService((LoadTask) null);
        }
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.audioCacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so later lookups find views again, and the refresh spinner
        // is stopped.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color and leaves the stored color unchanged.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout whose recycler, time_current and track_title views the code
        // looks up.
        setContentView(R.layout.audio_main);
    }
}
