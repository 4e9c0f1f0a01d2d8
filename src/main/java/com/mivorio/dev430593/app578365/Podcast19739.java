/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * track-info lookup and ringtone setting for those episodes. The screen binds to AudioService for
 * playback and to AudioCacheService for downloads and saved progress. Podcast19739_PlaylistManager
 * is a service that loads, expands and saves the playlist JSON; it hands finished playlists over
 * through its static loaded-playlist slot and announces them by local broadcasts, which the inner
 * receivers catch. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters what onStart set up. After a service connects or a cache file loads,
 * CacheSyncTask reconciles each episode's cache state off the main thread. Per-episode actions go
 * through the context menu, whose group id names the action and whose item id is the episode
 * position.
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
 * Acts as its own click listener for the player buttons and as the adapter's episode-click and
 * episode-menu listener, which is why updateList passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Podcast19739 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener
{
    // Custom theme stuff
    int themeColor = -1;

    // Track info stuff
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. onSaveInstanceState reads it from the
     * live ScrollView and onPrepareDialog scrolls back to it, so rotating while reading keeps the
     * place; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog (id 2). onPrepareDialog hides any section whose text is
     * null or empty, and each field is written to and read back from the saved instance state so
     * the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose metadata is being fetched behind progress dialog 3, non-null while a fetch is
     * under way. It is parcelled into the saved state, and on restore its presence makes onCreate
     * load the playlist with a maximum age of 0 instead of 24 hours.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; null when no fetch runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose last metadata fetch reported error code -1 or -3; hasNewHtml returns false
     * for it so the same stream is not queried again. Declared volatile so a write from the task's
     * error callback is visible to whichever thread reads it next; it is also kept in the saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource track arrays need expanding. In
     * that case the playlist comes from the manager service (load, expand, save) instead of being
     * built in onCreate, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for play from index 0 once both the playlist and the audio service are present;
     * onCreate sets it false, and updateList and the audio connection clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Static, so shared by every instance; only when it is true does the episode menu offer the
     * Download and Download-and-play entries.
     */
    private static boolean downloadEnabled;
    /**
     * One checker shared by all instances, consulted by isParentReachable with the "material" key.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Ringtone request waiting on a permission step: the type code (1 ringtone, 2 notification, 3
     * alarm) and the episode index. -1 in both means nothing is pending; the permission callbacks
     * and refusal paths reset them once the request is settled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // The layout manager
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlayerState can read the first fully visible row and restoreScrollPosition can
     * jump back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh
    private MenuItem refreshMenuItem;
    /**
     * True only while a spinner start was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved as StartProgressWhenActionReady so the request
     * survives recreation.
     */
    private boolean refreshInProgress;
    /**
     * True while the track-info dialog is meant to be open. Its OK and cancel handlers clear it,
     * it is saved across recreation, and onPrepareDialog fills the fields only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Playlist shown on this screen. It may be the very object the audio service holds, adopted in
     * onServiceConnected, or a newer copy delivered by the playlist manager;
     * setPlaylistFromService reconciles the two.
     */
    private Playlist playlist;
    private LoadTask cacheSnapshot;
    private AudioCacheService cacheService;
    /**
     * Local-broadcast receivers. onStart creates and registers each one only when it is null, and
     * onStop unregisters and nulls it, so a start/stop cycle never registers one twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last toolbar swatch color reported by onToolbarSwatchReady; the sentinel -1 is ignored
     * there.
     */
    private int swatchColor;
    /**
     * Text last put in the track title view; saved as StatusText and written back to the view in
     * onCreate.
     */
    private String statusText;

    /**
     * Default play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int defaultStatusFlags = -536870913;
    private int defaultStatusMask = -536870913;
    /**
     * audioBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * audioStarted becomes true as soon as bindService is called, before the connection arrives.
     * onStop unbinds when either flag is set, so a bind that is still in progress is released too.
     */
    private boolean audioBound = false;
    private boolean audioStarted = false;
    /**
     * The same pairing for the cache service: cacheStarted marks the bind request and cacheBound
     * the live connection.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Flags for the ringtone, notification and alarm groups (1, 2, 3) of the context menu; a
     * group's selection is acted on only when its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the Share entry of the episode menu and its handler; shareAvailable
     * decides whether the toolbar share item is kept and pinned as an action.
     */
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;
    /**
     * Flipped on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean rotationChecked = false;
    /**
     * Created with the activity on the main thread, so work posted to it from task callbacks runs
     * on the UI thread, where dialogs and UI fields may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Episode index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only
     * on a fresh start so a rotation does not replay it, and it is consumed by updateList or by
     * the audio connection.
     */
    private int autoPlayTrack = -1;
    /**
     * The most recent cache reconciliation task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to AudioService. The binder is a WeakBinder whose reference may already be
     * cleared, so audioService can come back null; the hand-over below runs only when both it and
     * the playlist exist.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Even when the reference is null the connection counts as bound, and the options menu
            // is still invalidated at the end.
            audioService = (AudioService)((WeakBinder)service).reference.get();
            audioBound = true;

            if ((playlist != null) && (audioService != null))
            {
                Playlist oldPlaylist;

                oldPlaylist = audioService.getPlaylist();

                // A non-empty service playlist may already carry playback state. If it is the same
                // logical playlist, the service's instance is adopted so its current index and
                // state are kept, and the adapter switches to it. If it is a different playlist,
                // nothing is replaced. Only an empty or missing service playlist receives this
                // screen's playlist.
                if ((oldPlaylist != null) && (oldPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(oldPlaylist))
                    {
                        playlist = oldPlaylist;
                        // Player type 2 is the value this activity uses in every assignment and
                        // PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cache states depend on which item the service is playing, so they are reconciled
                // again now that the service is known.
                startCacheSync();

                // An auto-play request waited for the service. A specific track from the launching
                // intent wins over the play-from-start request, and both flags are cleared so the
                // play happens only once.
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

            // Lets onPrepareOptionsMenu recompute whether "go to current track" is visible now
            // that the service state is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, also delivered through a WeakBinder. A null service still
     * leaves cacheBound set but skips all of the set-up below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            PlaylistAdapter adapter;

            cacheService = (AudioCacheService)((WeakBinder)service).reference.get();

            cacheBound = true;

            if (cacheService == null)
                return;

            // Points the service at the shared cache file and preloads this podcast's own file. A
            // LOADED broadcast for either name later starts another cache sync in
            // AudioCacheServiceReceiver.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast19739_cache.dat");

            // If the audio service already plays this same playlist, it is marked active again.
            if ((audioService != null) && (playlist != null))
            {
                Playlist oldPlaylist = audioService.getPlaylist();

                if (playlist.isSamePlaylist(oldPlaylist))
                    audioService.setActive(true);
            }

            // The adapter needs the cache service to show per-episode download state; it may have
            // been created while this was still null.
            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCacheService(cacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            PlaylistAdapter adapter;

            cacheBound = false;
            // Drops the snapshot and detaches the adapter. The cast selects the LoadTask parameter
            // type for the null argument.
            cacheSnapshot = null;

            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCacheService((LoadTask)null);
        }
    };

    /**
     * Each run flips the time view's visibility: it is shown when rotationChecked is true and
     * hidden otherwise, then the flag is inverted, so successive runs blink the current-time text.
     * Both branches pick the same view.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                TextView displayField;
                int visibility;

                if (rotationChecked)
                    displayField = timeCurrentView;
                else
                    displayField = timeCurrentView;

                visibility = (rotationChecked ? View.VISIBLE : View.INVISIBLE);
                displayField.setVisibility(visibility);
                rotationChecked = !rotationChecked;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and the time label, and reposts itself on the
     * progress bar every 1000 ms while the service reports playing. It stops on its own once
     * playback stops or either the service or the bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if ((audioService != null) && (progressBar != null))
            {
                int position;

                position = audioService.getPosition();

                // A position of -1 means the service has none; the label then shows 0:00 while the
                // bar is given -1 as is.
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                }
                else
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent with no flags. Every play intent shares the
     * same action and component, so when the request code also matches the system returns the
     * existing PendingIntent with its old extras. The caller's requestCode, from
     * RequestCodes.next() in the download-and-play handler, keeps each one distinct.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, track, title);
        PendingIntent result = PendingIntent.getService(context, requestCode, intent, 0);
        return result;
    }

    /**
     * Builds the PLAY request for AudioService: the track index, player type 2, the playlist id
     * when a playlist exists, the manager's prefix, an optional non-empty title, and a
     * PendingIntent wrapping the manager's load intent for Podcast19739_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int track, String title)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast19739_PlaylistManager.getPrefix());

        if ((title != null) && (!title.isEmpty()))
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);

        Intent loadIntent = Podcast19739_PlaylistManager.createLoadIntent(context, "Podcast19739_playlist.json");
        // The nested PendingIntent gets its own request code from RequestCodes.next() so it does
        // not match an earlier load PendingIntent.
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Composes share text for one episode: the title, then album, artist and formatted date in
     * parentheses (only those present, separated by commas), then the URI; without a title only
     * the URI is used. The whole text is placed in the listening_to string. Example: title
     * "Intro", empty album, artist "Ann", no year and URI "u" give "Intro (Ann) u" inside
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String result;

        result = "";

        if (audioItem != null)
        {
            String audioTitle;

            audioTitle = audioItem.title;

            if ((audioTitle != null) && (audioTitle.length() > 0))
            {
                String trackInfo;
                String audioAlbum;
                String audioArtist;
                String audioYear;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                // Start with the title
                trackInfo = audioTitle;

                audioAlbum = audioItem.album;
                audioArtist = audioItem.artist;
                audioYear = audioItem.year;

                hasAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
                hasArtist = (audioArtist != null) && (audioArtist.length() > 0);
                hasYear = (audioYear != null) && (audioYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    Date ignoredDate;
                    String formattedDate;
                    boolean separatorNeeded;

                    separatorNeeded = false;

                    // Add in the info in parentheses
                    trackInfo += " (";

                    if (hasAlbum)
                    {
                        trackInfo += audioAlbum;
                        separatorNeeded = true;
                    }

                    if (hasArtist)
                    {
                        if (separatorNeeded)
                            trackInfo += ", ";

                        trackInfo += audioArtist;
                        separatorNeeded = true;
                    }

                    // The year string is parsed as a date by DateParser and formatted as a date
                    // only, with abbreviated names, in the device locale.
                    if (hasYear)
                    {
                        ignoredDate = DateParser.parse(audioYear);
                        formattedDate = DateUtils.formatDateTime(this, ignoredDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                        if (separatorNeeded)
                            trackInfo += ", ";

                        trackInfo += formattedDate;
                    }

                    trackInfo += ")";
                }

                result = trackInfo;

                // A space separates the title part from the URI, which always follows in this
                // branch.
                if (result.length() > 0)
                    result += " ";

                result += audioItem.uri;
            }
            else
            {
                String audioFile = audioItem.uri;

                if ((audioFile != null) && (audioFile.length() > 0))
                    result = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of the ringtone flow, entered once writing system settings is allowed. It
     * records the request, then asks for storage write permission if that is missing. The type (1,
     * 2 or 3) doubles as the permission request code so onRequestPermissionsResult can tell which
     * RingtoneManager type to set. With permission already granted it calls setTrackAs at once and
     * clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int track)
    {
        pendingRequestCode = type;
        pendingTrackIndex = track;

        // If the system reports that the user refused before, a confirmation explains why before
        // asking again; declining or cancelling it clears the pending request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode equals the type passed in, so it
                                // serves as the request code here.
                                ActivityCompat.requestPermissions(Podcast19739.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Maps the request type to its RingtoneManager constant. Any other type sets nothing
            // but still clears the pending request.
            switch (type)
            {
                case 1:
                    setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Podcast19739_playlist.json, passing the largest
     * acceptable age in milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; on the second, the receiver falls back to refreshPlaylist.
     * Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.action.LOAD", null, this, Podcast19739_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19739_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Ends a metadata fetch and opens the track-info dialog. The work is posted to the handler so
     * it runs on the main thread even when called from a task callback. It removes progress dialog
     * 3, fills the trackInfo fields and shows dialog 2, whose onPrepareDialog copies those fields
     * into the views.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrack = null;

        Handler handler = this.handler;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    AudioItem item;
                    StreamInfo info;

                    item = audioItem;
                    info = streamInfo;

                    removeDialog(3);

                    // Only a real StreamInfo, not the shared empty one (compared by reference),
                    // adds the stream's song title below the episode title and builds a block of
                    // server lines: online or offline, current and unique listeners, peak, maximum
                    // and bitrate, one per line.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String shoutCastValue = "";
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        shoutCastValue += getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCastValue += lineSeparator;

                        shoutCastValue += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutCastValue += lineSeparator;

                        shoutCastValue += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutCastValue += lineSeparator;

                        shoutCastValue += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutCastValue += lineSeparator;

                        shoutCastValue += getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = shoutCastValue;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those sections; only the title, the stream block and the description can
                    // appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the audio service, this playlist, and the
     * REPEAT_MODE preference, stored by enum name in the SoundBoardActivity preferences file that
     * getSavedRepeatMode reads back. A non-empty message is shown in the reused toast; the menu
     * items pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        String key;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        key = "com.mivorio.dev430593.app578365.SoundBoardActivity";
        prefs = getSharedPreferences(key, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so an immediate getSavedRepeatMode, such as on the
                // next repeat-button tap, sees the new value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            if (message != null)
            {
                if (message.length() > 0)
                {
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
    }

    /**
     * Returns OFF when nothing is stored. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = prefs.getString("REPEAT_MODE", null);

        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Shows an OK/Cancel dialog that routes both buttons to the same listener, so callers act only
     * on BUTTON_POSITIVE and treat anything else as a refusal. Dismissing with Back goes to the
     * cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * gives for that name points to an existing file; the cacheService field is read on each call.
     */
    private boolean cachedFileExists(String fileName)
    {
        AudioCacheService service = cacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0) && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL or for the stream URL whose metadata fetch failed last, letting
     * onPrepareDialog skip a query already known to fail and open the dialog without stream data.
     */
    private boolean hasNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow where writing settings needs the user's approval. After
     * confirmation it opens the system's manage-write-settings screen for this package with
     * request code 50. onActivityResult checks again and, if allowed, continues with
     * setRingtoneWithPermission using the stored type and track.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingRequestCode = type;
        pendingTrackIndex = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service without losing the episode being played.
     * When the service's playlist differs from this screen's but is the same logical playlist, the
     * playing episode is located in the new list and made current. When it is a different
     * playlist, the method returns and the service keeps it. Otherwise the service's playback
     * state is copied over.
     */
    private void setPlaylistFromService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlaylist;

            oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!oldPlaylist.isEqualTo(playlist))
                {
                    int matchingTrackIndex;

                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The old current index is kept only if the new list holds the same item
                    // there; otherwise the item is looked up by identity, then by URI. Example:
                    // the service plays index 3 and the refreshed feed added an episode at the
                    // top, so index 3 now holds another item; indexOf finds the playing episode at
                    // 4, and 4 becomes current. With no match the index stays -1 and is not set.
                    matchingTrackIndex = oldPlaylist.getCurrentIndex();

                    if ((matchingTrackIndex == -1) || (!AudioItem.areSame(newPlaylist.getItem(matchingTrackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem;

                        matchingTrackIndex = -1;

                        currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            matchingTrackIndex = newPlaylist.indexOf(currentItem);

                            if (matchingTrackIndex == -1)
                                matchingTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }

                    if (newPlaylist.isValidIndex(matchingTrackIndex))
                        newPlaylist.setCurrentIndex(matchingTrackIndex);
                }

                // The new list takes over the service's playback state, so the rows can show the
                // episode as playing or paused.
                newPlaylist.state = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or the lists matched; in both cases the
            // service switches to the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Remembers the text for the saved state and writes it to the track title view. The view is
     * looked up lazily because playTrack and onStop null the cached reference.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts an episode through the audio service. The playlist's current index moves first, then
     * the item is taken from the adapter; with no item or no service nothing is sent. The service
     * receives this playlist and a play intent with the index, plus a SEEK_TO extra when the cache
     * service has a saved position for the URI, so playback resumes there.
     */
    private void playTrack(int position)
    {
        AudioItem item;
        AudioService audioService;

        if (playlist != null)
            playlist.setCurrentIndex(position);

        item = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);

        if ((item != null) && (this.audioService != null))
        {
            audioService = this.audioService;

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);

            if (cacheService != null)
            {
                int seekPosition;

                seekPosition = cacheService.getProgress(item.uri);

                // A stored progress of 0 is sent too, so a rewound episode starts from the
                // beginning; negative values add no extra.
                if (seekPosition >= 0)
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
            }

            startService(intent);
            // Forgets the cached title view so the next setTrackTitle looks it up again.
            this.trackTitleView = null;

            // If the connection is not up yet, binds with the same intent; because audioStarted is
            // now set, onStop will unbind.
            if (!audioBound)
            {
                audioStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step of the ringtone flow: it checks the request and hands the work to
     * SetRingtoneService. It needs mounted external storage, a playlist and a valid index. Live
     * streams are refused, and the ringtone type is refused on devices without telephony; each
     * refusal shows a toast. The service's outcome arrives at SetRingtoneReceiver.
     */
    private void setTrackAs(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;

                if (item != null)
                {
                    String unableText;

                    if (item.type.isLiveStream())
                    {
                        unableText = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent;

                        ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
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
            String unableText;

            unableText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the localized name of a RingtoneManager type for the refusal toasts. Any type other
     * than alarm, notification or ringtone throws IllegalArgumentException; the callers here pass
     * only those three.
     */
    private String ringtoneTypeName(int type)
    {
        String result;
        int id;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        result = getString(id);
        return result;
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. First, a
     * playlist built without calling addTracks is placed in the manager's static slot; it carries
     * this podcast's name, manual expand mode, the playback order, repeat off and the episode
     * detail activity. The intent then names the file, title, description and type arrays and asks
     * for a save after expanding. The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING
     * status, or onStop.
     */
    private void refreshPlaylist()
    {
        Intent intent;
        Playlist.PlaylistBuilder builder;

        intent = new Intent("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19739_PlaylistManager.class);
        builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast19739/podcast_playlist_7";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19739_Episode";
        Podcast19739_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19739_track_files);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19739_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19739_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19739_track_types);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19739_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Pushes the current playlist into the list, creating the adapter on first use, then restores
     * the saved scroll row. If a play was requested and the service is known, it plays only when
     * the service is stopped, or paused while holding another playlist, so a paused episode of
     * this playlist is not overridden.
     */
    private void updateList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast19739));
        }
        else
        {
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (cacheService != null)
                    adapter.setCacheService(cacheService);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean newPlaylist;

                newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist))
                    playTrack(autoPlayTrack);

                // The requested track is consumed even when nothing played. Example: AutoPlayTrack
                // 2 arrives while the service is paused on this playlist; nothing plays, and
                // autoPlayTrack becomes -1.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean newPlaylist;

                newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist))
                    playTrack(0);
            }
            else
            {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL; that result sets the shuffle mode of every playlist built or received on
     * this screen.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode result;
        result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's private preferences, or to 0
     * when none is stored; savePlayerState writes that value.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex;

            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Stores, in the activity's private preferences, the first fully visible row (0 when the
     * layout manager reports -1 because no row is fully visible) and, when a playlist exists, its
     * playback-state name and current index. Called from onPause and before a refresh.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int listIndex;

            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs;

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor;

                editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the audio service is bound and holds the same logical playlist as this
     * screen. It decides whether the prev and next buttons go to the service and whether service
     * broadcasts are applied.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23), writing system settings needs a user-granted permission reported
     * by Settings.System.canWrite; on earlier versions it is always allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * Starts a new CacheSyncTask on each call and keeps only the latest for cancellation.
     * AsyncTask.execute runs tasks one after another on the shared serial executor, so successive
     * syncs queue instead of overlapping.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute(new Void[0]);
    }

    /**
     * A phone type of NONE means the device cannot take calls, which setTrackAs uses to refuse
     * ringtones; a missing telephony manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean result;

        TelephonyManager telephony;

        telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null)
            result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        else
            result = true;

        return result;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only, removed and other states count as not
     * mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean result;
        String status;

        status = Environment.getExternalStorageState();
        result = Environment.MEDIA_MOUNTED.equals(status);

        return result;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists,
     * the request is kept in refreshInProgress and replayed by onCreateOptionsMenu; when the
     * spinner starts directly, the flag is cleared so it is not replayed.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            // Menu not created yet; start the spinner once it is
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if the item exists and drops any deferred start.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshInProgress = false;
    }

    /**
     * Writes the current playlist to Podcast19739_playlist.json through the manager's SAVE action.
     * The playlist travels through the static loaded-playlist slot, which is set before the intent
     * is sent. The PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.action.SAVE", null, this, Podcast19739_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19739_playlist.json");

        Podcast19739_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Opens the episode detail screen for a row; negative positions are ignored. The playlist is
     * shared through the manager's static slot and the index through TRACK_INDEX. CLEAR_TOP reuses
     * a detail screen already in the task, and the launch goes through AdHelper, which is handed
     * the launcher and may show an interstitial first.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast19739_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", position);
        Podcast19739_PlaylistManager.setLoadedPlaylist(playlist);

        IntentLauncher launcher = new IntentLauncher(this, intent);
        AdHelper.showInterstitial(this, launcher);
    }

    /**
     * Builds the long-press menu for one episode. Each entry's group id names the action (11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete, 4 share), and its item id carries the position, which
     * onContextItemSelected reads back. Without a bound cache service, at most the header and
     * Share are added.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem = null;

        if ((playlist != null) && playlist.isValidIndex(position))
        {
            audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null)
            {
                boolean cacheNeeded;

                // An episode needs the network when it is remote, not a local file and not yet
                // cached. That branch offers download and stream actions; the other branch offers
                // playback of the local or cached copy.
                cacheNeeded = ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri));

                if (cacheNeeded)
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheState cacheState;
                        boolean suppressDownload;
                        boolean addDownloadMenu;

                        cacheState = cacheService.getStatus(audioItem.uri);
                        // Download entries are hidden while the item is queued, downloading,
                        // downloaded or playing; Download-and-play is also hidden while the item
                        // is streaming.
                        suppressDownload = ((cacheState == CacheItem.CacheState.QUEUED) ||
                                (cacheState == CacheItem.CacheState.DOWNLOADING) ||
                                (cacheState == CacheItem.CacheState.DOWNLOADED) ||
                                (cacheState == CacheItem.CacheState.PLAYING));
                        addDownloadMenu = !suppressDownload;

                        if (addDownloadMenu)
                        {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean addCancelDownloadMenu;

                    addCancelDownloadMenu = (cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);

                    if (addCancelDownloadMenu)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheState cacheState;
                    boolean suppressStream;
                    boolean addStreamMenu;

                    cacheState = cacheService.getStatus(audioItem.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    suppressStream = ((cacheState == CacheItem.CacheState.STREAMING) ||
                            (cacheState == CacheItem.CacheState.DOWNLOADING) ||
                            (cacheState == CacheItem.CacheState.DOWNLOADED) ||
                            (cacheState == CacheItem.CacheState.PLAYING));
                    addStreamMenu = !suppressStream;

                    if (addStreamMenu)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    boolean activeTrack;

                    // An episode is active when the service holds this playlist and the episode is
                    // its current one. Only then do Pause and Stop apply, while Rewind also
                    // appears for an inactive episode whose saved cache progress is above 0.
                    activeTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);

                    if (activeTrack && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    if (activeTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean activeTrack;
                    AudioService.PlaybackState playerState;

                    activeTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    // This branch reads the playback state copied into the playlist rather than
                    // asking the service. Play is offered unless the active episode is Playing;
                    // Pause appears while it is Playing or Preparing, and Stop unless it is
                    // Stopped.
                    playerState = playlist.state;

                    if (!activeTrack || (playerState != AudioService.PlaybackState.Playing))
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (activeTrack)
                    {
                        if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing))
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        if (playerState != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for an episode that has a cached copy.
                    if ((audioItem != null) && cacheService.isCached(audioItem.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Title and type that the base class reports for analytics; "Podcast" is also the category of
     * the Analytics.trackEvent calls here.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast19739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the activity_000_classes string array as the parent class names the base class asks
     * for.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared NavigationChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the manage-write-settings screen (request code 50). If writing is
     * now allowed and a ringtone request is pending, the flow continues with the
     * storage-permission step; otherwise the request is dropped. Each result is also passed on to
     * the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play sends the playlist's current index to the service. Prev and
     * Next go to the service only when it holds this playlist; otherwise they move this playlist's
     * current index and redraw the rows so the highlight follows. Repeat cycles the saved mode
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id;

            id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int position;

                    position = 0;

                    if (playlist != null)
                        position = playlist.getCurrentIndex();

                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    // Each play started from this screen logs the same Podcast/Play event labelled
                    // with this podcast's name.
                    Analytics.trackEvent("Podcast", "Play", "Podcast19739");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Podcast19739.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Podcast19739.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode order;
                String text;

                order = getPlaybackOrder();

                if (order == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode;

                // The cycle starts from the stored preference rather than the playlist's field, so
                // it continues from the last chosen mode after recreation.
                repeatMode = getSavedRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Carries out the episode menu actions: the item id is the episode position and the group id
     * is the action. An id of -1, or a group not listed, goes to the base class. The listed groups
     * always report true, even when a guard such as a missing playlist means nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result;
        int id;

        result = true;
        id = menuItem.getItemId();

        if (id != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Group 6 asks for track info: the episode is remembered and progress dialog 3 is
                // shown, and its onPrepareDialog starts the metadata fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone, notification and alarm follow the same two-step flow: write-settings
                // approval first where required, then storage permission inside
                // setRingtoneWithPermission, with the group number passed as the type.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null)
                            {
                                // Share sends plain text built from the episode; the activity
                                // title is used only if the composed text is empty.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                {
                                    String activityTitle;

                                    activityTitle = ActivityHelper.getActivityTitle(this, themeColor);
                                    text = getString(R.string.listening_to, activityTitle);
                                }

                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, text);

                                startActivity(intent);
                            }
                            else
                            {
                                Toast.makeText(Podcast19739.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Podcast19739.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download and play: a PendingIntent that plays this episode is attached to the
                // download request as its autoplay intent. If the cache service is not bound, the
                // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream())
                        {
                            PendingIntent autoPlayIntent;
                            int eventId;

                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one made for another episode.
                            eventId = RequestCodes.next();

                            autoPlayIntent = createPlayPendingIntent(this, playlist, id, item.title, eventId);

                            if (autoPlayIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(item.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    // Not bound; hand the request to the service directly
                                    Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast19739");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false);
                            }
                            else
                            {
                                // Not bound; hand the request to the service directly
                                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;

                // Stream and Play share one path; playTrack itself adds the resume position from
                // the cache.
                case 14:
                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19739");
                    break;

                // Pause and Stop act only on the current episode of the playlist the service
                // holds, so a menu opened for another episode does nothing.
                case 16:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind: for the playing episode the service seeks to 0 and the cached progress
                // is reset; for any other episode only the cached progress is reset (when the
                // cache service is bound), so the next playTrack sends SEEK_TO 0. The rows are
                // redrawn in either case.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean doRefresh = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(id), 0);
                            doRefresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            doRefresh = true;
                        }

                        if (doRefresh)
                        {
                            RecyclerView.Adapter adapter;

                            adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete removes the cached copy through the bound service or, when unbound,
                // through a DELETE intent; the DELETED broadcast then shows a toast if the file
                // belongs to this playlist.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                // Not bound; hand the request to the service directly
                                Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the list and restores the saved dialog and refresh state. It then asks the
        // manager to load the playlist, builds the playlist straight from the resource arrays, or,
        // if the manager is already loading, waits for its broadcast. The services are bound
        // later, in onStart, so any auto-play is finished by the audio connection or by
        // updateList.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19739_activity_title);

        // Get the recyclerView and improve its performance a little
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip a full relayout when
        // items change.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager to manage the layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the theme color
        if (themeColor == -1)
            themeColor = ActivityHelper.getActivityIndex(this);

        boolean recreating;
        recreating = false;

        // Restoring after recreation: a pending metadata fetch marks the screen as recreating.
        // Together with an open info dialog, this makes the load below use a maximum age of 0
        // instead of 24 hours.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            recreating = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, this screen starts the work itself; otherwise no
        // second load is started, and the running one reports by broadcast.
        if (!Podcast19739_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19739_track_types, R.array.Podcast19739_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours.
                loadPlaylist(((showingTrackInfo || recreating) ? 0L : 86400000L));
            }
            else
            {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast19739/podcast_playlist_7";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Podcast19739_track_files, R.array.Podcast19739_track_titles,
                        R.array.Podcast19739_track_descriptions, R.array.Podcast19739_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                loadedBuilder.shuffleMode = getPlaybackOrder();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19739_Episode";
                playlist = loadedBuilder.build();

                updateList();
            }
        }
        else
        {
            // The expandable flags are recomputed only on a fresh start; after recreation they
            // come from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19739_track_types, R.array.Podcast19739_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast19739_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Make sure the media volume is controlled by pressing
        // the hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout;

        layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        // Records the display rotation as the last step of creation.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Creates the two managed dialogs. Dialog 2 is the track-info dialog; its inflated view is
     * kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is an
     * indeterminate progress dialog shown during a metadata fetch; cancelling it cancels the task
     * and removes the dialog, so the next showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Both the OK path and the cancel path clear showingTrackInfo, which
                    // onSaveInstanceState stores.
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is kept only when shareAvailable, and then pinned to the
     * toolbar with its icon; Refresh is kept only when needRefreshAction. A spinner requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareAvailable)
        {
            item = menu.findItem(R.id.share);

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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner into contentAdLayout again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout;

        layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles the toolbar menu; items this switch leaves unhandled fall through to the base
        // class.
        boolean handled;

        handled = false;

        switch (item.getItemId())
        {
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;

            // "Go to current track" opens the detail screen only when the service holds this
            // playlist and the playlist has a current index; otherwise a toast says there is none.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null))
                {
                    boolean active;
                    int currentTrack;

                    active = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();

                    if (active && (currentTrack != -1))
                    {
                        Intent intent = new Intent(this, Podcast19739_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast19739_PlaylistManager.setLoadedPlaylist(playlist);

                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first, so restoreScrollPosition can return to it when
                // updateList runs for the expanded playlist.
                savePlayerState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19739");
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode;

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode;

                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            // The repeat items change the mode silently and count as handled only when a playlist
            // exists.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share from the toolbar prefers the service's now-playing text, ignoring empty text
            // or the no_track placeholder, and appends the current item's URI. If the service is
            // not active, the playlist's current episode is described instead, and the activity
            // title is the last fallback.
            case R.id.share:
                String nowPlayingText;

                nowPlayingText = "";

                if ((audioService != null) && audioService.isActive())
                {
                    String trackTitle;

                    trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem;

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        String url;

                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";

                        url = audioItem.uri;
                        nowPlayingText += url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();

                    nowPlayingText = buildNowPlayingText(audioItem);
                }

                if (nowPlayingText.length() == 0)
                {
                    String activityTitle;

                    activityTitle = ActivityHelper.getActivityTitle(this, themeColor);
                    nowPlayingText = getString(R.string.listening_to, activityTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and the playlist position each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlayerState();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For 2 it copies the trackInfo fields into the
     * inflated view, hiding the heading, divider and text of each empty section. For 3 it starts
     * the fetch that fits the pending episode: stream metadata for live streams, asset metadata
     * for bundled files, and remote file metadata otherwise. The callbacks remove dialog 3 and may
     * show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleField;

                        titleField = (TextView)trackInfoView.findViewById(R.id.title_text);

                        if (titleField != null)
                        {
                            String value;

                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                value = trackInfoTitle;
                            else
                                value = getString(R.string.track_has_no_title);

                            titleField.setText(value);
                        }

                        View artistHeading;
                        View artistLine;
                        TextView artistText;

                        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);

                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);

                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);

                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);

                            if (artistText != null)
                                artistText.setVisibility(View.GONE);
                        }

                        View albumHeading;
                        View albumLine;
                        TextView albumText;

                        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);

                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);

                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);

                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);

                            if (albumText != null)
                                albumText.setVisibility(View.GONE);
                        }

                        View yearHeading;
                        View yearLine;
                        TextView yearText;

                        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);

                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);

                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);

                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);

                            if (yearText != null)
                                yearText.setVisibility(View.GONE);
                        }

                        View shoutcastHeading;
                        View shoutcastLine;
                        TextView shoutcastText;

                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);

                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);

                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);

                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);

                            if (shoutcastText != null)
                                shoutcastText.setVisibility(View.GONE);
                        }

                        View descriptionHeading;
                        View descriptionLine;
                        TextView descriptionText;

                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);

                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);

                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text is laid out;
                                // ScrollView clamps scrollTo to the current content height.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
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
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);

                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);

                            if (descriptionText != null)
                                descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
            {
                final AudioItem track = pendingTrack;
                if (track != null)
                {
                    // A live stream is queried only if its URL did not fail last time; for a
                    // known-bad URL the dialog opens at once with the empty StreamInfo, showing
                    // only the title and description.
                    if (track.type.isLiveStream())
                    {
                        if (hasNewHtml(track.uri))
                        {
                            pendingTrack = track;
                            RemoteTrackInfoTask.DownloadListener metadataListener = new RemoteTrackInfoTask.DownloadListener()
                            {
                                public void onStreamInfo(final StreamInfo info)
                                {
                                    boolean success;

                                    // The metadata counts as found unless the stream info is empty.
                                    // Otherwise the dialog just closes.
                                    success = (info != StreamInfo.empty());
                                    pendingTrack = track;

                                    // Dialog changes are posted to the handler so they run on the
                                    // main thread whatever thread delivers the callback.
                                    Handler handler = Podcast19739.this.handler;

                                    if (handler != null)
                                    {
                                        final boolean result = success;

                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                Podcast19739.this.removeDialog(3);

                                                if (result)
                                                    showTrackInfo(track, info);
                                            }
                                        });
                                    }
                                }

                                public void onError(String url, int code)
                                {
                                    // Codes -1 and -3 mark the URL as bad so later requests skip
                                    // it; other codes do not.
                                    if ((code == -1) || (code == -3))
                                        lastBadHtml = url;
                                }
                            };

                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(new String[] {track.uri});
                        }
                        else
                        {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        TrackInfoListener metadataListener;

                        pendingTrack = track;

                        metadataListener = new TrackInfoListener()
                        {
                            public void onTrackInfo(final TrackInfo info)
                            {
                                boolean success;

                                // Metadata counts as found when any of title, artist, album or
                                // year is non-empty; with none, the progress dialog simply closes
                                // and no info dialog follows.
                                success = ((info != null) && ((info.title.length() > 0) || (info.artist.length() > 0) || (info.album.length() > 0) || (info.year.length() > 0)));
                                pendingTrack = track;

                                Handler handler = Podcast19739.this.handler;

                                if (handler != null)
                                {
                                    final boolean result = success;

                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);

                                            if (result)
                                            {
                                                // The episode's own title and description are used,
                                                // with artist, album and year taken from the fetched
                                                // TrackInfo.
                                                trackInfoTitle = track.title;
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = track.description;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets are opened through the AssetManager, prefixed with the
                        // playlist's folder when it is non-empty; for example, folder "a" and URI
                        // "b.mp3" open "a/b.mp3".
                        if (track.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                            trackInfoTask = task;

                            try
                            {
                                AssetFileDescriptor fd;
                                String filename;

                                filename = track.uri;
                                String filePath = playlist != null ? playlist.folder : null;

                                if ((filePath != null) && (!"".equals(filePath)))
                                    filename = filePath + "/" + filename;

                                fd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] {fd});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // dialog opens with the episode's title and description only.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            showTrackInfo(track, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask task = new StreamMetadataTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(new String[] {track.uri});
                        }
                    }
                }
                else
                {
                    // With no pending episode there is nothing to fetch; the progress dialog is
                    // removed and a toast reports the failure.
                    Handler handler = this.handler;

                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Podcast19739.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * "Go to current track" is visible only when the service holds this playlist and the playlist
     * has a current index. onServiceConnected and the playlist receiver invalidate the menu so
     * this is recomputed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrackMenuItem;

        gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrackMenuItem != null)
        {
            boolean enabled;

            enabled = (playlist != null) && (audioService != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1);

            gotoCurrentTrackMenuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission answers arrive with the ringtone type as the request code, and a grant
     * sets the stored episode as that sound. Any other code goes to the base class. The pending
     * request is cleared in every case, refusal included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen, an expandable playlist is brought back in line with the
     * manager: if the stored status is EXPANDED the playlist is expanded again, and if it is SAVED
     * it is reloaded from the file, accepting up to 24 hours of age. Other statuses leave it as
     * is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus;

            playlistStatus = Podcast19739_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending fetch item, the bad stream URL, the
     * info-dialog flag and texts, the refresh flags and the status text. The description scroll
     * offset is read from the live view only while the info dialog is showing; otherwise it is not
     * written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView;

                scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * Acquires what onStop releases: it binds AudioService with a START intent, starts and binds
     * AudioCacheService, and registers the four local receivers. If the cache service is still
     * bound, only its cache files are switched back.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioStarted)
        {
            audioStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, 65);
        }
        else if (cacheBound && (cacheService != null))
        {
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast19739_cache.dat");
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Releases what onStart acquired, in order: it saves an expandable playlist unless a save is
     * already running, cancels the cache sync, unbinds the audio service, detaches the adapter
     * from the cache, requests a cache save, unbinds the cache service, unregisters all four
     * receivers, drops view references and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast19739_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioStarted)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
        }

        // The adapter is detached before the cache service reference is cleared, so no rows are
        // drawn against a service that is being unbound.
        PlaylistAdapter adapter;

        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            adapter.setCacheService((LoadTask)null);

        // Cache service may or may not be bound
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        this.trackTitleView = null;
        this.progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
            swatchColor = color;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout when the base class asks for the content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService, RINGTONE_SET and ERROR; both are
     * matched, and no action is taken for either.
     */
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

    /**
     * Reacts to the playlist manager's answers. A loaded or expanded playlist is taken from the
     * manager's static slot, given the saved repeat mode and the current playback order,
     * reconciled with the audio service and shown. NOT_LOADED starts an expansion from the
     * resource arrays, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playContext;
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Decided before the playlist is replaced: the service should also get the new
                // list if it has no playlist or holds the same logical playlist as the old one.
                playContext = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast19739_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);
                    updateList();
                    // The loaded playlist is written back to its file through SAVE.
                    savePlaylist();

                    if (playContext)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                refreshPlaylist();
            }
            else if ("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // The same hand-over as for a loaded playlist, but with no extra save, since
                // refreshPlaylist already sent SAVE_AFTER_EXPANDING with the expand request.
                playContext = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast19739_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    updateList();

                    if (playContext)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Do nothing for now.
            }
            else if ("com.mivorio.dev430593.app578365.Podcast19739.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status;

                status = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus;

                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with cache events: status changes redraw the rows, deleting a file of
     * this playlist shows a toast, a reload of either cache file used here starts a new sync, and
     * error messages appear as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fromUri;
            String fileName;

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                    playlist.indexOfUri(fromUri);
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
            {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(fromUri) != -1))
                {
                    Toast.makeText(Podcast19739.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
            {
                fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the shared cache file and this podcast's own file matter; loads of other
                // files are ignored.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast19739_cache.dat")))
                {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0))
                {
                    Toast.makeText(Podcast19739.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies playback broadcasts only while the service holds this playlist, so events for
     * another podcast leave this screen alone. State changes redraw the rows, position changes
     * move the seek bar and the time label, and an error message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The position is treated as milliseconds by formatDurationMillis; it is 0
                    // when the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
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
                String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Reconciles the cache service's per-episode records with the files on disk and with the audio
     * service's playback, on a background thread, and returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        /**
         * Walks each episode once. With an audio service, a pinned entry is unpinned when
         * cellularAllowed is false or its file is missing. An unpinned DOWNLOADED entry is pinned
         * if its file exists and cellularAllowed is true, and reset to NONE otherwise. A QUEUED
         * remote non-live item is downloaded when wifiAllowed, and a PLAYING or STREAMING entry
         * that is not the current item becomes STOPPED. The current item takes STREAMING, PLAYING
         * or PAUSED from the service. Without a service, only the pin checks run.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast19739.this.playlist;
            AudioService audioService = Podcast19739.this.audioService;
            boolean result;

            result = false;
            // A local copy keeps the loop working if onStop clears the field meanwhile.
            AudioCacheService cacheService = Podcast19739.this.cacheService;

            if ((playlist != null) && (cacheService != null))
            {
                boolean cellularAllowed;
                boolean wifiAllowed;

                cellularAllowed = NetworkPolicy.isCacheAvailable();
                wifiAllowed = NetworkPolicy.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean playContext;
                    AudioItem currentItem;

                    playContext = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service holds another playlist, the empty item is used so that no
                    // episode here counts as current.
                    if (playContext)
                    {
                        currentItem = audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    // The loop ends early once the task is cancelled, for example by onStop.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String fromUri;
                            CacheItem cacheItem;
                            boolean active;
                            CacheItem.CacheState cacheState;

                            fromUri = audioItem.uri;
                            active = audioItem.isSameAs(currentItem);

                            if (cacheService.contains(fromUri))
                            {
                                cacheItem = cacheService.getItem(fromUri);

                                if (cacheItem.pinned)
                                {
                                    boolean exists;

                                    exists = (cellularAllowed && cachedFileExists(cacheItem.fileName));

                                    if (!exists)
                                    {
                                        cacheService.setPinned(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean good;

                                    good = (cellularAllowed && cachedFileExists(cacheItem.fileName));

                                    if (good)
                                        cacheService.setPinned(fromUri, true);
                                    else
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);

                                    result = true;
                                }

                                cacheState = cacheItem.state;

                                if (wifiAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        cacheService.download(audioItem.uri, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playContext || !active)
                                    {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            if (playContext && active)
                            {
                                if (audioService.isPlaying())
                                {
                                    cacheState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // A stopped service leaves the current item's cache state
                                    // untouched.
                                    continue;
                                }

                                cacheService.setStatus(fromUri, cacheState);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String fromUri;
                            CacheItem cacheItem;

                            fromUri = audioItem.uri;

                            if (cacheService.contains(fromUri))
                            {
                                cacheItem = cacheService.getItem(fromUri);

                                if (cacheItem.pinned)
                                {
                                    boolean exists;

                                    exists = (cellularAllowed && cachedFileExists(cacheItem.fileName));

                                    if (exists)
                                        continue;

                                    cacheService.setPinned(fromUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    boolean good;

                                    good = (cellularAllowed && cachedFileExists(cacheItem.fileName));

                                    if (good)
                                        cacheService.setPinned(fromUri, true);
                                    else
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service;

                service = cacheService;
            }

            // Boxed so onPostExecute can unwrap it.
            return Boolean.valueOf(result);
        }

        /**
         * Redraws the rows on the main thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed;

            changed = (Boolean)result;

            if (!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
