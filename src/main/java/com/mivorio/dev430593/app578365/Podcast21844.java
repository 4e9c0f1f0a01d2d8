/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist directly from resource arrays or asks the playlist manager service to load or expand
 * it. Those results come back as local broadcasts to PlaylistManagerReceiver, which adopts the new
 * playlist and hands it to the audio service. onStart binds both services and registers four local
 * receivers, and onStop undoes each step, so the two methods must stay paired. CacheSyncTask
 * reconciles cache entry states with network policy and the live playback item on a background
 * thread, while context menus, option menus and managed dialogs turn user actions into service
 * intents.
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

public class Podcast21844 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener
{
  /**
   * Read only in onCreateEpisodeMenu, where it decides whether the download and download-and-play
   * entries are offered for remote, uncached episodes. It is private and not assigned in this
   * class, so it keeps its initial value.
   */
  private static boolean allowDownloadOption = false;
  /**
   * -1 means the theme index has not been resolved yet; onCreate fills it from
   * ActivityHelper.getActivityIndex, and the share paths use it to get the activity title for the
   * fallback share text.
   */
  int themeId = -1;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent activity can be reached.
   */
  private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  /**
   * The ringtone request code and track index carried across the asynchronous permission dialogs,
   * the system settings screen and the permission result callback. -1 in either field means
   * nothing is pending, and each exit path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingIndex = -1;
  private boolean retainingConfig;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved in the
   * instance state so the item survives recreation.
   */
  private boolean needRefreshAction;
  /**
   * Set when showProgress runs before the refresh menu item exists, so onCreateOptionsMenu can
   * start the spinner once the item is created; it is also saved across recreation.
   */
  private boolean progressActive;
  /**
   * True when the resource arrays describe a playlist that the playlist manager must expand.
   * onRestart and onStop only talk to the manager when this is set.
   */
  private boolean playlistExpandable;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Track info dialog state: whether it is open, its scroll offset and the text of each section.
   * onSaveInstanceState stores these and onCreate restores them, so the managed dialog can be
   * refilled in onPrepareDialog after recreation.
   */
  boolean showingTrackInfo;
  private View infoDialogView;
  int infoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The episode whose metadata is being fetched while the progress dialog is up. It is saved under
   * GETTING_TRACK_INFO, and onPrepareDialog reads it to start or restart the fetch.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last stream whose info request failed with one of the remembered reason codes. It
   * is written from the task listener, which is why it is volatile. isNewBadHtml compares against
   * it to skip repeat requests.
   */
  volatile String lastBadHtml;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Track to start once both the playlist and the service are ready; -1 means none. It is taken
   * from the launch intent only on first creation and cleared after use in updateList or
   * onServiceConnected.
   */
  private int autoPlayTrack = -1;
  private boolean needsAutoPlay;

  /**
   * Wraps buildPlayIntent in a service PendingIntent. The caller supplies a fresh request code
   * because PendingIntents that differ only in their extras would otherwise resolve to the same
   * token and overwrite each other.
   */
  static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
   * playlist id when there is one, the playlist manager prefix and a non-empty title. It also
   * nests a PendingIntent that starts the playlist manager's load of the saved playlist file.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
  {
    Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
    if (playlist != null)
    {
      intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast21844_PlaylistManager.getPrefix());
    if (title != null && !title.isEmpty())
    {
      intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
    }

    Intent loadIntent = Podcast21844_PlaylistManager.createLoadIntent(context, "Podcast21844_playlist.json");
    // A new request code from RequestCodes.next() on each call keeps this load PendingIntent
    // distinct from the ones made on earlier calls.
    PendingIntent loadPendingIntent = PendingIntent.getService(
        context, 
        RequestCodes.next(),
        loadIntent,
        0);

    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    return intent;
  }

  /**
   * Builds the share text for one episode as "title (artist, album, date) uri" inside the
   * listening_to string. Each part inside the parentheses is included only if it is non-empty. For
   * example, title "Ep 1", artist "Ann", album "Show" and no date gives "Ep 1 (Ann, Show) "
   * followed by the uri. With no title, only the uri is used, and with neither the inner text is
   * empty.
   */
  private String describeTrack(AudioItem audioItem)
  {
    String trackDescription = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      
      if (title != null && title.length() > 0)
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String yearStr = audioItem.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = yearStr != null && yearStr.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          // The parentheses are added only when at least one of artist, album or date is present,
          // so a bare title is followed directly by the space and the uri.
          title += " (";
  
          if (hasArtist)
          {
            title += artist;
    
            if (hasAlbum)
            {
              title += ", " + album;
            }
            if (hasYear)
            {
              // The date string is parsed and shown as an abbreviated calendar date with no time
              // of day, formatted for this context's locale.
              Date date = DateParser.parse(yearStr);
              title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasAlbum)
          {
            title += album;
            
            if (hasYear)
            {
              Date date = DateParser.parse(yearStr);
              title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasYear)
          {
            Date date = DateParser.parse(yearStr);
            title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }
          title += ")";
        }
        
        if (title.length() > 0)
        {
          title += " ";
        }
        trackDescription = title + audioItem.uri;
      }
      else
      {
        String url = audioItem.uri;
        
        if (url != null && url.length() > 0)
        {
          trackDescription = audioItem.uri;
        }
      }
    }
    String nowPlaying = getString(R.string.listening_to, trackDescription);
    
