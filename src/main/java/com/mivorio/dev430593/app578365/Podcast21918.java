/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers; onStop saves state, unbinds the services and unregisters the
 * receivers. The playlist is either built in onCreate from parallel resource arrays or, when
 * expandable, requested from Podcast21918_PlaylistManager through LOAD and EXPAND intents, whose
 * answers come back as broadcasts that replace the playlist field and hand it to the audio
 * service. Per-episode context menu entries carry the episode index as item id and an action code
 * as group id, and onContextItemSelected acts on that pair. Setting a track as ringtone,
 * notification or alarm sound passes through a write-settings step and a storage permission step
 * before SetRingtoneService is started.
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

import com.mivorio.dev430593.app578365.AudioService.PlaybackState;
import com.mivorio.dev430593.app578365.CacheItem.CacheState;
import com.mivorio.dev430593.app578365.Playlist.ExpandMode;
import com.mivorio.dev430593.app578365.Playlist.PlaylistBuilder;
import com.mivorio.dev430593.app578365.Playlist.RepeatMode;
import com.mivorio.dev430593.app578365.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast template activity.
 */
public class Podcast21918 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.OnEpisodeMenuListener
{
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it
   * whether the "material" parent can be reached.
   */
  private static MivorioActivity.NavigationChecker parentChecker =
      new MivorioActivity.NavigationChecker();
  /**
   * Gates the "download" and "download and play" entries built in onCreateEpisodeMenu; it starts
   * false, so those entries stay out of the menu while it is false.
   */
  private static boolean downloadEnabled = false;

  /**
   * -1 marks the color as unset; onCreate then fills it from ActivityHelper.getActivityIndex, and
   * the share fallbacks pass it to ActivityHelper.getActivityTitle.
   */
  int themeColor = -1;  // unset
  /**
   * Set in onCreate from Playlist.isExpandable or restored from the saved bundle; it selects the
   * manager load path in onCreate, the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Consumed by onServiceConnected and refreshPlaylistView, which play track 0 when it is true and
   * then reset it; onCreate sets it to false.
   */
  private boolean startPlaybackOnConnect;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Held only while the refresh action stays in the menu; when it is null, startRefreshProgress
   * defers the progress by setting progressRunning instead.
   */
  private MenuItem refreshMenuItem;

  /** Whether the refresh progress should start once the menu item exists. */
  private boolean progressRunning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable and saved across recreation under "NeedRefreshAction".
   */
  private boolean refreshNeeded;

  /** The playlist. */
  private Playlist playlist;

  /** The request code of the pending storage permission request. */
  private int pendingRingtoneType = -1;

  /** The track index waiting for the storage permission. */
  private int pendingTrackIndex = -1;

  /** Request code for setting the track as a ringtone. */
  private static final int REQUEST_RINGTONE = 1;

  /** Request code for setting the track as a notification sound. */
  private static final int REQUEST_NOTIFICATION = 2;

  /** Request code for setting the track as an alarm sound. */
  private static final int REQUEST_ALARM = 3;

  /** Request code for the write settings screen. */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /** The intent action for the audio cache service. */
  private static final String ACTION_AUDIO_CACHE =
      "com.mivorio.dev430593.app578365.AudioCache.action.START";

  /** The player type for the app. */
  private PlayerType playerType = PlayerType.STREAM;

  /** Message to show the user. */
  private Toast toast = null;

  /** Shows the status text. */
  private TextView trackTitleView;

  /** Scroll position of the track info dialog. */
  int trackInfoScrollY;

  /** Title shown in the track info dialog. */
  String trackInfoTitle;

  /** Album shown in the track info dialog. */
  String trackInfoAlbum;

  /** Artist shown in the track info dialog. */
  String trackInfoArtist;

  /** Year shown in the track info dialog. */
  String trackInfoYear;

  /** Stream statistics shown in the track info dialog. */
  String trackInfoShoutcast;

  /** Description shown in the track info dialog. */
  String trackInfoDescription;

  /** The content view of the track info dialog. */
  private View trackInfoView;

  /** The current color for the toolbar. */
  private int toolbarColor;

  /** The seek bar. */
  private SeekBar seekBar;

  /** The value indicating the current track index that hasn't been set yet. */
  private int unsetTrackIndex = -536870913;

  /** The value indicating the current seek position that hasn't been set yet. */
  private int unsetSeekPosition = -536870913;

  /** The playback service. */
  private AudioService audioService;

  /** Whether the service is bound. */
  private boolean serviceBound = false;

  /** Whether the service is starting. */
  private boolean serviceStarting = false;

  /** The cache service. */
  private AudioCacheService audioCacheService;

  /** Whether the service is bound. */
  private boolean audioCacheBound;

  /** Whether the service is starting. */
  private boolean audioCacheStarted;

  /** The sync task for the cache. */
  private CacheSyncTask cacheSyncTask;

  /** Whether the user can set the track as a ringtone. */
  private boolean ringtoneAllowed = false;

  /** Whether the user can set the track as a notification sound. */
  private boolean notificationAllowed = false;

  /** Whether the user can set the track as an alarm sound. */
  private boolean alarmAllowed = false;

  /** Whether sharing is enabled. */
  private boolean shareEnabled = false;

  /** Whether sharing is available. */
  private boolean shareAvailable = false;

  /** Used to toggle the blink of the current time. */
  private boolean blinkVisible = false;

  /** Gets the list adapter task */
  private LoadTask adapterTask;

  /**
   * Created on the thread that builds the activity, so Runnables posted from task callbacks in the
   * track info flow run on the UI thread and may touch dialogs and fields.
   */
  private final Handler handler = new Handler();

  /** The guard for the current html. */
  volatile String lastBadHtml;

  /** The current track info task. */
  TrackInfoTask trackInfoTask;

  /** The name of the playlist file. */
  private static final String PLAYLIST_FILENAME = "Podcast21918_playlist.json";

  /** The name of the audio cache file. */
  private static final String AUDIO_CACHE_FILENAME = "Podcast21918_cache.dat";

  /** Shows the current time. */
  private TextView currentTimeView;

  /** whether the track info is showing. */
  boolean showingTrackInfo;

  /** Used when showing the track info. */
  AudioItem pendingTrackItem;

  /** The current rotation. */
  private int rotation = -1;

  /** The track to autoplay. */
  private int autoPlayTrack = -1;

  /** The status text. */
  private String statusText;