    return nowPlaying;
  }

  /**
   * Either performs the ringtone action at once when storage write permission is already held, or
   * starts the permission flow. pendingRequestCode and pendingIndex are stored first because the
   * answer comes back later through onRequestPermissionsResult, which reads pendingIndex to find
   * the track.
   */
  private void saveWithStoragePermission(int requestCode, int index)
  {
    pendingRequestCode = requestCode;
    pendingIndex = index;
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale should be shown (the user declined before), an
      // explanatory dialog comes first and the real request is only made from its OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads the field rather than the method argument because this listener runs after
                // the method has returned; the same code is handed back to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Podcast21844.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              // Declining or any other button abandons the pending request so a later grant cannot
              // act on a stale index.
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingIndex = -1;
          }
        };
        showPermissionDialog(message, clickListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      // Maps each request code to its RingtoneManager type. A code outside the three cases does
      // nothing, but the pending state is still cleared below.
      switch (requestCode)
      {
        case SET_AS_RINGTONE_REQUEST_CODE:
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_AS_SOUND_REQUEST_CODE:
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_AS_ALARM_REQUEST_CODE:
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing the maximum age in
   * milliseconds. Answers arrive as manager broadcasts handled by PlaylistManagerReceiver, where
   * PLAYLIST_NOT_LOADED leads on to expandPlaylist.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.action.LOAD", null, this, Podcast21844_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast21844_playlist.json");
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the track info fields from a finished stream lookup and opens the info dialog. The work
   * is posted to handler, which was created with the activity, so the dialog calls run on the main
   * thread even when the listener fires elsewhere.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    // The fetch is finished, so the task and pending item are cleared first; otherwise a recreated
    // activity would restart the lookup from onPrepareDialog.
    trackInfoTask = null;
    pendingTrackItem = null;
 
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public final void run()
        {
          removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
          // The shared StreamInfo.empty() instance is compared by identity and treated like null:
          // only the item's own title is shown and the status section stays empty.
          if (info != null && info != StreamInfo.empty())
          {
            String lineEnd = System.getProperty("line.separator");
            
            // When the stream reports a current song, it goes under the episode title after a
            // blank line; otherwise only the episode title is shown.
            boolean hasDescription = info.getSongTitle().length() > 0;
            
            if (hasDescription)
            {
              trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;  
            }
            // Five lines: online or offline (status non-zero means online), current and unique
            // listeners, peak listeners, maximum listeners and bitrate. onPrepareDialog hides the
            // whole section when this string is empty.
            trackInfoShoutcast =
              getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
              getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
              getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream lookups provide no artist, album or year, so these are blanked and their dialog
          // sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * The playlist shown in the list and handed to the audio service. It is replaced when the
   * manager reports a load or an expansion.
   */
  private Playlist playlist;
  private AudioService audioService;
  private LoadTask activeTask;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * The last error or status line shown in the track title view; it is saved so onCreate can show
   * it again after recreation.
   */
  private String statusText;

  private int toolbarColor;

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

  private int displayRotation = -1;

  /**
   * These codes serve both as permission request codes and as selectors for the ringtone type in
   * saveWithStoragePermission and onRequestPermissionsResult. 50 is the activity result code for
   * the write settings screen, handled in onActivityResult.
   */
  private static final int SET_AS_RINGTONE_REQUEST_CODE = 1;
  private static final int SET_AS_SOUND_REQUEST_CODE = 2;
  private static final int SET_AS_ALARM_REQUEST_CODE = 3;
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  /**
   * Overwritten in onStart with the default play mode from PodcastPreferences.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  /**
   * Keys for onSaveInstanceState and onCreate. Renaming one means state saved under the old key is
   * not found on restore.
   */
  private static final String LAST_BAD_HTML = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  private static final String STATUS_TEXT = "StatusText";

  /**
   * A single Toast is reused so that repeated repeat-mode taps replace the text instead of queuing
   * a new toast each time.
   */
  private Toast toast = null;

  private int unsetTrackIndex = -536870913;
  private int unsetSeekPosition = -536870913;

  /**
   * serviceStarted marks that bindService has been called in this start cycle, so onStart does not
   * bind twice while the connection is pending. onStop unbinds when either flag is set and then
   * clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;

  /**
   * The cache service counterparts of the audio flags, with the same pairing between onStart and
   * onStop.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private boolean cacheStarted;

  /**
   * Gate which context menu entries appear and whether the share context action is handled. The
   * ringtone-family flags also guard the matching cases in onContextItemSelected.
   */
  private boolean allowRingtoneOption = false;
  private boolean allowNotificationOption = false;
  private boolean allowAlarmOption = false;
  private boolean allowShareOption = false;
  private boolean showShareAction = false;

  /**
   * Alternates on each blinker run, so the current time view toggles between visible and
   * invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Binding hands back a WeakBinder whose reference yields the service instance.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    // Called when the connection with the service is established
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // Because we have bound to a local service,
      // we know it's an object.
      WeakBinder binder = (WeakBinder) service;
      // A weak reference can yield null once the service is gone, which is why the hand-off below
      // checks audioService.
      audioService = (AudioService) binder.reference.get();
      serviceBound = true;
      // If the service already holds a non-empty playlist for the same podcast, its instance is
      // adopted so its current index and state carry over. If the service holds nothing, this
      // activity's playlist is pushed to it. A non-empty, different playlist is left playing
      // untouched.
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist  != null && servicePlaylist .size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }
        // Once the service is known, the cache entries can be matched against its current item.
        startCacheSync();
        // A specific track from the launch intent takes priority over a plain autoplay request,
        // which starts from track 0.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsAutoPlay = false;
        }
        else if (needsAutoPlay)
        {
          playTrack(0);
          needsAutoPlay = false;
        }
      }
      // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the go-to-current-track
      // item now that the service is known.
      supportInvalidateOptionsMenu();
    }

    // Called when the connection with the service disconnects
    public final void onServiceDisconnected(ComponentName className)
    {
      // Only the flag is cleared; the audioService field keeps its reference until onDestroy sets
      // it to null.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // Called when the connection with the service is established

    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // Because we have bound to a local service,
      // we know it's an object.
      WeakBinder binder = (WeakBinder) service;
      cacheService = (AudioCacheService) binder.reference.get();
      cacheBound = true;

      // Points the cache service at the shared cache file and preloads this podcast's own file.
      // Each LOADED broadcast for either name makes AudioCacheServiceReceiver rerun the sync and
      // redraw.
      cacheService.switchFile("audio_cache.dat");
      cacheService.preloadFile("Podcast21844_cache.dat");

      // Marks the audio service active again when it is already playing this podcast's playlist.
      if (audioService != null && playlist != null)
      {
        if (playlist.isSamePlaylist(audioService.getPlaylist()))
        {
          audioService.setActive(true);
        }
      }

      // Rows need the cache service to show download state, so the adapter gets it as soon as the
      // binding completes.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCacheService(cacheService);
      }

      startCacheSync();
    }

    // Drops the cache references and detaches the adapter so rows stop querying a service that is
    // gone.
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      activeTask = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCacheService((LoadTask) null);
      }
    }
  };

  /**
   * Each run toggles the visibility of the elapsed time view, giving it a blinking effect.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position, moves the seek bar and writes the elapsed time. It reschedules
   * itself after 1000 ms only while the service is playing, so it stops on its own once playback
   * pauses or stops.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (audioService != null && seekBar != null)
      {
        int position = audioService.getPosition();
       
        // -1 means the service has no position to report. The time text then reads 0:00, and
        // ProgressBar clamps the negative progress to the bar's minimum.
        if (position != -1)
        {
          seekBar.setProgress(position);
          if (currentTimeView == null)
          {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null)
          {
            currentTimeView.setText(FormatUtils.formatDurationMillis(position));
          }
        }
        else
        {
          seekBar.setProgress(position);
          if (currentTimeView == null)
          {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null)
          {
            currentTimeView.setText("0:00");
          }
        }
        
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Shared by the receiver's intent filter in onStart and the action checks in
   * AudioServiceReceiver, so both always use the same action strings.
   */
  private static final String POSITION_CHANGED_ACTION = "com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED";
  private static final String TRACK_CHANGED_ACTION = "com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED";

  /**
   * Sets up the list, restores saved dialog and progress state, then obtains the playlist in one
   * of three ways: a fresh manager load, direct construction from resources, or waiting for a
   * manager job already in progress.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    
    // Obtained before anything else so the receivers registered in onStart and unregistered in
    // onStop use the same manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Podcast21844_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The theme index is resolved only once per instance.
    if (themeId == -1)
    {
      themeId = ActivityHelper.getActivityIndex(this);
    }

    // A pending metadata fetch counts as showing track info too; either case changes the maximum
    // age passed to the playlist load below.
    boolean wasShowingTrackInfo = false;
    if (bundle != null)
    {
      wasShowingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = wasShowingTrackInfo;
      lastBadHtml = bundle.getString(LAST_BAD_HTML);
      pendingTrackItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
      if (pendingTrackItem != null)
      {
        wasShowingTrackInfo = true;
      }
      trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
      trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
      infoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = bundle.getString(STATUS_TEXT);
      // A restored status message is put back into the track title view straight away.
      if (statusText != null)
      {
        showStatusText(statusText);
      }
      // Restores the deferred spinner flag so onCreateOptionsMenu can expand the refresh action
      // once the menu exists.
      progressActive = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    // Launch extras are read only on first creation; on recreation the bundle is non-null, so a
    // rotation does not trigger autoplay again.
    if (intent != null && bundle == null)
    {
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // needsAutoPlay starts false, so autoplay happens here only through an explicit
    // AUTO_PLAY_TRACK extra.
    needsAutoPlay = false;
    // When the manager is idle, expandability is decided from the track type and file arrays. An
    // expandable playlist is requested from the manager's saved file, and its result arrives later
    // by broadcast. Otherwise the playlist is built from the arrays at once.
    if (!Podcast21844_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21844_track_types, R.array.Podcast21844_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. The maximum age is 0 when track info was
        // showing or pending before recreation.
        long maxAgeMillis = !showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L;
        requestPlaylistLoad(maxAgeMillis);
      }
      else
      {
        // Uses the same name, modes and detail activity as expandPlaylist; changing one of these
        // without the other makes the two construction paths produce different playlists.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast21844/podcast_playlist_30";
        builder = builder.addTracks(this, R.array.Podcast21844_track_files, R.array.Podcast21844_track_titles, R.array.Podcast21844_track_descriptions, R.array.Podcast21844_track_types);
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21844_Episode";
        playlist = builder.build();
        updateList();
      }
    }
    else
    {
      // The manager is busy. On a fresh start the flags are computed; on recreation the restored
      // values are kept. The reply broadcast will deliver the playlist.
      if (bundle == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21844_track_types, R.array.Podcast21844_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If the busy job is an expansion, the spinner is shown. showProgress defers it through
      // progressActive when the menu is not created yet.
      boolean expanding = Podcast21844_PlaylistManager.isExpanding(this);
      if (expanding)
      {
        showProgress();
      }
    }
    
    // While this activity is in the foreground, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation time.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Returns the label for a RingtoneManager type. Any type other than ringtone, notification or
   * alarm throws IllegalArgumentException, so callers pass only types taken from the request-code
   * mapping.
   */
  private String ringtoneTypeName(int type)
  {
    int resId;
    switch (type)
    {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Evaluates to "podcast_event".
   */
  private static String analyticsEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Starts a manager EXPAND job that fills the playlist from the four resource arrays and saves it
   * to the playlist file afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives in PlaylistManagerReceiver.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21844_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Podcast21844/podcast_playlist_30";
    builder.expandMode = Playlist.ExpandMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21844_Episode";
    Playlist playlist = builder.build();
    // The freshly built, empty playlist is published as the manager's current playlist before the
    // service starts; the PLAYLIST_EXPANDED handler later reads it back through
    // getCurrentPlaylist.
    Podcast21844_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21844_track_files);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21844_track_titles);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21844_track_descriptions);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21844_track_types);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast21844_playlist.json");
    // Asks the manager to write the expanded playlist to the playlist file, which the LOAD path in
    // requestPlaylistLoad reads on later starts.
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showProgress();
  }

  /**
   * Binds the playlist to the RecyclerView, restores the saved scroll position and then runs any
   * pending autoplay. Autoplay needs both the playlist and the service; if the service is not
   * connected yet, onServiceConnected performs it instead.
   */
  private void updateList()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The adapter is created once; later calls swap in the new playlist and, when bound, the cache
    // service.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast21844));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (cacheService != null)
        {
          adapter.setCacheService(cacheService);
        }
      }
    }

    restoreScrollPosition();
    
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playerPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay starts only when the player is stopped, or paused on a different playlist, so a
        // paused session of this same playlist is left alone.
        if (audioService.isStopped() || (audioService.isPaused() && !playerPlayingPlaylist))
        {
          playTrack(autoPlayTrack);
        }
        // The requested track is consumed even when the player state blocked it.
        autoPlayTrack = -1;
      }
      else
      {
        // Nothing was requested; needsAutoPlay is already false, so the early return skips nothing
        // that matters.
        if (!needsAutoPlay)
        {
          return;
        }
        boolean playerPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playerPlayingPlaylist))
        {
          playTrack(0);
        }
      }
      needsAutoPlay = false;
    }
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // The starting value is not null, so the method returns SEQUENTIAL on every call; the playlist
    // builders and the receiver apply this mode.
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        // Default mode for Podcast
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Scrolls to the first row recorded by savePlaybackState. getPreferences keys the file by this
   * activity class, and the default 0 means the top of the list.
   */
  private void restoreScrollPosition()
  {
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Records the first fully visible row together with the playlist state and current index. It
   * runs from onPause and before a refresh, so the list can return to the same spot.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // NO_POSITION, for example when the list is empty or no row fits entirely on screen, is
      // stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
      {
        index = 0;
      }
      
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before the activity may be
          // stopped.
          editor.commit();
        }
      }
    }
  }

  /**
   * Reacts to playlist manager results. Loaded or expanded playlists replace the current one and
   * are re-attached to the audio service; a failed load starts an expansion; an expansion error
   * stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced: true when the service has no playlist or
        // plays the old one, meaning it should be moved onto the loaded list as well.
        final boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        // The manager shares the loaded playlist through this static accessor rather than through
        // the broadcast's extras.
        Playlist loadedPlaylist = Podcast21844_PlaylistManager.getCurrentPlaylist();
        
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylistToService(playlist);

          updateList();
          // Saves the loaded list back through the manager; the PLAYLIST_SAVED answer is ignored
          // below.
          savePlaylist();
          if (wasPlayingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be used, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same hand-off as the loaded case, except that the manager already saved the list itself
        // because SAVE_AFTER_EXPANDING was set.
        final boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist loadedPlaylist = Podcast21844_PlaylistManager.getCurrentPlaylist();
        
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          attachPlaylistToService(playlist);

          updateList();
          if (wasPlayingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // Runs even when no playlist came back, so the spinner always stops after an expansion
        // reply.
        hideProgress();
      }
      else if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
  
        if (statusMessage != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant, so the manager must send an exact enum name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
          switch (status)
          {
            case ERROR_EXPANDING:
              hideProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Moves the service onto a reloaded copy of the podcast while keeping its position. If the
   * service plays another podcast, nothing changes; otherwise the current track index and playback
   * state are copied into the new list before it is handed to the service.
   */
  private void attachPlaylistToService(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      // With no service playlist, the new list is handed over as it is, with its own index and
      // state.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        if (!servicePlaylist.isEqualTo(playlist))
        {
          // Both callers set the playlist field to newPlaylist before calling, so this compares
          // the service's list against the new one.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            // Returning here leaves the service's playlist in place and skips setPlaylist
            // entirely.
            return;
          }
          // Find the track the service is playing in the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          // The service's stored index is trusted only if it points at the item the service
          // reports as current in the new list as well. Otherwise the item is looked up again, first
          // by identity and then by URL, because the reloaded list may hold new objects for the
          // same episodes.
          if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // If the item could not be found (-1), the new list keeps its own current index.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Playback state is copied for the same podcast whether or not the two lists were equal.
        newPlaylist.state = audioService.getPlaybackState();
      }
      // Reached when the service had no playlist or when it plays the same podcast.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Asks the manager to write the current playlist to the playlist file. The shared current
   * playlist is set before the service is started, so the manager sees this activity's list.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.action.SAVE", null, this, Podcast21844_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast21844_playlist.json");
    Podcast21844_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Each call starts a new CacheSyncTask and overwrites the field, so onStop cancels only the
   * latest one. AsyncTask.execute runs tasks one after another on a single background thread.
   */
  private void startCacheSync()
  {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.execute(new Void[0]);
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the resolved path exists
   * on disk. The field is read once, so a disconnect on the main thread during the call cannot
   * change the answer halfway.
   */
  private boolean cachedFileExists(String fileName)
  {
    AudioCacheService cache = cacheService;
    return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
  }

  @Override
  public final void onEpisodeClick(int index)
  {
    // Negative indexes, such as a row that no longer maps to an item, are ignored.
    if (index < 0)
    {
      return;
    }
    Intent intent = new Intent(Podcast21844.this, Podcast21844_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    // The detail activity gets the playlist through the manager's static slot; the intent carries
    // only the index.
    Podcast21844_PlaylistManager.setCurrentPlaylist(playlist);
    // The launch goes through the interstitial helper together with an IntentLauncher that wraps
    // the detail intent.
    AdHelper.showInterstitial(Podcast21844.this, new IntentLauncher(Podcast21844.this, intent));
  }

  /**
   * Refreshes rows on cache status changes, reports deletions of this podcast's episodes, reruns
   * the cache sync when one of its two cache files finishes loading, and shows cache errors.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String filePath = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
        if (filePath != null && filePath.length() > 0 && playlist != null)
        {
          playlist.indexOfUri(filePath);
        }
      }
      else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
      {
        // A deletion is reported only if the removed uri belongs to this playlist, so deletions
        // for other podcasts stay silent.
        String filePath = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
        if (filePath != null && filePath.length() > 0 && playlist != null)
        {
          int trackIndex = playlist.indexOfUri(filePath);
          if (trackIndex != -1)
          {
            Toast.makeText(Podcast21844.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
        if (fileName != null)
        {
          // Only the shared file and this podcast's file trigger a new sync; LOADED broadcasts for
          // other files are ignored.
          if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21844_cache.dat"))
          {
            startCacheSync();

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
        // Empty or missing messages produce no toast.
        String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
        
        if (message != null && message.length() > 0)
        {
          Toast.makeText(Podcast21844.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Registered and unregistered together with the other receivers; neither the success nor the
   * error action changes anything here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Applies audio service broadcasts to the list, seek bar, time view and status line, but only
   * while the service is playing this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      
      // Only accept broadcasts if app is using the audio service to play the current playlist.
      boolean isPlayingPlaylist = isPlayingPlaylist();
      // Broadcasts about another podcast's playback are dropped so they cannot move this screen's
      // seek bar or status text.
      if (!isPlayingPlaylist)
      {
        return;
      }

      // Any playback state change redraws every row so the play indicators follow the service.
      if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
        intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if (POSITION_CHANGED_ACTION.equals(action))
      {
        // The position extra defaults to 0 when missing, so the bar returns to the start.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
  
          seekBar.setProgress(position);
          if (currentTimeView == null)
          {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null)
          {
            currentTimeView.setText(FormatUtils.formatDurationMillis(position));
          }
        }
      }
      else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Ignore now playing text changes for this music service.
      }
      else if (TRACK_CHANGED_ACTION.equals(action))
      {
      }
      else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
      {
        // showStatusText also stores the message, so it is restored after recreation.
        String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
  
        if (message != null)
        {
          showStatusText(message);
        }
      }
    }
  }

  /**
   * Makes index the current track, then asks the bound service to play it, resuming from the
   * position the cache service stored for that uri. Nothing is sent when the adapter, the item or
   * the service is missing, although the playlist index has already changed.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null)
    {
      // The item is taken from the adapter, so adapter positions must match playlist indexes.
      audioItem = (AudioItem) adapter.getItem(index);
    }
    
    if (audioItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast21844.this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
        if (cacheService != null)
        {
          // Only non-negative progress is passed as SEEK_TO; for example, a stored 0 restarts from
          // the beginning and a negative value leaves the seek out.
          int seekTo = cacheService.getProgress(audioItem.uri);
          if (seekTo >= 0)
          {
            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
          }
        }
        // The service is started as well as bound, so playback can continue after the activity
        // unbinds in onStop.
        startService(serviceIntent);
        
        // Dropping the cached view makes the next showStatusText look the title view up again.
        trackTitleView = null;
        if (!serviceBound)
        {
          serviceStarted = true;
          bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Handles the transport buttons. Play, pause and stop go straight to the service. Previous and
   * next go to the service only while it plays this playlist; otherwise they just move the
   * playlist's own index and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
   * back to OFF.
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
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast21844.this, audioService.getClass());
          // Play resumes at the playlist's current index, or track 0 when there is no playlist.
          serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
          startService(serviceIntent);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast", "Play", "Podcast21844");
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Podcast21844.this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast21844.this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (viewId == R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Podcast21844.this, audioService.getClass());
          startService(serviceIntent);
        }
        else
        {
          // Without service playback, the selection moves locally and no audio starts.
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
            Toast.makeText(Podcast21844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, Podcast21844.this, audioService.getClass());
          startService(serviceIntent);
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
            Toast.makeText(Podcast21844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        boolean isCurrentShuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
        if (isCurrentShuffleMode)
        {
          getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Without a playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode stateRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (stateRepeatMode)
        {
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

  /**
   * Applies the repeat mode to the service and the playlist and stores its enum name under
   * REPEAT_MODE. The toast appears only for a non-empty message, so menu-driven changes, which
   * pass null, are silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    
    // A named preferences file shared by name, unlike the activity-private file used for the
    // scroll position.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);  

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      if (message != null && message.length() > 0)
      {
        // Created lazily once and reused; later calls only change its text before showing it
        // again.
        if (toast == null)
        {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * OK and Cancel share one listener that tells them apart by the button id; dismissing by back or
   * outside touch goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * False for a null url or for the url that last failed, true otherwise, including when no
   * failure has been recorded.
   */
  private boolean isNewBadHtml(String url)
  {
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * Stores the text for onSaveInstanceState and shows it in the track title view, which is looked
   * up lazily and cached until playTrack or onStop clears it.
   */
  private void showStatusText(String statusText)
  {
    this.statusText = statusText;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * Builds the per-row context menu. The group id names the action and the item id carries the
   * track index, which onContextItemSelected reads back. An invalid index yields an empty menu;
   * without a bound cache service only the share entry can appear.
   */
  @Override
  public final void onCreateEpisodeMenu(ContextMenu menu, int index)
  {
    boolean trackIndexIsValid = playlist != null && playlist.isValidIndex(index);
    
    if (trackIndexIsValid)
    {
      AudioItem audioItem = playlist.getItem(index);
      
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Every play, stream and download entry depends on cache state, so none is offered until the
      // cache service is bound.
      if (cacheService != null)
      {
        // Remote episodes that are neither local files nor cached get the download and stream
        // entries; local or cached ones get the simpler play set in the else branch.
        if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri))
        {
          if (allowDownloadOption)
          {
            CacheItem.CacheState downloadState = cacheService.getStatus(audioItem.uri);
            // Download is offered only when the episode is not queued, downloading, downloaded or
            // playing. Download-and-play is additionally left out while it is streaming.
            boolean canDownload = downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING
                && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
            if (canDownload)
            {
              if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
              {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            }
          }
          // Cancel appears only during an active download.
          if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
          {
            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheState streamState = cacheService.getStatus(audioItem.uri);
          // Stream is hidden while the episode is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
              && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
          if (canStream)
          {
            menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
          }
          // A row is the current track only if the service plays this same playlist and the row is
          // that playlist's current index.
          boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
          if (isCurrentTrack && audioService.isPlaying())
          {
            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
          }
          // Stop and a rewind that needs an actual position appear for the current track while
          // playing or paused. Other rows get rewind only when the cache holds progress for them.
          if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
          {
            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0)
            {
              menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getProgress(audioItem.uri) > 0)
          {
            // Rewind for a non-current row resets the stored progress only, as handled in
            // onContextItemSelected.
            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          // Show just these menu items if the audio is local or cached already.
          boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
          // This branch uses the playlist's own state, which attachPlaylistToService copies from
          // the service, instead of asking the service directly.
          AudioService.PlaybackState state = playlist.state;
          // Play is offered unless this row is the current track and is already playing.
          if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
          {
            menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
          }
          if (isCurrentTrack)
          {
            // Pause is offered while playing and while the player is still preparing.
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
            {
              menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
            }
            
            if (state != AudioService.PlaybackState.Stopped)
            {
              menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0)
            {
              menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getProgress(audioItem.uri) > 0)
          {
            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only when a cached file exists for this uri.
          if (audioItem != null && cacheService.isCached(audioItem.uri))
          {
            menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      // Share is independent of cache state and is added for any valid index.
      if (allowShareOption)
      {
        menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Group ids select the action in onContextItemSelected and must stay distinct from the ids 1 to
   * 6 defined near the end of the class, because one switch dispatches on all of them.
   */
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
   * Dispatches a context menu choice using the group id as the action and the item id as the track
   * index.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
 
    // Items without an id are not from onCreateEpisodeMenu, so the base class handles them.
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
 
    switch (groupId)
    {
      case MENU_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null)
        {
          // Only remote episodes that are not live streams can be downloaded; other items fall
          // through silently.
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
          {
            // A fresh request code keeps this play PendingIntent distinct from any earlier one for
            // another episode.
            int requestCode = RequestCodes.next();
            PendingIntent playIntent = pendingPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
            if (playIntent != null)
            {
              // When bound, the cache service is asked directly to fire playIntent after the
              // download. Otherwise a DOWNLOAD intent carries the same PendingIntent as
              // AUTOPLAY_INTENT, so the service can be started even while unbound.
              if (cacheService != null)
              {
                cacheService.downloadFile(audioItem.uri, false, true, playIntent);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
                startService(intent);
              }

              analyticsEventName();
              getActivityTitleForAnalytics();

              Analytics.trackEvent("Podcast", "Play", "Podcast21844");
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case MENU_GROUP_DOWNLOAD:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            // A plain download without autoplay; the same remote, non-live rule applies as for
            // download-and-play.
            if (audioItem.isRemote() && !audioItem.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.download(audioItem.uri, false);
              }
              else
              {
                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;
      case MENU_GROUP_SHARE:
        if (allowShareOption)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              String currentlyPlaying = describeTrack(audioItem);
              // Falls back to the activity title when the description comes back empty.
              if (currentlyPlaying.length() == 0)
              {
                currentlyPlaying = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, currentlyPlaying);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      case MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case MENU_GROUP_DELETE:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      // Setting a sound runs in two stages: the write settings permission first (only on API 23
      // and later), then storage permission, then setAsRingtone. pendingRequestCode and
      // pendingIndex carry the choice through both stages.
      case MENU_GROUP_RINGTONE:
        if (allowRingtoneOption)
        {
          if (canWriteSettings())
          {
            // Allow user to set it as ringtone, notification sound or alarm sound.
            saveWithStoragePermission(SET_AS_RINGTONE_REQUEST_CODE, itemId);
          }
          else
          {
            requestWriteSettingsPermission(SET_AS_RINGTONE_REQUEST_CODE, itemId);
          }
        }
        break;
      case MENU_GROUP_SOUND_FILE:
        if (allowNotificationOption)
        {
          if (canWriteSettings())
          {
            // Allow user to set it as ringtone, notification sound or alarm sound.
            saveWithStoragePermission(SET_AS_SOUND_REQUEST_CODE, itemId);
          }
          else
          {
            requestWriteSettingsPermission(SET_AS_SOUND_REQUEST_CODE, itemId);
          }
        }
        break;
      case MENU_GROUP_ALARM:
        if (allowAlarmOption)
        {
          if (canWriteSettings())
          {
            // Allow user to set it as ringtone, notification sound or alarm sound.
            saveWithStoragePermission(SET_AS_ALARM_REQUEST_CODE, itemId);
          }
          else
          {
            requestWriteSettingsPermission(SET_AS_ALARM_REQUEST_CODE, itemId);
          }
        }
        break;
      // Stream and play run the same path; the service decides how the item's uri is opened.
      case MENU_GROUP_STREAM:
      case MENU_GROUP_PLAY:
        playTrack(itemId);
        
        analyticsEventName();
        getActivityTitleForAnalytics();
        
        Analytics.trackEvent("Podcast", "Play", "Podcast21844");
        break;
      case MENU_GROUP_PAUSE:
        // Pause and stop act only when the chosen row is the service's current track in this
        // playlist; other rows are ignored.
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)))
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)))
        {
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // For the current track, the player seeks to 0 and the stored progress is reset. For any
      // other row, only the stored progress is reset, which needs a bound cache service. Rows are
      // redrawn only when something changed.
      case MENU_GROUP_REWIND:
        if (audioService != null && playlist != null)
        {
          boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
          boolean done = false;
          if (isCurrentTrack)
          {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(itemId), 0);
            }
            done = true;
          }
          else
          {
            if (cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(itemId), 0);
              done = true;
            }
          }
          if (done)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // The fetch does not start here: showing the progress dialog calls onPrepareDialog, which
      // reads pendingTrackItem and launches the right task.
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            pendingTrackItem = audioItem;
            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onDestroy()
  {
    // cancel(true) also interrupts the task's thread, so a late result cannot open a dialog on a
    // destroyed activity.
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
  public void onPause()
  {
    super.onPause();
    // The scroll position is saved on each pause, so it is restored even if the process is later
    // killed.
    savePlaybackState();
    retainingConfig = false;
  }

  /**
   * A grant runs the ringtone action for pendingIndex with the type chosen by the request code. A
   * denial does nothing, and unknown codes go to the base class. The pending state is cleared for
   * every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case SET_AS_RINGTONE_REQUEST_CODE:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Allow user to set it as ringtone, notification sound or alarm sound.
          setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case SET_AS_SOUND_REQUEST_CODE:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Allow user to set it as ringtone, notification sound or alarm sound.
          setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case SET_AS_ALARM_REQUEST_CODE:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Allow user to set it as ringtone, notification sound or alarm sound.
          setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingIndex = -1;
  }

  /**
   * For expandable playlists, re-syncs with the manager's persisted status when returning to the
   * activity: an EXPANDED status runs a fresh expansion, and a SAVED status loads the file if it
   * is at most one day old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Podcast21844_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the flag
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog, progress and status state that onCreate reads back. The pending metadata
   * item is written only when a fetch is under way.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null)
    {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing;
    // otherwise the key is absent and onCreate falls back to 0.
    if (showingTrackInfo && infoDialogView != null)
    {
      View scrollView = infoDialogView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        infoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * True only when the bound service's playlist is this podcast's playlist.
   */
  private boolean isPlayingPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Binds the audio and cache services once per start cycle and registers the four local
   * receivers. Each receiver is registered only when its field is null, which onStop restores by
   * unregistering and clearing it.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getDefaultPlayMode(this);
    // The audio service is only bound here, not started; playTrack and the play button start it
    // when playback is requested.
    if (!serviceBound && !serviceStarted)
    {
      serviceStarted = true;
      Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // When the cache is already bound from an earlier cycle, only its files are re-pointed in the
    // else branch.
    if (!cacheBound && !cacheStarted)
    {
      cacheStarted = true;
      Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      // Starting before binding keeps the cache service alive after onStop unbinds. BIND_IMPORTANT
      // raises the service's priority while bound.
      bindService(cacheIntent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
    }
    else
    {
      if (cacheBound)
      {
        if (cacheService != null)
        {
          cacheService.switchFile("audio_cache.dat");
          cacheService.preloadFile("Podcast21844_cache.dat");
        }
      }
    }

    // Cache broadcasts for downloads, status, deletions, file loads, cancellations and errors all
    // go to AudioCacheServiceReceiver.
    if (cacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null)
      {
        broadcastManager.registerReceiver(cacheServiceReceiver, filter);
      }
    }

    // The position and track action strings are the same constants that AudioServiceReceiver tests
    // against.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction(POSITION_CHANGED_ACTION);
      filter.addAction(TRACK_CHANGED_ACTION);
      filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Playlist manager replies are received only between onStart and onStop, so a load or
    // expansion finishing while the activity is stopped goes unseen until onRestart re-syncs.
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev430593.app578365.Podcast21844.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Tears down in a fixed order. The playlist is saved unless the manager is busy, the sync is
   * cancelled, and the audio service is unbound. Then the cache state is saved, and the cache
   * service is unbound and cleared. Finally the receivers are unregistered and view references
   * dropped.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    
    // Saving is skipped while the manager is saving or expanding.
    if (playlistExpandable)
    {
      boolean playlistSaving = Podcast21844_PlaylistManager.isSavingOrExpanding(this);
      if (!playlistSaving)
      {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceStarted)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
    {
      adapter.setCacheService((LoadTask) null);
    }
    // Must run before cacheService is set to null below, because it receives the service
    // reference.
    AudioCacheService.requestSave(this, cacheService);

    // Clearing both flags lets the next onStart bind again.
    if (cacheBound || cacheStarted)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheStarted = false;
      cacheService = null;
    }
    if (cacheServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The views are looked up again on next use, so no stale view from this cycle is kept.
    trackTitleView = null;
    seekBar = null;
    // Collapses the refresh action and clears the deferred flag.
    hideProgress();
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast21844_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  /**
   * Reloads the banner into the same layout that onCreate used.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Fills managed dialogs each time they are shown, including when the framework re-shows them
   * after recreation. The track info dialog shows only non-empty sections. The progress dialog
   * starts the metadata fetch suited to the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG_ID)
    {
      if (showingTrackInfo && infoDialogView != null)
      {
        TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty or missing title falls back to the track_has_no_title string.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
 
        View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
        View artistLine = infoDialogView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text are shown or hidden together, so an empty field
        // leaves no stray heading.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
 
        View albumHeading = infoDialogView.findViewById(R.id.album_heading);
        View albumLine = infoDialogView.findViewById(R.id.album_line);
        TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
 
        View yearHeading = infoDialogView.findViewById(R.id.year_heading);
        View yearLine = infoDialogView.findViewById(R.id.year_line);
        TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        
        View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
 
        View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
        View descriptionLine = infoDialogView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
        // Only the description section restores the saved scroll offset.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted so it runs after layout; ScrollView.scrollTo clamps to the content height,
              // and before the text is measured the offset would clamp to 0.
              scrollView.post(new Runnable()
              {
                public void run()
                {
                  scrollView.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == GETTING_TRACK_INFO_DIALOG_ID)
    {
      // Without a pending item, the dialog is removed and a toast reports that no info is
      // available.
      AudioItem item = pendingTrackItem;
      
      if ( item != null)
      {
        // Live streams are queried remotely for stream status. Assets are read through a file
        // descriptor, and other items by their uri.
        boolean streaming = item.type.isLiveStream();
        
        if (streaming)
        {
          final AudioItem streamItem = item;
          
          // A stream whose url failed last time skips the request and shows its basic info at
          // once.
          if (isNewBadHtml(streamItem.uri))
          {
            pendingTrackItem = streamItem;
            // On success, showTrackInfo clears the pending state and replaces the progress dialog
            // with the info dialog.
            RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener()
            {
              public final void onStreamInfo(StreamInfo info)
              {
                trackInfoTask = null;
                pendingTrackItem = null;

                showTrackInfo(streamItem, info);
              }

              public final void onError(String url, int reason)
              {
                // Only codes -3 and -1 keep the url.
                if (reason == -3 || reason == -1)
                {
                  lastBadHtml = url;
                }
              }
            };
            // The task is kept in trackInfoTask so the progress dialog's cancel listener and
            // onDestroy can stop it.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { streamItem.uri });
          }
          else
          {
            showTrackInfo(streamItem, StreamInfo.empty());
          }
          return;
        }

        final AudioItem localItem = item;
        pendingTrackItem = localItem;
        // A null result falls back to showTrackInfo with empty stream info; otherwise the file's
        // metadata fills the dialog fields.
        TrackInfoListener listener = new TrackInfoListener()
        {
          public final void onTrackInfo(TrackInfo metadata)
          {
            // showTrackInfo also clears the task, the pending item and the progress dialog, so the
            // early return leaves no stale state.
            if (metadata == null)
            {
              showTrackInfo(localItem, StreamInfo.empty());
              return;
            }
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

            trackInfoTitle = metadata.title;
            trackInfoAlbum = metadata.album;
            trackInfoArtist = metadata.artist;
            trackInfoYear = metadata.year;
            trackInfoShoutcast = "";
            trackInfoDescription = localItem.description;

            infoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG_ID);
          }
        };
        if (localItem.isAsset())
        {
          AssetMetadataTask task = new AssetMetadataTask(listener);
          trackInfoTask = task;
          try
          {
            String path = localItem.uri;
            // Assets live under the playlist folder when one is set; for example, folder "audio"
            // and uri "ep1.mp3" open "audio/ep1.mp3".
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder))
            {
              path = folder + "/" + path;
            }
            // openFd throws IOException when the asset is missing or stored compressed, which
            // leads to the catch block below.
            AssetFileDescriptor descriptor = getAssets().openFd(path);           
           
            task.execute(new AssetFileDescriptor[] { descriptor });
          }
          catch (IOException e)
          {
            // On failure, the dialog still opens with the item's own title and description.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                public final void run()
                {
                  showTrackInfo(localItem, StreamInfo.empty());
                } 
              });
            }
          }
          return;
        }
        // Items that are neither live streams nor assets have their metadata read from the uri.
        StreamMetadataTask task = new StreamMetadataTask(listener);
        trackInfoTask = task;
        task.execute(new String[] { localItem.uri });
      }
      else
      {
        // Posted so the dialog removal happens after this prepare call has finished.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            public final void run()
            {
               removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
               Toast.makeText(Podcast21844.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * Builds each managed dialog once per id; its contents are refreshed in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    
    switch (id)
    {
      case TRACK_INFO_DIALOG_ID:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

        // Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen the
        // dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info)
            .setView(infoDialogView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              public final void onCancel(DialogInterface dialogInterface)
              {
                showingTrackInfo = false;
              }
            });

        dialog = dialogBuilder.create();
        break;
      }
      case GETTING_TRACK_INFO_DIALOG_ID:
      {
        // Indeterminate because the metadata tasks report no progress.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running task and removes the dialog, so the
        // next showDialog builds a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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

  /**
   * Reconciles cache entries with network policy and playback on a background thread and returns
   * whether any entry changed. Pinned entries are unpinned when streaming is not allowed or their
   * file is gone. Downloaded entries are pinned when possible, or else reset to NONE. With a
   * service, queued downloads are started, and the current item's state mirrors the live player.
   */
  final class CacheSyncTask extends AsyncTask
  {
    // what to do in the background thread
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Read once: the main thread may replace or clear these fields while this runs.
      Playlist playlist = Podcast21844.this.playlist;
      AudioService audioService = Podcast21844.this.audioService;
      boolean updated = false;
      // The cache field may be cleared on the main thread while this runs, so it is read once into
      // a local that the loop uses throughout.
      AudioCacheService cacheService = Podcast21844.this.cacheService;
      
      // Nothing is synced without a playlist and a bound cache service; the task then returns
      // false and no redraw follows.
      if (playlist != null && cacheService != null)
      {
        // Network policy is read once per run, so all rows are judged against the same settings.
        boolean streamingAllowed = NetworkPolicy.isCacheAvailable();
        boolean downloadingAllowed = NetworkPolicy.isDownloadAllowed();
        
        // Without an audio service, only pin bookkeeping runs in the else branch; no downloads
        // start and no playback states change.
        if (audioService != null)
        {
          // When the service plays another playlist, currentItem is AudioItem.empty() and every
          // row is treated as not current.
          boolean playerPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // Get currently playing item in cache.
          AudioItem currentItem = playerPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          
          // The loop checks isCancelled on each row, so onStop's cancel ends it between rows.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String filePath = audioItem.uri;
              boolean itemIsCurrent = audioItem.isSameAs(currentItem);
              
              if (cacheService.contains(filePath))
              {
                CacheItem cacheItem = cacheService.getItem(filePath);
                
                if (cacheItem.pinned)
                {
                  // A pinned entry stays pinned only while streaming is allowed and its file still
                  // exists on disk.
                  if (!(streamingAllowed && cachedFileExists(cacheItem.fileName)))
                  {
                    cacheService.setPinned(filePath, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded, unpinned entry is pinned if the file exists and streaming is
                  // allowed; otherwise it is reset to NONE.
                  if (streamingAllowed && cachedFileExists(cacheItem.fileName))
                  {                    
                    cacheService.setPinned(filePath, true);
                  }
                  else
                  {
                    cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                
                // Start queued downloads when downloading is allowed; items no longer playing are marked as stopped.
                CacheItem.CacheState newCacheItemState = cacheItem.state;
                    
                // Queued entries start downloading only when policy allows it, and only for remote
                // items that are not live streams.
                if (downloadingAllowed && newCacheItemState == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                  {
                    cacheService.download(audioItem.uri, false);
                  }
                }
                else if (newCacheItemState == CacheItem.CacheState.PLAYING || newCacheItemState == CacheItem.CacheState.STREAMING)
                {
                  // An entry still marked playing or streaming that is no longer the service's
                  // current item becomes STOPPED.
                  if (!playerPlayingPlaylist || !itemIsCurrent)
                  {
                    cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // Sets the current item's entry from the live player: STREAMING or PLAYING while
              // playing, PAUSED while paused. Other states leave the entry as it is.
              if (playerPlayingPlaylist && itemIsCurrent)
              {
                boolean playing = audioService.isPlaying();
                if (playing)
                {
                  if (audioService.isStreaming())
                  {
                    cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                }
                else
                {
                  boolean paused = audioService.isPaused();
                  if (paused)
                  {
                    cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                    updated = true;
                  }
                }
              }
            }
          }
        }
        else
        {
          // Same pin checks as above for when no audio service is bound.
          int count = playlist.size();
        
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String filePath = audioItem.uri;
                  
              if (cacheService.contains(filePath))
              {
                CacheItem cacheItem = cacheService.getItem(filePath);
                
                if (cacheItem.pinned)
                {
                  if (!(streamingAllowed && cachedFileExists(cacheItem.fileName)))
                  {
                    cacheService.setPinned(filePath, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (streamingAllowed && cachedFileExists(cacheItem.fileName))
                  {
                    cacheService.setPinned(filePath, true);
                  }
                  else
                  {
                    cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      // Boxed to Boolean because the task is declared with raw types; onPostExecute unboxes it.
      return updated;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      boolean updated = (Boolean) result;
      
      // Redraws all rows on the main thread only when a run changed something.
      if (!isCancelled() && updated)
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

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Launch intent extra with the track index to autoplay; onCreate reads it on first creation
   * only.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Parent activity class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Reachability is checked through the shared navigationChecker with the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return navigationChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * -1 means no swatch color was found, and the previous toolbarColor is kept.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchActionBarColor, int defaultActionBarColor)
  {
    if (swatchActionBarColor != -1)
    {
      toolbarColor = swatchActionBarColor;
    }
  }

  /**
   * Group ids for the share, ringtone, notification sound, alarm and track info actions,
   * dispatched in the same switch as the ids 11 to 19 above.
   */
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_SOUND_FILE = 2;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  /**
   * Inflates the options menu. It keeps the share item only when showShareAction is set and the
   * refresh item only when needRefreshAction is set, and it starts a spinner that was requested
   * before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    MenuItem shareItem;
    // When kept, the share item is forced into the toolbar with the share icon; otherwise it is
    // removed from the menu.
    if (showShareAction)
    {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
     
      boolean startProgress = progressActive;
      // Restarts a spinner that showProgress deferred, or one restored from the saved state, now
      // that refreshMenuItem exists.
      if (startProgress)
      {
        showProgress();
      }
    }
    else
    {
      // Without a refresh item, showProgress and hideProgress only change the flag.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes to the base class's three-argument overload with the inflater and true.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Expands the refresh action view as the spinner. If the menu item does not exist yet,
   * progressActive is set instead so onCreateOptionsMenu starts it later; after a direct expansion
   * the flag is false.
   */
  private void showProgress()
  {
    
    boolean progressStarted = refreshMenuItem != null;
    if (progressStarted)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    progressActive = !progressStarted;
  }

  /**
   * Collapses the spinner if it exists and cancels any deferred start, so a later menu creation
   * does not show it again.
   */
  private void hideProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }

  /**
   * From API 23 on, changing system sounds needs the user-granted write settings permission
   * checked by Settings.System.canWrite; earlier versions count it as granted.
   */
  private boolean canWriteSettings()
  {
    boolean hasWriteSettingsPermission;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (Settings.System.canWrite(this))
      {
        hasWriteSettingsPermission = true;
      }
      else
      {
        hasWriteSettingsPermission = false;
      }
    }
    else
    {
      hasWriteSettingsPermission = true;
    }
    return hasWriteSettingsPermission;
  }

  /**
   * Explains the need for the permission. OK opens the system write settings screen for this
   * package, and the answer returns through onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
   * Cancel or dismiss clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCodeToSend, final int indexToSend)
  {
    pendingRequestCode = requestCodeToSend;
    pendingIndex = indexToSend;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the settings page for this application directly.
            intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialogInterface)
      {
        pendingRequestCode = -1;
        pendingIndex = -1;
      }
    };
    
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, clickListener, cancelListener);
  }

  /**
   * After the write settings screen closes, the permission is checked again directly because the
   * result code is not used. If granted and a request is pending, the flow continues to the
   * storage permission step; otherwise the pending state is cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode)
    {
      case WRITE_SETTINGS_REQUEST_CODE:
      {
        boolean hasWriteSettingsPermission = canWriteSettings();
        
        if (hasWriteSettingsPermission)
        {
          if (pendingRequestCode != -1 && pendingIndex != -1)
          {
            saveWithStoragePermission(pendingRequestCode, pendingIndex);
          }
        }
        else
        {
          pendingRequestCode = -1;
          pendingIndex = -1;
        }
        break;
      }
    }
    // The base class also receives every result, including the write settings one.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound after several
   * checks: mounted external storage, a playlist, a valid index, not a live stream, and telephony
   * for the ringtone type. Each failure shows a toast and sends nothing.
   */
  private void setAsRingtone(int trackIndex, final int ringtoneType)
  {
    if (isStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        // An out-of-range index, such as the -1 left after a cleared request, leaves item null and
        // produces the could-not-get-item toast.
        boolean isValidTrackIndex = playlist.isValidIndex(trackIndex);
           
        if (isValidTrackIndex)
        {
          item = playlist.getItem(trackIndex);
        }
          
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
            
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            // Devices without a phone radio cannot use a ringtone, so only notification and alarm
            // sounds are allowed there.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The playlist folder goes along with the item so the service can locate asset-based
          // episodes.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
      
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
 
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated as no
    // phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only the fully mounted state counts; read-only or unmounted storage is rejected.
   */
  private static boolean isStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Handles the toolbar actions. Shuffle items are not marked handled and so reach the base class,
   * as does any id not listed. Repeat items act only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean menuItemHandled = false;
    
    switch (item.getItemId())
    {
      case R.id.stop:
        if (audioService != null)
        {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast21844.this, audioService.getClass());
          startService(serviceIntent);
        }
        menuItemHandled = true;
        break;
      case R.id.share:
      {
        String currentlyPlaying = "";
        // While the service is active, the share text is built from its now-playing text plus the
        // current item's uri; otherwise it comes from the playlist's current track.
        if (audioService != null && audioService.isActive())
        {
          String title = audioService.getNowPlayingText();
          
          // The no_track placeholder text is not shared.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            currentlyPlaying = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          
          if (audioItem != null)
          {
            if (currentlyPlaying.length() > 0)
            {
              currentlyPlaying = currentlyPlaying + " ";
            }
            currentlyPlaying = currentlyPlaying + audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          currentlyPlaying = describeTrack(playlist.getCurrentItem());
        }
        
        // Falls back to the activity title so the share text is never empty.
        if (currentlyPlaying.length() == 0)
        {
          currentlyPlaying = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, currentlyPlaying);

        menuItemHandled = true;
        
        startActivity(intent);
        break;
      }
      case R.id.refresh:
        // The scroll position is saved before the refresh replaces the list, so updateList can
        // restore it.
        savePlaybackState();
        
        expandPlaylist();
        
        analyticsEventName();
        getActivityTitleForAnalytics();
        
        Analytics.trackEvent("Podcast", "Refresh", "Podcast21844");
        
        menuItemHandled = true;
        break;
      case R.id.goto_current_track:
      {
        boolean playingPlaylist = false;
        int currentTrackIndex = -1;
 
        if (playlist != null && audioService != null)
        {
          playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          currentTrackIndex = playlist.getCurrentIndex(); 
        }
        // Opens the detail screen only when the service plays this playlist and a current index
        // exists; this is the same test that controls the item's visibility in
        // onPrepareOptionsMenu.
        if (playingPlaylist && currentTrackIndex != -1)
        {
          Intent intent = new Intent(Podcast21844.this, Podcast21844_Episode.class);
          
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentTrackIndex);
          Podcast21844_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        menuItemHandled = true;
        break;
      }
      // Not marked handled, so these ids fall through to the base class.
      case R.id.shuffle_mode_on:
      case R.id.shuffle_mode_off:
        break;
      case R.id.repeat_mode_off:
      {
        // Repeat changes from the menu pass a null message, so no toast is shown.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          menuItemHandled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          menuItemHandled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          menuItemHandled = true;
        }
        break;
      }
      case R.id.preferences:
      {
        Intent prefsIntent = new Intent(this, PodcastPreferences.class);
        startActivity(prefsIntent);

        menuItemHandled = true;
        break;
      }
      default:
        break;
    }
    
    if (menuItemHandled)
    {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Shows the go-to-current-track item only when the service plays this playlist and a current
   * index is set. The supportInvalidateOptionsMenu calls after a service connection or a playlist
   * change make this run again.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    
    if (gotoCurrentTrackItem != null)
    {
      boolean playingPlaylist = false;
      int currentTrackIndex = -1;
      
      if (playlist != null && audioService != null)
      {
        playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        currentTrackIndex = playlist.getCurrentIndex(); 
      }
      gotoCurrentTrackItem.setVisible(playingPlaylist && currentTrackIndex != -1);
    }
    return super.onPrepareOptionsMenu(menu);
  }
}