  /** Loads the playlist. */
  private void loadPlaylist(long maxAgeMillis)
  {
    // Asks the manager service to read the saved playlist file; the answer arrives as
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter starts
    // expandPlaylist. Callers pass 86400000 ms (24 × 60 × 60 × 1000, one day) or 0.
    Intent intent = new Intent(
        "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.action.LOAD", null,
        this, Podcast21918_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(
        "com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /** Gets the shuffle mode. */
  private ShuffleMode getShuffleMode()
  {
    // Returns the value held in mode; the fallbacks below look to the playlist, then to the audio
    // service, then to SEQUENTIAL, and apply only when mode is null. Callers store the result into
    // playlists and builders.
    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /** Connection to the playback service. */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    // The binder is a WeakBinder whose reference yields the service; the null checks below cover a
    // reference that has already been cleared.
    @Override
    public final void onServiceConnected(
        ComponentName name, IBinder binder)
    {
      audioService = (AudioService)((WeakBinder)binder).reference.get();
      serviceBound = true;

      // With both sides present: a non-empty service queue holding the same playlist is adopted,
      // an empty queue receives ours, and a non-empty queue of another playlist is left alone so
      // that playback continues untouched.
      if (playlist != null && audioService != null)
      {
        Playlist queue = audioService.getPlaylist();
        if (queue != null && queue.size() != 0)
        {
          // Use the service's copy if it holds the same playlist.
          if (playlist.isSamePlaylist(queue))
          {
            // Adopting the service's object means later writes to repeatMode, the current index or
            // the state act on the very object the service plays from.
            playlist = queue;

            // Player type 2 is set on every path that gives the service this activity's playlist,
            // matching the PLAYER_TYPE extra 2 sent in the play intents.
            audioService.playerType = 2;
            audioService.setActive(true);

            // Update the adapter.
            PlaylistAdapter adapter =
                (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
              // Rebinds the rows to the adopted object so the play markers follow the service's
              // copy.
              adapter.setPlaylist(queue);
            }
          }
        }
        else
        {
          // queue empty, set it up
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

          // playlist state
          audioService.setActive(true);
        }

        // Update the cache state.
        cacheSyncTask = new CacheSyncTask();
        // Starts a background pass that reconciles cache states with the playlist; onStop cancels
        // whichever task this field holds last.
        if (cacheSyncTask != null)
          cacheSyncTask.execute();

        // play track if asked
        if (autoPlayTrack >= 0)
        {
          // autoPlayTrack comes from the "AutoPlayTrack" intent extra on a fresh start; it is
          // reset to -1 after one use so a later reconnect does not play it again, and it also
          // wins over startPlaybackOnConnect.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackOnConnect = false;
        }
        else if (startPlaybackOnConnect)
        {
          playTrack(0);
          startPlaybackOnConnect = false;
        }
      } // if ready

      // Rebuilds the menu so the visibility of goto_current_track reflects the newly bound
      // service.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; the audioService reference stays set until onDestroy.
      serviceBound = false;
    }
  };

  /** Connection to the cache service. */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(
        ComponentName name, IBinder binder)
    {
      // Switches the service to the shared "audio_cache.dat" file and then preloads this
      // activity's own cache file; onStart repeats the same pair when it reuses a bound service. A
      // LOADED broadcast for either name later triggers another cache sync.
      audioCacheService = (AudioCacheService)((WeakBinder)binder).reference.get();
      audioCacheBound = true;

      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.preloadFile(AUDIO_CACHE_FILENAME);

      // When the service already plays the same playlist, setActive(true) makes it pick up the
      // cache service that is now available.
      if (audioService != null)
      {
        if (playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()))
          {
            // Audio service is using our copy so refresh it.
            audioService.setActive(true);
          }
        }
      }

      // Update the adapter.
      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      // Gives the adapter the cache service so each row can show its download state.
      if (adapter != null)
        adapter.setCacheService(audioCacheService);

      // Update the state of the cached songs.
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null)
        cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Clears the bound flag and adapterTask and detaches the cache from the adapter; the
      // LoadTask cast selects that setCacheService overload. The audioCacheService field itself is
      // cleared in onStop.
      audioCacheBound = false;
      adapterTask = null;

      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      if (adapter != null)
        adapter.setCacheService((LoadTask)null);
    }
  };

  /** The task used to make the current time flash. */
  private Blinker blinkTask = new Blinker(new Runnable()
  {
    // Each call shows or hides the time label and then flips blinkVisible, so successive calls
    // alternate visible and invisible.
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(
            (blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Both buttons share one listener that switches on the button id, while back or an outside touch
   * goes to cancelListener; the callers clear the pending ringtone fields on negative and cancel.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /** Whether we can write settings. */
  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists from API 23; earlier releases have no runtime check for
    // this, so the method answers true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /** Whether the device has telephony. */
  private boolean hasTelephony()
  {
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE yields false,
    // which setAsRingtone uses to refuse TYPE_RINGTONE.
    TelephonyManager tm =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /** Updates the seek bar and the current time while playing. */
  private Runnable progressUpdater = new Runnable()
  {
    // Copies the service position into the seek bar and the time label, then re-posts itself every
    // 1000 ms while the service is playing; once playback stops it no longer reschedules and must
    // be posted again to resume.
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPosition = audioService.getPosition();
          // -1 means the service has no position yet; the bar is given -1, which a progress bar
          // clamps to its minimum, and the label shows "0:00" instead of a formatted time.
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            // The label is looked up lazily because it may not have been found yet; a missing view
            // leaves the label untouched.
            if (currentTimeView == null)
            {
              currentTimeView =
                  (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null)
            {
              currentTimeView.setText(
                  FormatUtils.formatDurationMillis(seekPosition));
            }
          }
          else
          {
            // No position available yet.
            seekBar.setProgress(seekPosition);
            if (currentTimeView == null)
            {
              currentTimeView =
                  (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null)
              currentTimeView.setText("0:00");
          }

          // Keep updating if playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /** The local broadcast manager. */
  private LocalBroadcastManager localBroadcastManager;

  /** Listens for events from the audio cache service. */
  private AudioCacheServiceReceiver audioCacheReceiver;

  /** Listens for events from the audio service. */
  private AudioServiceReceiver audioServiceReceiver;

  /** Listens for events from the ringtone service. */
  private SetRingtoneReceiver ringtoneReceiver;

  /** Listens for events from the playlist manager. */
  private PlaylistManagerReceiver playlistReceiver;

  /** Receives broadcasts from the audio cache service. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    /**
     * STATUS_CHANGE redraws the whole list; DOWNLOADED and ALREADY_IN_CACHE look the uri up in the
     * playlist without redrawing; DELETED, LOADED and ERROR are handled below.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // Something changed, update the list.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        // Track downloaded.
        String fromUri = intent.getStringExtra(
            "com.mivorio.dev430593.app578365.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (playlist != null)
            playlist.indexOfUri(fromUri);
        }
      }
      else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
      {
        // Track deleted.
        String fromUri = intent.getStringExtra(
            "com.mivorio.dev430593.app578365.extra.FROM_URI");
        // The toast appears only when the deleted uri belongs to this playlist (indexOfUri is not
        // -1), so deletions of other playlists' tracks stay silent.
        if (fromUri != null && fromUri.length() > 0 && playlist != null)
        {
          if (playlist.indexOfUri(fromUri) != -1)
          {
            Toast.makeText(Podcast21918.this,
                R.string.downloaded_file_deleted,
                Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
      {
        // The cache file has loaded and may contain downloads that should be shown in the list.
        String filename = intent.getStringExtra(
            "com.mivorio.dev430593.app578365.extra.FILENAME");
        // Only the shared cache name or this activity's own cache file trigger a sync and a
        // redraw; a LOADED broadcast for any other file is ignored.
        if (filename != null && (
            filename.equals("audio_cache.dat") ||
            filename.equals(AUDIO_CACHE_FILENAME)))
        {
          // Update the state of the cached songs.
          cacheSyncTask = new CacheSyncTask();
          if (cacheSyncTask != null)
            cacheSyncTask.execute();

          // Something changed, update the list.
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
      {
        // Nothing to do.
      }
      else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra(
            "com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
        // A missing or empty message shows no toast.
        if (errorMessage != null && errorMessage.length() > 0)
        {
          Toast.makeText(Podcast21918.this,
              errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /** Receives broadcasts from the audio service. */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * The audio service broadcasts for whatever playlist it plays, so everything is ignored unless
     * it holds the same playlist as this activity.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean playing = isPlayingPlaylist();
      if (!playing)
      {
        // not us
        return;
      }

      // The state and player type extras are read without being kept; the adapter is redrawn so
      // the row markers follow the new playback state.
      if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
        intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

        // Update the play bullet.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
      {
        // Update the seek bar.
        if (seekBar != null)
        {
          // The position extra defaults to 0 when absent; it is shown both on the seek bar and as
          // formatted time, using the same formatting as progressUpdater.
          int value = intent.getIntExtra(
              "com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
          seekBar.setProgress(value);
          if (currentTimeView == null)
          {
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
          }
          if (currentTimeView != null)
            currentTimeView.setText(FormatUtils.formatDurationMillis(value));
        }
      }
      else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Nothing to do.
      }
      else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
      {
        // Nothing to do.
      }
      else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
      {
        // Show the error as the status text.
        String value = intent.getStringExtra(
            "com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
        // setStatusText also stores the text so onSaveInstanceState keeps it across recreation.
        if (value != null)
          setStatusText(value);
      }
    }
  }

  /** Receives broadcasts from the ringtone service. */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /** Receives broadcasts from the playlist manager. */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action))
      {
        // Whether the audio service has no playlist or is using ours.
        boolean playing = true;
        // Computed before the playlist field is replaced below, so it compares the service's queue
        // with the previous playlist object; it is true when the service exists and its queue is
        // null or the same playlist.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          playing = false;
        // Every loaded playlist gets repeat OFF and the shuffle mode from getShuffleMode,
        // replacing whatever the saved file held.
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();
        // The manager leaves its result in a static holder; a null result leaves the current
        // playlist, adapter and service as they were.
        Playlist p = Podcast21918_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Aligns the new object with the service's queue and hands it over when the queues
          // match; the block below hands it over again only when the service was playing the old
          // playlist.
          syncWithServicePlaylist(playlist);

          // Update the adapter to the main copy.
          refreshPlaylistView();

          // Save the playlist.
          savePlaylist();

          // Update the audio service if it was using the current playlist.
          if (playing)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action))
      {
        // Start expanding the playlist.
        expandPlaylist();
      }
      else if ("com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action))
      {
        // Same handover as PLAYLIST_LOADED, but with no save here because expandPlaylist asks the
        // manager to save after expanding; refresh progress stops even when no playlist came back.
        boolean playing = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          playing = false;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Podcast21918_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          // This one is now the master copy.
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          // Update the adapter.
          refreshPlaylistView();

          // Update the audio service
          if (playing)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
        // Done refreshing.
        stopRefreshProgress();
      }
      else if ("com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.ERROR"
          .equals(action))
      {
        String value = intent.getStringExtra(
            "com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
        if (value != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant; only ERROR_EXPANDING changes anything here, by stopping the refresh
          // progress.
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status)
          {
            case ERROR_EXPANDING:
              // Done refreshing.
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /** Brings the given playlist in line with the one the audio service holds and hands it over. */
  private void syncWithServicePlaylist(Playlist newPlaylist)
  {
    // When the queue is not equal to the new playlist and not the same playlist, the method
    // returns without handing anything to the service; with a null queue the new playlist is
    // handed over directly.
    if (audioService != null && newPlaylist != null)
    {
      Playlist queue = audioService.getPlaylist();
      if (queue != null)
      {
        Playlist.ensureInitialized();
        // At both call sites the playlist field already refers to newPlaylist, so this compares
        // the queue with the new object; when they are equal the index alignment is skipped.
        if (!queue.isEqualTo(playlist))
        {
          if (!queue.isSamePlaylist(newPlaylist))
            return;

          // Move to the track the service is on.
          int trackIndex = queue.getCurrentIndex();
          // Example: the service plays item X at index 3, and the new list has an episode inserted
          // at the top so X sits at 4; getItem(3) does not match, indexOf(X) gives 4 (or
          // indexOfUri when identity fails), and 4 becomes the current index.
          if (trackIndex == -1 ||
              !AudioItem.areSame(newPlaylist.getItem(trackIndex),
              audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              trackIndex = newPlaylist.indexOf(item);
              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOfUri(item.uri);
            }
            else
            {
              // no current item, so set index to nothing
              trackIndex = -1;
            }
          }
          // isValidIndex rejects -1 and out-of-range values, leaving the loaded current index
          // unchanged in that case.
          if (newPlaylist.isValidIndex(trackIndex))
            newPlaylist.setCurrentIndex(trackIndex);
        }
        // Copies the service's playback state so rows and menus built from playlist.state agree
        // with the service.
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The jump-to-track item is visible only when the service holds this playlist and it has a
    // current index.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean enabled = false;
      if (playlist != null && audioService != null)
      {
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        if (playing && trackIndex != -1)
          enabled = true;
      }
      item.setVisible(enabled);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.podcast_list_options_menu, menu);

    // Initialize the share icon and see whether the refresh icon
    // is enabled at all.
    if (shareAvailable)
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
      menu.removeItem(R.id.share);

    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressRunning)
        startRefreshProgress();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, true);
  }

  /** Sets the status text. */
  private void setStatusText(String s)
  {
    // Stores the text for onSaveInstanceState first, so it survives even when the title view is
    // not found.
    statusText = s;
    if (trackTitleView == null)
    {
      trackTitleView =
          (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
      trackTitleView.setText(s);
  }

  /** Plays the specified track. */
  private void playTrack(int trackIndex)
  {
    // The current index is set even when nothing plays; playback needs both the adapter item and a
    // service. The service then gets this playlist, a play intent with the track index, and a
    // SEEK_TO from the cache's saved progress when that is 0 or more (for example 90000 resumes at
    // 90000; -1 adds no extra).
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

    if (item != null && audioService != null)
    {
      // Tell the audio service to use this playlist.
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);

      Intent intent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);

      // Resume from the saved position if there is one.
      int seekTo = -1;
      if (audioCacheService != null)
      {
        seekTo = audioCacheService.getProgress(item.uri);
        if (seekTo >= 0)
          intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
      }
      startService(intent);

      // Dropped so the next setStatusText looks the title view up again.
      trackTitleView = null;

      // Binds only if not yet bound; serviceStarting lets onStop unbind a binding that has not
      // connected yet.
      if (!serviceBound)
      {
        serviceStarting = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the episode index and the group id the action code, as set by menu.add in
    // onCreateEpisodeMenu; an id of -1 goes to the superclass.
    int playlistIndex = item.getItemId();
    if (playlistIndex == -1)
      return super.onContextItemSelected(item);

    switch(item.getGroupId())
    {
      case 6: // track info
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null)
          {
            // Stored before showDialog because onPrepareDialog for the picker dialog reads it to
            // start the lookup task.
            pendingTrackItem = audioItem;
            showDialog(PICKER_TRACK_INFO_DIALOG);
          }
        }
        break;
      }
      case 1: // ringtone
      {
        // With write access to settings the flow goes straight to the storage permission;
        // otherwise the system settings screen opens first and onActivityResult resumes with the
        // stored pending values. REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM double
        // as permission request codes.
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
            requestStoragePermission(REQUEST_RINGTONE, playlistIndex);
          else
            requestWriteSettings(REQUEST_RINGTONE, playlistIndex);
        }
        break;
      }
      case 2: // notification sound
      {
        if (notificationAllowed)
        {
          if (canWriteSettings())
            requestStoragePermission(REQUEST_NOTIFICATION, playlistIndex);
          else
            requestWriteSettings(REQUEST_NOTIFICATION, playlistIndex);
        }
        break;
      }
      case 3: // alarm sound
      {
        if (alarmAllowed)
        {
          if (canWriteSettings())
            requestStoragePermission(REQUEST_ALARM, playlistIndex);
          else
            requestWriteSettings(REQUEST_ALARM, playlistIndex);
        }
        break;
      }
      case 11:  // Play and download
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          // Remote, non-live items only; a live stream has no file to download.
          if (audioItem != null && audioItem.isRemote() &&
              !audioItem.type.isLiveStream())
          {
            // A fresh request code keeps this PendingIntent from matching an earlier one, since
            // PendingIntent.getService with flags 0 returns an existing intent when code and
            // intent filter match, keeping the old extras.
            int requestCode = RequestCodes.next();
            PendingIntent pi = createPlayPendingIntent(this,
                playlist, playlistIndex, audioItem.title, requestCode);
            if (pi != null)
            {
              // With a bound cache service the download is requested directly with the pending
              // intent for playback after download; otherwise a DOWNLOAD intent with AUTOPLAY true
              // and the pending intent starts the service.
              if (audioCacheService != null)
              {
                audioCacheService.downloadFile(
                    audioItem.uri, false, true, pi);
              }
              else
              {
                Intent intent = new Intent(
                    "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pi);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              String eventAction = "Play";
              String actionCommand = "Podcast21918";
              // Records category "Podcast", action "Play" and label "Podcast21918".
              Analytics.trackEvent("Podcast", eventAction, actionCommand);
            } // pending intent
            else
            {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          } // audio item
        } // playlist
        break;
      }
      case 12: // download
      {
        if (playlist == null)
          break;

        AudioItem audioItem = playlist.getItem(playlistIndex);
        if (audioItem != null && audioItem.isRemote() &&
            !audioItem.type.isLiveStream())
        {
          // Plain download: AUTOPLAY is false and no pending intent is attached, so nothing plays
          // when the file arrives.
          if (audioCacheService == null)
          {
            Intent intent = new Intent(
                "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI",
                audioItem.uri);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
            audioCacheService.download(audioItem.uri, false);
        }
        break;
      }
      case 13: // cancel download
      {
        // Cancelling needs a bound cache service; unlike download and delete, there is no intent
        // fallback.
        if (playlist == null || audioCacheService == null)
          break;
        AudioItem audioItem = playlist.getItem(playlistIndex);
        if (audioItem != null)
          audioCacheService.cancelDownload(audioItem.uri);
        break;
      }
      case 14: // Stream
      case 15: // play or resume
      {
        // Stream and play share one path; playTrack decides between cache and network through the
        // service.
        playTrack(playlistIndex);
        getEventName();
        getActivityTitleForAnalytics();
        String eventAction = "Play";
        String actionCommand = "Podcast21918";
        Analytics.trackEvent("Podcast", eventAction, actionCommand);
        break;
      }
      case 16: // Pause
      {
        if (audioService == null || playlist == null)
          break;
        // Pause applies only when the service plays this playlist and the chosen row is its
        // current track; otherwise nothing happens, yet the event still counts as handled.
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (!playing || !playlist.isCurrent(playlistIndex))
          break;

        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(intent);
        break;
      }
      case 17: // stop
      {
        if (audioService == null || playlist == null)
          break;
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (!playing || !playlist.isCurrent(playlistIndex))
          break;

        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(intent);
        break;
      }
      case 18: // rewind
      {
        if (audioService == null || playlist == null)
          break;
        // On the current track of this playlist the service seeks to 0 and the saved progress is
        // cleared; on any other track only the saved progress is cleared, which needs the cache
        // service. The list is redrawn only when something changed.
        boolean updated = false;
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (playing && playlist.isCurrent(playlistIndex))
        {
          audioService.playerType = 2;
          audioService.setActive(true);

          // Reset position of the audio service.
          audioService.seekTo(0);
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(
                playlist.getUri(playlistIndex), 0);
          }
          updated = true;
        }
        else
        {
          // No playback active. Still allow to reset the position.
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(
                playlist.getUri(playlistIndex), 0);
            updated = true;
          }
        }
        if (updated)
        {
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        break;
      }
      case 19: // Delete
      {
        if (playlist == null)
          break;

        // Delete the item the user has selected.
        AudioItem audioItem = playlist.getItem(playlistIndex);
        if (audioItem != null)
        {
          // Without a bound cache service the delete is sent as a DELETE intent carrying the uri;
          // the DELETED broadcast then toasts if the uri is in this playlist.
          if (audioCacheService == null)
          {
            Intent intent = new Intent(
                "com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null,
                getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra(
                "com.mivorio.dev430593.app578365.extra.FROM_URI",
                audioItem.uri);
            startService(intent);
          }
          else
          {
            audioCacheService.deleteCachedFile(audioItem.uri);
          }
        }
        break;
      } // DELETE
      case 4: // share
      {
        if (!shareEnabled)
          break;

        // Builds plain text for ACTION_SEND from the chosen episode; with no playlist or no item a
        // toast is shown and no share activity starts.
        String playingText = "";
        Intent shareIntent = null;

        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(playlistIndex);
          if (audioItem != null)
          {
            playingText = buildNowPlayingText(audioItem);
            if (playingText.length() == 0)
            {
              // Nothing to say.
              playingText = getString(R.string.listening_to,
                  ActivityHelper.getActivityTitle(this, themeColor));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
          }
          else
          {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null)
          startActivity(shareIntent);
        break;
      } // share
      default:
        return super.onContextItemSelected(item);
    } // switch

    // Every handled group consumes the event, even when its checks let it do nothing.
    return true;
  }

  private String buildNowPlayingText(AudioItem item)
  {
    // Produces "title (album, artist, date) uri" wrapped in the listening_to string. Example:
    // title "Ep 5", no album, artist "Host", year present gives "Ep 5 (Host, <formatted date>)
    // <uri>"; an item without a title yields just its uri, and a null item yields listening_to
    // with an empty text.
    String playingText = "";

    // Now playing title.
    if (item != null)
    {
      String title = item.title;
      if (title == null || title.length() <= 0)
      {
        // No title, so try the audio filename.
        if (item.uri != null && item.uri.length() > 0)
          playingText = item.uri;
      }
      else
      {
        // Have a title. Add in whatever helpful
        // details we can.
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parenthesised part appears only if at least one of album, artist or year has text;
        // album comes first, then artist, then the date, each later part preceded by ", ".
        if (hasAlbum || hasArtist || hasYear)
        {
          String details = title + " (";
          if (hasAlbum)
          {
            details += album;
            if (hasArtist)
            {
              details += ", ";
              details += artist;
            }
            if (hasYear)
            {
              // The year string is parsed into a Date and formatted by DateUtils with the date
              // shown and all fields abbreviated.
              Date date = DateParser.parse(year);
              details += ", ";
              details +=
                  DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_SHOW_DATE |
                          DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasArtist)
          {
            details += artist;
            if (hasYear)
            {
              Date date = DateParser.parse(year);
              details += ", ";
              details +=
                  DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_SHOW_DATE |
                          DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasYear)
          {
            Date date = DateParser.parse(year);
            details +=
                DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_ABBREV_ALL);
          }
          title = details + ")";
        }
        // The title with its details, a space, and the uri form the text placed into listening_to.
        playingText = (title.length() > 0 ? title + " " : title) + item.uri;
      }
    } // playing item

    return getString(R.string.listening_to, playingText);
  }

  @Override
  public final void onCreateEpisodeMenu(ContextMenu menu, int menuIndex)
  {
    // An invalid index leaves the menu with no header and no entries.
    if (playlist == null || !playlist.isValidIndex(menuIndex))
    {
      // no item.. no control
      return;
    }

    AudioItem item = playlist.getItem(menuIndex);
    if (item != null)
      menu.setHeaderTitle(item.title);
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    // Apart from share, entries appear only with a bound cache service. The first branch covers
    // remote items that are not local files and not yet cached; the second covers local or cached
    // items.
    if (audioCacheService != null)
    {
      if (item != null && item.isRemote() && !item.isLocalFile() &&
          !audioCacheService.isCached(item.uri))
      {
        // Can download, so offer to do that.
        if (downloadEnabled)
        {
          // Download is refused while queued, downloading, downloaded or playing. Example: a
          // STREAMING item passes this test, but the check below offers only the plain download
          // entry (12), not download and play (11).
          boolean canDownload = false;
          String fromUri = item.uri;
          if (audioCacheService != null)
          {
            CacheState status = audioCacheService.getStatus(fromUri);
            canDownload = status != CacheState.QUEUED &&
                status != CacheState.DOWNLOADING &&
                status != CacheState.DOWNLOADED &&
                status != CacheState.PLAYING;
          }
          if (canDownload)
          {
            // only if not streaming
            if (audioCacheService.getStatus(item.uri) !=
                CacheState.STREAMING)
            {
              menu.add(11, menuIndex, 0,
                  R.string.audio_context_menu_download_and_play);
            }
            menu.add(12, menuIndex, 0,
                R.string.audio_context_menu_download);
          }
        }

        // Allow cancel on download.
        boolean canCancel = false;
        String fromUri = item.uri;
        if (audioCacheService != null)
        {
          CacheState status = audioCacheService.getStatus(fromUri);
          // Cancel is offered only while the item is actively downloading.
          canCancel = status == CacheState.DOWNLOADING;
        }
        if (canCancel)
          menu.add(13, menuIndex, 0, R.string.audio_context_menu_cancel_download);

        // Allow stream if not streaming, downloading, or downloaded already.
        boolean canStream = false;
        String fromUri2 = item.uri;
        if (audioCacheService != null)
        {
          CacheState status = audioCacheService.getStatus(fromUri2);
          // Streaming is refused while streaming, downloading, downloaded or playing; a paused,
          // queued or stopped item can still be streamed.
          canStream = status != CacheState.STREAMING &&
              status != CacheState.DOWNLOADING &&
              status != CacheState.DOWNLOADED &&
              status != CacheState.PLAYING;
        }
        if (canStream)
          menu.add(14, menuIndex, 0, R.string.audio_context_menu_stream);

        // Only allow pause and stop if we are the active playlist and the track is current.
        boolean controlPlayback = false;
        // Playback controls apply only when the service holds this playlist and this row is its
        // current track.
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrent(menuIndex))
          controlPlayback = true;
        if (controlPlayback && audioService.isPlaying())
          menu.add(16, menuIndex, 0, R.string.audio_context_menu_pause);

        // Stop appears while playing or paused, and rewind when the service position is past 0;
        // when this row is not under control, rewind appears if the cache has saved progress past
        // 0.
        if (controlPlayback && (audioService.isPlaying() || audioService.isPaused()))
        {
          menu.add(17, menuIndex, 0, R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getPosition() > 0)
            menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
        }
        else if (audioCacheService.getProgress(item.uri) > 0)
        {
          menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        // Only allow pause and stop if we are the active playlist and the track is current.
        boolean controlPlayback = false;
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isCurrent(menuIndex))
          controlPlayback = true;
        // This branch reads playlist.state, which syncWithServicePlaylist copies from the service,
        // instead of asking the service directly.
        PlaybackState state = playlist.state;
        // Play appears unless this row is under control and already playing; pause appears while
        // Playing or Preparing, stop unless Stopped.
        if (!controlPlayback || state != PlaybackState.Playing)
          menu.add(15, menuIndex, 0, R.string.audio_context_menu_play);
        if (controlPlayback)
        {
          if (state == PlaybackState.Playing ||
              state == PlaybackState.Preparing)
          {
            menu.add(16, menuIndex, 0, R.string.audio_context_menu_pause);
          }
          if (state != PlaybackState.Stopped)
            menu.add(17, menuIndex, 0, R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getPosition() > 0)
            menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
        }
        else if (audioCacheService.getProgress(item.uri) > 0)
        {
          menu.add(18, menuIndex, 0, R.string.audio_context_menu_rewind);
        }
        // Delete is offered only for items with a cached file.
        if (item != null && audioCacheService.isCached(item.uri))
        {
          // The downloaded file can be deleted from the cache.
          menu.add(19, menuIndex, 0, R.string.audio_context_menu_delete);
        }
      }
    } // audioCacheService

    // Allow sharing.
    if (shareEnabled)
      menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem mi)
  {
    // A false result hands the item to the superclass; the repeat cases set it false when there is
    // no playlist.
    boolean result = true;
    Intent intent;

    switch (mi.getItemId())
    {
      case R.id.refresh:
      {
        // Save the state and force a reload of the playlist data.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        String eventAction = "Refresh";
        String actionCommand = "Podcast21918";
        Analytics.trackEvent("Podcast", eventAction, actionCommand);
        break;
      }
      case R.id.goto_current_track:
      {
        // Opens the episode screen at the current track; CLEAR_TOP reuses an episode activity
        // already in the task, and the playlist is placed in the manager's shared holder before
        // the start.
        if (playlist != null && audioService != null)
        {
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          int trackPosition = playlist.getCurrentIndex();
          if (!playing || trackPosition == -1)
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          else
          {
            // Start Episode at the track.
            intent = new Intent(this, Podcast21918_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackPosition);
            Podcast21918_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
          }
        }
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.stop:
        if (audioService != null)
        {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
          setRepeatMode(RepeatMode.OFF, null);
        else
          result = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(RepeatMode.ONE_TRACK, null);
        else
          result = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        else
          result = false;
        break;
      case R.id.shuffle_mode_off:
      {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        result = false;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        ShuffleMode mode = ShuffleMode.SHUFFLE;
        result = false;
        break;
      }
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      case R.id.share:
      {
        String nowPlaying = "";
        // When the service is active its now-playing text is used, even if it plays another
        // playlist, followed by the current item's uri; otherwise the text comes from this
        // playlist's current item.
        if (audioService != null && audioService.isActive())
        {
          String text = audioService.getNowPlayingText();
          // Text equal to the no_track string is treated as no text.
          if (text != null && text.length() > 0 &&
              !text.equals(getString(R.string.no_track)))
          {
            nowPlaying = getString(R.string.listening_to, text);
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null)
          {
            if (nowPlaying.length() > 0)
              nowPlaying += " ";
            nowPlaying += item.uri;
          }
        }
        else
        {
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem item = playlist.getCurrentItem();
            nowPlaying = buildNowPlayingText(item);
          }
        }
        // Falls back to "listening to" plus the activity title when nothing else was found.
        if (nowPlaying.length() == 0)
        {
          // Nothing to say.
          nowPlaying = getString(R.string.listening_to,
              ActivityHelper.getActivityTitle(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        startActivity(shareIntent);
        break;
      }
      default:
        result = false;
    }
    return (result || super.onOptionsItemSelected(mi));
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;

    int id = view.getId();
    // Hands this playlist to the service whatever it was playing; the index is the playlist's
    // current one, which may be -1 when none is set, or 0 without a playlist.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast", "Play", "Podcast21918");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist it moves to the previous track itself; otherwise only
      // the playlist's own index moves and the rows are redrawn, without starting playback.
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      // Mirrors prev, advancing with reason MANUAL when the playlist moves on its own.
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
      {
        ShuffleMode mode = ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
        return;
      }
      ShuffleMode mode = ShuffleMode.SEQUENTIAL;
      getString(R.string.audio_shuffle_is_off);
    }
    else if (id == R.id.indicator_repeat)
    {
      // The current mode comes from the playlist, or OFF without one.
      RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the matching message each
      // time.
      switch (mode)
      {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /** Returns whether the audio service is playing the current playlist. */
  private boolean isPlayingPlaylist()
  {
    // True only when both the service and the playlist exist and the service's queue is the same
    // playlist, as judged by isSamePlaylist rather than by identity.
    boolean playing = false;
    if (audioService != null)
    {
      if (playlist != null)
        playing = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return playing;
  }

  /** Sets the repeat mode. */
  private void setRepeatMode(RepeatMode mode, String text)
  {
    // The mode goes to the service, to the playlist and to preferences, so it persists apart from
    // either object.
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    // Store the setting in the shared preferences.
    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Stored under "REPEAT_MODE" as the enum name, for example "ALL_TRACKS"; commit writes
        // synchronously on the calling thread.
        String value = mode.name();
        editor.putString("REPEAT_MODE", value);
        editor.commit();
      }
    }

    // Show the text if given; null or empty suppresses the message.
    if (text != null && text.length() > 0)
    {
      if (text != null && text.length() > 0)
      {
        // One Toast is kept and reused, so rapid taps replace its text instead of queueing several
        // messages.
        if (toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
          toast.setText(text);
          toast.show();
        }
      }
    }
  }

  /**
   * Ids for showDialog, onCreateDialog and onPrepareDialog; they are separate from the permission
   * and activity request codes even where the numbers coincide.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int PICKER_TRACK_INFO_DIALOG = 3;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // initializes the toolbar
    setToolbarTitle(R.string.Podcast21918_activity_title);

    // Get the playlistView
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    // The rows never change the RecyclerView's own size, so adapter changes need no full relayout.
    playlistView.setHasFixedSize(true);

    // Manages the view that shows the playlist.
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (themeColor == -1)
      themeColor = ActivityHelper.getActivityIndex(this);

    boolean gettingTrackInfo;
    if (savedInstanceState != null)
    {
      // A restored pendingTrackItem means a track info lookup was in flight, which also counts as
      // getting track info and sets the playlist max age to 0 below.
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      // Key names must match those written in onSaveInstanceState, including "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // Load up the track item if the dialog was showing.
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
        gettingTrackInfo = true;

      // Restore the track info if present.
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restore the status.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);

      // progressRunning is restored so a deferred refresh progress appears once the menu is built.
      progressRunning = savedInstanceState.getBoolean(
          "StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean(
          "NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean(
          "PlaylistIsExpandable");
    }
    else
      gettingTrackInfo = false;

    // See if we should auto play a track.
    Intent intent = getIntent();
    // Read only on a fresh start, so recreation after rotation does not replay the autoplay
    // request.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra(
          "fromNotification", false);
    }

    startPlaybackOnConnect = false;

    // While the manager is already loading or expanding, no new request is sent; a fresh start
    // still works out the refresh item, and an ongoing expansion shows progress, deferred until
    // the menu exists.
    if (Podcast21918_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast21918_track_types, R.array.Podcast21918_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Podcast21918_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    }
    else
    {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Podcast21918_track_types, R.array.Podcast21918_track_files);
      // Expandable playlists come from the manager's saved file, and the result arrives in
      // PlaylistManagerReceiver.
      if (playlistExpandable)
      {
        // Accept a day old snapshot unless the track info is showing.
        long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
        refreshNeeded = true;
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // A fixed playlist is built from four parallel resource arrays: files, titles,
        // descriptions and track types.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Podcast21918/podcast_playlist_32";
        PlaylistBuilder tracks = builder
            .addTracks(this,
                R.array.Podcast21918_track_files,
                R.array.Podcast21918_track_titles,
                R.array.Podcast21918_track_descriptions,
                R.array.Podcast21918_track_types);
        tracks.expandMode = ExpandMode.MANUAL;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = RepeatMode.OFF;
        tracks.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21918_Episode";
        playlist = tracks.build();

        // audioService is still null on a new instance, since binding starts in onStart, so any
        // autoplay waits for onServiceConnected.
        refreshPlaylistView();
      } // !playlistExpandable
    } // !isLoadingOrExpanding

    // Allow volume up/down keys to control media volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add ads.
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Keep track of the rotation.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Loads the banner into the same container as onCreate once the delayed ad load fires.
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /** Starts expanding the playlist. */
  private void expandPlaylist()
  {
    // Places an empty playlist with the name, modes and detail activity set into the manager's
    // holder, then passes the resource array ids and filename; with SAVE_AFTER_EXPANDING the
    // manager saves the result. PLAYLIST_EXPANDED or ERROR_EXPANDING later stops the progress
    // started here.
    Intent intent = new Intent(
        "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast21918_PlaylistManager.class);
    PlaylistBuilder builder = new PlaylistBuilder(this);
    builder.name = "Podcast21918/podcast_playlist_32";
    builder.expandMode = ExpandMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21918_Episode";
    Podcast21918_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast21918_track_files);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast21918_track_titles);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast21918_track_descriptions);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast21918_track_types);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /** Shows the playlist in the list and plays the requested track. */
  private void refreshPlaylistView()
  {
    // The first call creates the adapter with the row layout; later calls swap in the current
    // playlist and attach the cache service if it is bound.
    if (playlistView == null)
      return;

    if (playlistView.getAdapter() == null)
    {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
          R.layout.podcast_list_row_podcast21918));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null)
          adapter.setCacheService(audioCacheService);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null)
    {
      // Autoplay runs only when the service is stopped, or paused on another playlist: the
      // condition reads stopped || (paused && !playing). Paused on this playlist therefore does
      // not restart playback.
      if (autoPlayTrack >= 0)
      {
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playing)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        // Without an autoplay request or startPlaybackOnConnect, the method returns before
        // touching the flag.
        if (!startPlaybackOnConnect)
          return;
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playing)
          playTrack(0);
      }
      startPlaybackOnConnect = false;
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case TRACK_INFO_DIALOG:
      {
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position; OK and cancel both clear showingTrackInfo.
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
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
            })
            .create();
        break;
      }
      case PICKER_TRACK_INFO_DIALOG:
      {
        // Cancelling the indeterminate progress stops the lookup task and removes the dialog, so
        // the next showDialog builds a fresh one.
        ProgressDialog progress =
            new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(
            R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(PICKER_TRACK_INFO_DIALOG);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case TRACK_INFO_DIALOG:
      {
        // Runs on every showDialog; each of the five sections has a heading, a line and a text
        // view, all set GONE when the value is null or empty.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null)
          {
            // An empty title falls back to the track_has_no_title string.
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title);
            tv.setText(title);
          }

          // Artist.
          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            // Show the artist info.
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          // Album.
          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            // Show the album info.
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          // Year.
          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            // Show the year info.
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          // The stream statistics.
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }

          // The description.
          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (tv != null)
            {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              // Restore the scroll position of the dialog.
              final ScrollView scrollView =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after the dialog lays out its content; scrolling
                // before layout would not hold.
                scrollView.post(new Runnable()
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
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (tv != null)
              tv.setVisibility(View.GONE);
          }
        }
        break;
      }
      case PICKER_TRACK_INFO_DIALOG:
      {
        // Start the task that gets the track info.
        final AudioItem item = pendingTrackItem;
        // Three lookup paths: a live stream fetches remote stream info unless its uri matches
        // lastBadHtml, an asset reads its metadata from an asset file descriptor, and any other
        // item reads stream metadata from its uri. A missing item ends with a toast.
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // A uri that failed before skips the network request and shows the item with empty
            // stream info.
            if (!isDifferentFromLastHtml(item.uri))
            {
              // Just show the item we were given.
              showTrackInfo(item, StreamInfo.empty());
            }
            else
            {
              // Retrieving the stream info. Wait for it to load.
              pendingTrackItem = item;
              RemoteTrackInfoTask.DownloadListener listener =
                  new RemoteTrackInfoTask.DownloadListener()
              {
                @Override
                public void onStreamInfo(StreamInfo info)
                {
                  // A null result records the uri as bad, so the next request for it goes straight
                  // to the plain item details.
                  if (info == null)
                    lastBadHtml = item.uri;
                  showTrackInfo(item, info);
                }

                @Override
                public void onError(String url, int responseCode)
                {
                  // Only codes -3 and -1 record the url in lastBadHtml.
                  if (responseCode == -3 || responseCode == -1)
                    lastBadHtml = url;
                }
              };
              RemoteTrackInfoTask task =
                  new RemoteTrackInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
          else
          {
            pendingTrackItem = item;
            TrackInfoListener listener = new TrackInfoListener()
            {
              @Override
              public void onTrackInfo(final TrackInfo info)
              {
                // UI work is posted through handler so it runs on the activity's thread, whichever
                // thread delivers the callback.
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(PICKER_TRACK_INFO_DIALOG);

                      // Title, album, artist and year come from the lookup result when there is
                      // one, otherwise from the item; the description is the item's own, and the
                      // stream statistics stay empty.
                      trackInfoTitle = info != null ? info.title : item.title;
                      trackInfoAlbum = info != null ? info.album : item.album;
                      trackInfoArtist = info != null ? info.artist : item.artist;
                      trackInfoYear = info != null ? info.year : item.year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;

                      // Remember that we are showing this.
                      showingTrackInfo = true;
                      showDialog(TRACK_INFO_DIALOG);
                    }
                  });
                }
              }
            };
            if (item.isAsset())
            {
              // A file in the assets.
              AssetMetadataTask task = new AssetMetadataTask(listener);
              trackInfoTask = task;
              try
              {
                String filename = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // A playlist folder is prefixed to the asset name; for example folder "audio" and
                // uri "ep1.mp3" open "audio/ep1.mp3".
                if (folder != null && !"".equals(folder))
                  filename = folder + "/" + filename;
                // openFd throws IOException for a missing or compressed asset; the catch then
                // shows the item with empty stream info.
                AssetFileDescriptor afd = getAssets().openFd(filename);
                task.execute(afd);
              }
              catch (IOException e)
              {
                // Invalid file.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(PICKER_TRACK_INFO_DIALOG);
                      showTrackInfo(item, StreamInfo.empty());
                    }
                  });
                }
              }
            }
            else
            {
              StreamMetadataTask task = new StreamMetadataTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else
        {
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(PICKER_TRACK_INFO_DIALOG);
                Toast.makeText(Podcast21918.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
    } // switch (id)
  }

  /** Fills the dialog with the info and shows it. */
  private void showTrackInfo(final AudioItem item,
      final StreamInfo info)
  {
    // Clears the task and pending item at once; the dialog work is posted to the UI thread.
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Close the dialog if it's open.
          removeDialog(PICKER_TRACK_INFO_DIALOG);

          // Add the stream info if available.
          if (info != null && info != StreamInfo.empty())
          {
            // Describe the stream status, listeners and bitrate.
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title leaves just the item title.
            if (info.getSongTitle().length() > 0)
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
              trackInfoTitle = item.title;
            StringBuilder desc = new StringBuilder();
            // A nonzero status selects the online text; the lines continue with current and unique
            // listeners, peak, maximum and bitrate.
            desc.append(getString(info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSeparator);
            desc.append(getString(R.string.metadata_current_listeners,
                info.currentListeners,
                info.uniqueListeners))
                .append(lineSeparator);
            desc.append(getString(R.string.metadata_peak_listeners,
                info.peakListeners))
                .append(lineSeparator);
            desc.append(getString(R.string.metadata_max_listeners,
                info.maxListeners))
                .append(lineSeparator);
            desc.append(getString(R.string.metadata_bitrate,
                info.bitrate));
            trackInfoDescription = desc.toString();
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoDescription = "";
          }

          // The built statistics move into the stream-statistics field, and the description is
          // then replaced by the item's own, so each section of the dialog shows its own text;
          // artist, album and year are blanked.
          trackInfoShoutcast = trackInfoDescription;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // Reset the scroll position.
          trackInfoScrollY = 0;

          // Remember that we are showing this.
          showingTrackInfo = true;
          Podcast21918.this.showDialog(TRACK_INFO_DIALOG);

          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  // Returns whether the specified string is different from the last
  // bad one. It always returns false for null.
  private boolean isDifferentFromLastHtml(String html)
  {
    // Example: with lastBadHtml "u1", "u1" gives false and "u2" gives true; null gives false.
    boolean result = html != null;
    if (result)
      result = !html.equals(lastBadHtml);
    return result;
  }

  /** Whether the cached file exists. */
  private boolean cacheFileExists(String path)
  {
    // Called from CacheSyncTask's background thread; the local copy keeps one reference for the
    // whole check even if onStop clears the field meanwhile.
    AudioCacheService audioCacheService = this.audioCacheService;
    return audioCacheService != null && path != null && path.length() > 0 &&
        new File(audioCacheService.getFilePath(path)).exists();
  }

  /** Gets the name of the analytics event. */
  private static String getEventName()
  {
    // Returns "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  @Override
  public void onDestroy()
  {
    // Cancels a running lookup so its callback does not act on a destroyed activity, and drops the
    // service reference.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Save the list position and player state.
    saveListState();

    retainingConfig = false;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists react: status EXPANDED expands again, SAVED reloads with a one-day
    // max age, and other statuses do nothing.
    if (playlistExpandable)
    {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Podcast21918_PlaylistManager.readStatus(
          this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // Reload the playlist if it is more than a day old.
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Save the playlist unless the manager is already saving or expanding it.
    if (playlistExpandable &&
        !Podcast21918_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    // Stop cache sync.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Stop binding to the playback service.
    if (serviceBound || serviceStarting)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStarting = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    if (adapter != null)
      adapter.setCacheService((LoadTask)null);

    // Save the cache.
    AudioCacheService.requestSave(this, audioCacheService);

    // Stop binding to the cache service.
    if (audioCacheBound || audioCacheStarted)
    {
      unbindService(cacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }

    // Stop listening to cache updates.
    if (audioCacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // Stop listening to audio updates.
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Stop listening to ringtone setting.
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Stop listening to playlist updates.
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    // Stops the refresh progress.
    stopRefreshProgress();
  }

  /** Starts the progress indicator, or defers it until the menu item exists. */
  private void startRefreshProgress()
  {
    // Expands the refresh action view when the item exists; otherwise progressRunning stays true
    // and onCreateOptionsMenu starts it. Example: during an expansion onCreate runs with no menu,
    // so the flag is set, and the later menu build calls back here with the item and clears it.
    boolean defer;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      defer = false;
    }
    else
      defer = true;
    progressRunning = defer;
  }

  /** Stops the progress indicator. */
  private void stopRefreshProgress()
  {
    // Collapses the action view if present and clears any deferred start.
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressRunning = false;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Sets the player type from the preferences.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Startup the playback and audio cache services.
    if (!serviceBound && !serviceStarting)
    {
      serviceStarting = true;
      Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!audioCacheBound && !audioCacheStarted)
    {
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it; BIND_IMPORTANT raises its priority while bound.
      audioCacheStarted = true;
      Intent intent = new Intent(
          ACTION_AUDIO_CACHE, null,
          getApplicationContext(),
          AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection,
          Context.BIND_AUTO_CREATE |
              Context.BIND_IMPORTANT);
    }
    else
    {
      // If service is being reused, switch to the local file name.
      if (audioCacheBound && audioCacheService != null)
      {
        audioCacheService.switchFile("audio_cache.dat");
        audioCacheService.preloadFile(AUDIO_CACHE_FILENAME);
      }
    }

    // Listen for updates to the cache.
    if (audioCacheReceiver == null)
    {
      IntentFilter statusFilter = new IntentFilter(
          "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
      statusFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
      statusFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
      statusFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
      statusFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
      statusFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
      statusFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
      statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, statusFilter);
    }

    // Listen for updates to the playback.
    if (audioServiceReceiver == null)
    {
      IntentFilter statusFilter = new IntentFilter(
          "com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
      statusFilter.addAction(
          "com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
      statusFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
      statusFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
      statusFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
      statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
    }

    // Listen for ringtone updates.
    if (ringtoneReceiver == null)
    {
      IntentFilter statusFilter = new IntentFilter(
          "com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
      statusFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
      statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, statusFilter);
    }

    // Listen for updates to the playlist.
    if (playlistReceiver == null)
    {
      IntentFilter statusFilter = new IntentFilter(
          "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.PLAYLIST_LOADED");
      statusFilter.addAction(
          "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      statusFilter.addAction(
          "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.PLAYLIST_SAVED");
      statusFilter.addAction(
          "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      statusFilter.addAction(
          "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.broadcast.ERROR");
      statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, statusFilter);
    }
  }

  /** Brings the cache state of the playlist items up to date. */
  final class CacheSyncTask extends AsyncTask
  {
    public CacheSyncTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Read once: the main thread may replace or clear these fields while this runs.
      Playlist playlist = Podcast21918.this.playlist;
      AudioService audioService = Podcast21918.this.audioService;
      boolean changed = false;
      AudioCacheService audioCacheService = Podcast21918.this.audioCacheService;

      if (playlist != null && audioCacheService != null)
      {
        // Both network policies are read once per pass and applied to every item.
        boolean cacheAccessible = NetworkPolicy.isCacheAvailable();
        boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

        if (audioService != null)
        {
          // When the service plays another playlist, serverItem is an empty placeholder that items
          // are compared against.
          boolean equalToServerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem serverItem = equalToServerPlaylist ?
              audioService.getCurrentItem() : AudioItem.empty();

          int itemCount = playlist.size();
          // The loop checks isCancelled on each step, so the cancel in onStop ends it early.
          for (int i = 0; i < itemCount && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;
            String fromUri = item.uri;

            boolean isServerItem = item.isSameAs(serverItem);

            if (audioCacheService.contains(fromUri))
            {
              CacheItem cacheItem =
                  audioCacheService.getItem(fromUri);

              // Unpin files that no longer exist.
              if (cacheItem.pinned)
              {
                // A pinned item stays pinned only when the cache is accessible and its file
                // exists; otherwise it is unpinned.
                if (!(cacheAccessible && cacheFileExists(cacheItem.fileName)))
                {
                  audioCacheService.setPinned(fromUri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheState.DOWNLOADED)
              {
                if (cacheAccessible && cacheFileExists(cacheItem.fileName))
                  audioCacheService.setPinned(fromUri, true);
                else
                  audioCacheService.setStatus(fromUri, CacheState.NONE);
                changed = true;
              }

              CacheState status = cacheItem.state;
              // Queued downloads resume only when downloads are allowed, and only for remote,
              // non-live items.
              if (downloadAllowed && status == CacheState.QUEUED)
              {
                // Resume the queued download.
                if (item.isRemote() && !item.type.isLiveStream())
                  audioCacheService.download(item.uri, false);
              }
              else if ((status == CacheState.PLAYING ||
                  status == CacheState.STREAMING) &&
                  (!equalToServerPlaylist || !isServerItem))
              {
                // Only the item the service is playing may be marked as playing.
                audioCacheService.setStatus(fromUri,
                    CacheState.STOPPED);
                changed = true;
              }
            }

            // Mark the item the service is playing.
            if (equalToServerPlaylist && isServerItem)
            {
              // The service's current item is marked STREAMING or PLAYING while playing, or PAUSED
              // while paused; other states leave it alone.
              if (audioService.isPlaying())
              {
                if (audioService.isStreaming())
                {
                  audioCacheService.setStatus(fromUri,
                      CacheState.STREAMING);
                }
                else
                {
                  audioCacheService.setStatus(fromUri,
                      CacheState.PLAYING);
                }
                changed = true;
              }
              else if (audioService.isPaused())
              {
                audioCacheService.setStatus(fromUri,
                    CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only pinning is reconciled; playing marks and queued downloads are
          // left as they are.
          int itemCount = playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;
            String fromUri = item.uri;
            if (audioCacheService.contains(fromUri))
            {
              CacheItem cacheItem = audioCacheService.getItem(fromUri);
              if (cacheItem.pinned)
              {
                if (cacheAccessible && cacheFileExists(cacheItem.fileName))
                  continue;
                audioCacheService.setPinned(fromUri, false);
              }
              else
              {
                if (cacheItem.state != CacheState.DOWNLOADED)
                  continue;
                if (cacheAccessible && cacheFileExists(cacheItem.fileName))
                  audioCacheService.setPinned(fromUri, true);
                else
                  audioCacheService.setStatus(fromUri, CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // doInBackground returns a Boolean on every path, so unboxing here meets no null.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed)
      {
        // Something was updated, so refresh the list.
        if (playlistView != null)
        {
          RecyclerView.Adapter adapter =
              playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /** Saves the playlist. */
  private void savePlaylist()
  {
    // The intent carries only the filename; the playlist itself is placed in the manager's shared
    // holder before the service starts.
    Intent intent = new Intent(
        "com.mivorio.dev430593.app578365.Podcast21918.PlaylistManager.action.SAVE", null,
        this, Podcast21918_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Podcast21918_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /** Saves the scroll position of the list and the player state. */
  private void saveListState()
  {
    // -1 from findFirstCompletelyVisibleItemPosition (empty list, or no row fully shown) becomes
    // 0; nothing is written without a layout manager.
    int trackIndex = 0;
    if (layoutManager != null)
    {
      trackIndex =
          layoutManager.findFirstCompletelyVisibleItemPosition();
      if (trackIndex == -1)
        trackIndex = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", trackIndex);
          if (playlist != null)
          {
            // The state is stored by enum name and the current track may be -1.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /** Restores the scroll position of the list. */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // Defaults to row 0 when no position was saved.
      int trackIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(trackIndex);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The pending item is saved so onCreate knows a lookup was in flight and can restore the
    // picker flow.
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);

    outState.putString("LastBad7Html", lastBadHtml);

    // Save the dialog state.
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      // Save the scroll position of the track info dialog.
      View scrollView =
          trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The scroll position is read live from the open dialog; when it is closed, the last
        // stored value goes into the bundle unchanged.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Save the track info.
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save the status text.
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is retaining state; onPause resets the flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The settings screen's result code is ignored; the decision comes from checking write access
    // again, continuing to the storage step with the stored values or clearing them.
    if (requestCode == WRITE_SETTINGS_REQUEST)
    {
      if (canWriteSettings())
      {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
          requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
      }
      else
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is a REQUEST_* value that maps to a RingtoneManager type; the pending
    // values are cleared after any result, including codes handled by the superclass.
    switch (requestCode)
    {
      case REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int buttonSwatchColor)
  {
    // -1 means no swatch was found, and the previous color stays.
    if (swatchColor != -1)
      toolbarColor = swatchColor;
  }

  /** Request the storage permission. */
  private void requestStoragePermission(int ringtoneType, int trackIndex)
  {
    // Stored first because both the rationale dialog and onRequestPermissionsResult read them
    // later; the permission request code is the ringtone request value.
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Podcast21918.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
                    break;
                  default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialogInterface)
              {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
        // The rationale dialog makes the request itself when the user agrees, so this path stops
        // here.
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      return;
    }

    // Permission already granted.
    switch (ringtoneType)
    {
      case REQUEST_RINGTONE:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case REQUEST_NOTIFICATION:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case REQUEST_ALARM:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /** Asks the user to allow writing the system settings. */
  private void requestWriteSettings(int ringtoneType, int trackIndex)
  {
    // The positive button opens the system write-settings screen for this package with request
    // code 50, which onActivityResult handles; negative or cancel clear the pending values.
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
              {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                break;
              }
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /** Whether the external storage is available. */
  private static boolean isExternalStorageMounted()
  {
    // True only for MEDIA_MOUNTED; read-only media counts as not mounted.
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /** Gets the name of the ringtone/notification/alarm type. */
  private String getRingtoneTypeName(int ringtoneType)
  {
    // Accepts only the three RingtoneManager types and throws IllegalArgumentException for
    // anything else.
    int id;
    switch (ringtoneType)
    {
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
        throw new IllegalArgumentException("Invalid type: "
            + ringtoneType);
    }
    return getString(id);
  }

  /** Sets the selected item as the ringtone. */
  private void setAsRingtone(int trackIndex, int ringtoneType)
  {
    // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
    // telephony for TYPE_RINGTONE only, so notification and alarm sounds still work without a
    // phone. Each failure shows its own toast.
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null)
    {
      AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
          playlist.getItem(trackIndex) : null;
      if (audioItem == null)
      {
        Toast.makeText(this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        return;
      }

      // A live stream can't be used.
      if (audioItem.type.isLiveStream())
      {
        Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
        return;
      }

      // No ringtone without telephony.
      if (!hasTelephony() &&
          ringtoneType == RingtoneManager.TYPE_RINGTONE)
      {
        Toast.makeText(this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
        return;
      }

      // Do it.
      Intent intent = new Intent(this, SetRingtoneService.class);
      // The service receives the item, the playlist folder so asset paths can be formed, and the
      // ringtone type.
      intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER",
          playlist.folder);
      intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE",
          ringtoneType);
      startService(intent);
    }
    else
    {
      Toast.makeText(this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast21918_activity_title);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Passes the "material" key to the shared checker.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent activity class names come from a resource array.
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

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    // Supplies this activity's layout to the base class.
    setContentView(R.layout.audio_main);
  }

  /** Creates an intent that will automatically start playing the audio. */
  private static Intent createPlayIntent(
      Context context,
      Playlist playlist,
      int trackIndex,
      String title)
  {
    // Builds a PLAY intent for AudioService with track index, player type 2, playlist id, the
    // manager's action prefix and, when not empty, the title. A nested PendingIntent for the
    // manager's load of PLAYLIST_FILENAME is attached under its own fresh request code.
    Intent intent = new Intent(
        "com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast21918_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty())
      intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);

    Intent loadIntent = Podcast21918_PlaylistManager.createLoadIntent(
        context, PLAYLIST_FILENAME);
    intent.putExtra(
        "com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(
            context, RequestCodes.next(),
            loadIntent,
            0));
    return intent;
  }

  /** Creates a pending intent that will automatically start playing the audio. */
  static PendingIntent createPlayPendingIntent(
      Context context,
      Playlist playlist,
      int trackIndex,
      String title,
      int requestCode)
  {
    Intent intent = createPlayIntent(context, playlist, trackIndex, title);
    // Flags 0 return any existing PendingIntent with the same code and intent filter, extras
    // unchanged; callers pass RequestCodes.next() so each download gets its own intent.
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /* Start the episode activity with the track specified. */
  @Override
  public final void onEpisodeClick(int pos)
  {
    // A negative position, such as RecyclerView's -1 for no position, is ignored.
    if (pos < 0)
      return;

    Intent intent = new Intent(this, Podcast21918_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", pos);
    Podcast21918_PlaylistManager.setCurrentPlaylist(playlist);
    // The playlist goes into the manager's holder before the episode screen starts, which runs
    // through IntentLauncher handed to AdHelper.showInterstitial.
    AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
  }
}
