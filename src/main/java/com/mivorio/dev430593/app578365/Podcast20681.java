/*
 * Runs the podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView
 * and sends playback, download and ringtone requests to separate services. onStart binds the audio
 * service, starts and binds the cache service and registers local broadcast receivers; onStop
 * undoes these steps. Playlists pass through a static slot on the playlist manager class, and
 * loaded or expanded lists come back through its broadcasts. A background task matches each
 * episode's cache state to the files on disk and to the player.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity serves as its own view click listener, episode click listener and episode context
 * menu listener. setupAdapter passes it to the adapter in all three roles.
 */
public class Podcast20681 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Static flag read in onCreateEpisodeMenu. While it is false, the download and
     * download-and-play entries are left out of the context menu.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * One checker is shared by all instances. isParentReachable queries it.
     */
    private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();
    /**
     * Filled from the weak binder in onServiceConnected. onDestroy nulls it but onStop does not,
     * so after unbinding it can still point at the last service. Code that uses it checks for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound is set when the cache connection is made. cacheServiceStarted is set as
     * soon as onStart starts and binds the service. onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recent sync task. startCacheSync cancels the task held here before replacing it,
     * and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView. It is saved in onSaveInstanceState and
     * reapplied in onPrepareDialog after the view is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of dialog 2. They survive recreation through the
     * instance state bundle. An empty or null value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for dialog 3. It is saved under "GettingTrackInfo",
     * so a fetch interrupted by recreation is picked up again in onCreate.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream uri with this value, and a match skips the remote lookup in
     * onPrepareDialog. The volatile modifier makes a write from the lookup listener visible to
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources make up a playlist that the manager service has to expand. It
     * decides whether onCreate loads from the JSON file or builds the list locally, whether onStop
     * saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, a service connection or setupAdapter starts track 0 once a playlist and the
     * service are both available. onCreate sets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and null again when the refresh item is removed.
     * updateRefreshProgress falls back to startProgressWhenReady while the field is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the menu existed.
     * onCreateOptionsMenu replays it. It is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing. It is saved in the bundle, and both dialog buttons and
     * cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private LoadTask loadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means the theme index has not been looked up yet, and onCreate fills it in. The share
     * fallback text uses it to get the activity title.
     */
    int themeIndex = -1;
    /**
     * Holds a ringtone request across the permission dialog and the system settings screen. The
     * group is 1, 2 or 3 (ringtone, notification, alarm) and the item id is the list position. -1
     * in either field means nothing is pending.
     */
    private int pendingRequestGroup = -1;
    private int pendingRequestItemId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily in setRepeatMode and reused, so a new message replaces the text of the same
     * toast instead of queuing another.
     */
    private Toast toast = null;
    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;
    /**
     * audioBindRequested is set when bindService is called and audioServiceBound when the
     * connection arrives. onStop unbinds if either is set, because the connection is registered as
     * soon as bindService is called.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * These three flags gate context menu groups 1 to 3 (ringtone, notification, alarm) in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share entry in the episode context menu and its handler (group 4).
     * showShareOption decides whether the toolbar keeps its share item.
     */
    private boolean shareEnabled = false;
    private boolean showShareOption = false;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here run on the UI
     * thread. Task callbacks post dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the start intent's "AutoPlayTrack" extra; -1 means none. The first of
     * onServiceConnected and setupAdapter that has both a playlist and the service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a weak reference, so get() can return null. The null check below
            // covers that case.
            Podcast20681.this.audioService = (AudioService) ((WeakBinder) binder).reference.get();
            Podcast20681.this.audioServiceBound = true;
            // With no playlist yet, nothing is synced here. PlaylistManagerReceiver hands the
            // playlist to the service when it arrives.
            if (Podcast20681.this.playlist != null && Podcast20681.this.audioService != null) {
                Playlist currentPlaylist = Podcast20681.this.audioService.getPlaylist();
                // If the service holds a non-empty copy of this same playlist, that copy replaces
                // the local one, so the screen and the service share one object with one current
                // index and state. If the service holds a different non-empty playlist, it is left
                // alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Podcast20681.this.playlist.isSamePlaylist(currentPlaylist)) {
                        Podcast20681.this.playlist = currentPlaylist;
                        Podcast20681.this.audioService.playerType = 2;
                        Podcast20681.this.audioService.setActive(true);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) Podcast20681.this.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    Podcast20681.this.audioService.setPlaylist(Podcast20681.this.playlist);
                    Podcast20681.this.audioService.playerType = 2;
                    Podcast20681.this.audioService.setActive(true);
                }
                // CacheSyncTask captures audioService when it is created, so a new run after
                // connecting sees the service that just arrived.
                Podcast20681.this.startCacheSync();
                // A track index from the start intent takes precedence over the generic auto-play
                // of track 0. Both flags are cleared so playback starts once.
                if (Podcast20681.this.autoPlayTrack >= 0) {
                    Podcast20681.this.playTrack(Podcast20681.this.autoPlayTrack);
                    Podcast20681.this.autoPlayTrack = -1;
                    Podcast20681.this.pendingAutoPlay = false;
                } else if (Podcast20681.this.pendingAutoPlay) {
                    Podcast20681.this.playTrack(0);
                    Podcast20681.this.pendingAutoPlay = false;
                }
            }
            // The menu is rebuilt so that onPrepareOptionsMenu can recompute the "go to current
            // track" visibility now that the service is known.
            Podcast20681.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            Podcast20681.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same weak binder pattern as the audio connection.
            Podcast20681.this.audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
            Podcast20681.this.cacheServiceBound = true;
            // The shared cache file and this screen's cache file are named here. onStart repeats
            // the two calls when the service is already bound, and AudioCacheServiceReceiver
            // reacts to LOADED broadcasts for either name.
            Podcast20681.this.audioCacheService.switchFile("audio_cache.dat");
            Podcast20681.this.audioCacheService.preloadFile("Podcast20681_cache.dat");
            // Marks the service active again when it is still playing this screen's playlist.
            if (Podcast20681.this.audioService != null && Podcast20681.this.playlist != null
                    && Podcast20681.this.playlist.isSamePlaylist(Podcast20681.this.audioService.getPlaylist())) {
                Podcast20681.this.audioService.setActive(true);
            }
            // The adapter receives the cache service so its rows can show download state.
            PlaylistAdapter listAdapter = (PlaylistAdapter) Podcast20681.this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setCacheService(Podcast20681.this.audioCacheService);
            }
            Podcast20681.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself is not cleared here. onStop nulls it.
            Podcast20681.this.cacheServiceBound = false;
            Podcast20681.this.loadTask = null;
            PlaylistAdapter listAdapter = (PlaylistAdapter) Podcast20681.this.recyclerView.getAdapter();
            if (listAdapter != null) {
                // The cast picks which setCacheService overload receives the null.
                listAdapter.setCacheService((LoadTask) null);
            }
        }
    };
    // Toggles the visibility of the current time view
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Podcast20681.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // blinkVisible holds the state to apply on this tick and is flipped afterwards, so
                // successive ticks alternate between shown and hidden.
                if (Podcast20681.this.blinkVisible) {
                    view = Podcast20681.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Podcast20681.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Podcast20681.this.blinkVisible = !Podcast20681.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service's position onto the seek bar and the time label. A position of -1 is
     * passed to the seek bar unchanged, while the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast20681.this.audioService != null) {
                if (Podcast20681.this.seekBar != null) {
                    int progressMillis = Podcast20681.this.audioService.getPosition();
                    if (progressMillis != -1) {
                        Podcast20681.this.seekBar.setProgress(progressMillis);
                        Podcast20681.this.setCurrentTimeText(FormatUtils.formatDurationMillis(progressMillis));
                    } else {
                        Podcast20681.this.seekBar.setProgress(progressMillis);
                        Podcast20681.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while playing, so a pause
                    // or stop ends the loop after one final update.
                    if (Podcast20681.this.audioService.isPlaying()) {
                        Podcast20681.this.seekBar.postDelayed(Podcast20681.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * PendingIntents that differ only in extras are treated as equal, so callers pass a fresh
     * request code from RequestCodes.next() to keep each episode's play intent from replacing
     * another.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int itemPosition, String title,
            int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, itemPosition, title), 0);
    }

    /**
     * The play intent carries the track index, player type 2 (the value this screen uses
     * everywhere), the playlist id when there is one, the manager's action prefix and a non-empty
     * title. It also carries a second PendingIntent that starts the manager's load of
     * Podcast20681_playlist.json, with its own request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int itemPosition, String title) {
        Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", itemPosition);
        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20681_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        }
        Intent loadIntent = Podcast20681_PlaylistManager.createLoadIntent(context, "Podcast20681_playlist.json");
        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds "title (album, artist, date) uri" and leaves out any empty parts. Example: title "Ep
     * 1", no album, artist "Host" and a date give "Ep 1 (Host, <date>) <uri>". With no title the
     * text is the uri alone, and with neither it is empty. The result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String releaseDate = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
                if (hasAlbum || hasArtist || hasReleaseDate) {
                    Date d;
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasReleaseDate) {
                            // The release date text is parsed and then formatted for the device
                            // locale through DateUtils with a fixed set of flags.
                            d = DateParser.parse(releaseDate);
                            text = text + ", " + DateUtils.formatDateTime(this, d.getTime(), 524304);
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasReleaseDate) {
                            d = DateParser.parse(releaseDate);
                            text = text + ", " + DateUtils.formatDateTime(this, d.getTime(), 524304);
                        }
                    } else if (hasReleaseDate) {
                        d = DateParser.parse(releaseDate);
                        text = text + DateUtils.formatDateTime(this, d.getTime(), 524304);
                    }
                    text = text + ")";
                }
                if (text.length() > 0) {
                    text = text + " ";
                }
                title = text + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The pending group and item are stored first so the dialog and onRequestPermissionsResult can
     * find them. There are three paths: permission missing with a rationale shows a confirm
     * dialog, permission missing without one requests it directly, and permission granted sets the
     * sound at once.
     */
    private void ensureStorageThenSave(int group, int itemId) {
        this.pendingRequestGroup = group;
        this.pendingRequestItemId = itemId;
        // A result other than 0 (PERMISSION_GRANTED) means write access to external storage has
        // not been granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast20681.this.pendingRequestGroup = -1;
                                Podcast20681.this.pendingRequestItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group is used as the request code, so
                                // onRequestPermissionsResult maps codes 1 to 3 back to the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Podcast20681.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Podcast20681.this.pendingRequestGroup);
                                return;
                            default:
                                Podcast20681.this.pendingRequestGroup = -1;
                                Podcast20681.this.pendingRequestItemId = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast20681.this.pendingRequestGroup = -1;
                        Podcast20681.this.pendingRequestItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }
        // Maps the menu group to the RingtoneManager type. Groups 1, 2 and 3 become ringtone,
        // notification and alarm, and any other group does nothing.
        switch (group) {
            case 1:
                setRingtoneFor(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFor(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFor(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared once the request has been carried out directly, so a later permission or
        // settings result does not repeat it.
        this.pendingRequestGroup = -1;
        this.pendingRequestItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.action.LOAD", null,
                this, Podcast20681_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20681_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Can be called from a lookup task's listener. The task fields are cleared at once, and the
     * dialog work is posted to the main handler: remove progress dialog 3, fill the info fields,
     * then show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast20681.this.removeDialog(3);
                    // StreamInfo.empty() is compared by identity; it marks "no stream data", and
                    // then only the item title is shown.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // The stream summary puts status, current and unique listeners, peak,
                        // maximum and bitrate on separate lines.
                        String separator = System.getProperty("line.separator");
                        // When the stream reports a song title, the dialog title becomes the item
                        // title, a blank line, and then the song title. Otherwise it is the item
                        // title alone.
                        Podcast20681.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
                        Podcast20681.this.trackInfoShoutcast = Podcast20681.this.getString(streamInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + Podcast20681.this.getString(R.string.metadata_current_listeners,
                                Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                                + separator
                                + Podcast20681.this.getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(streamInfo.peakListeners))
                                + separator
                                + Podcast20681.this.getString(R.string.metadata_max_listeners,
                                Integer.valueOf(streamInfo.maxListeners))
                                + separator
                                + Podcast20681.this.getString(R.string.metadata_bitrate,
                                Integer.valueOf(streamInfo.bitrate));
                    } else {
                        Podcast20681.this.trackInfoTitle = item.title;
                        Podcast20681.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so values left from an earlier item do
                    // not appear.
                    Podcast20681.this.trackInfoArtist = "";
                    Podcast20681.this.trackInfoAlbum = "";
                    Podcast20681.this.trackInfoYear = "";
                    Podcast20681.this.trackInfoDescription = item.description;
                    Podcast20681.this.trackInfoScrollY = 0;
                    Podcast20681.this.showingTrackInfo = true;
                    Podcast20681.this.showDialog(2);
                    Podcast20681.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its enum name under
     * REPEAT_MODE in the shared preferences file. A toast is shown only for a non-empty message,
     * and the options menu passes null, so its choices stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns whether the write succeeded.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by the button constant. Back or
     * a touch outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null uri counts as not new. Any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The first argument is the menu group 1 to 3, stored the same way as in
     * ensureStorageThenSave. OK opens the system write-settings screen, and onActivityResult
     * continues the request.
     */
    private void requestWriteSettingsThen(int ringtoneType, int itemId) {
        this.pendingRequestGroup = ringtoneType;
        this.pendingRequestItemId = itemId;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast20681.this.pendingRequestGroup = -1;
                        Podcast20681.this.pendingRequestItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri opens the settings entry for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        // Request code 50 is the one onActivityResult checks.
                        Podcast20681.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast20681.this.pendingRequestGroup = -1;
                        Podcast20681.this.pendingRequestItemId = -1;
                        return;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast20681.this.pendingRequestGroup = -1;
                Podcast20681.this.pendingRequestItemId = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track position
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist equals this screen's current one, index matching is
                // skipped and only the playback state is copied. A different playlist ends the
                // method without handing anything over.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new list has the same item at that
                    // position. Otherwise the playing item is searched by identity and then by
                    // uri. Example: the service is at index 3 on uri U, and a new episode is added
                    // at the top, so U moves to 4; getItem(3) no longer matches, and indexOf
                    // returns 4.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem playing = this.audioService.getCurrentItem();
                        if (playing != null) {
                            currentIndex = newPlaylist.indexOf(playing);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new playlist
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied so the rows show what the service is doing.
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so it survives recreation. The view is looked up lazily, and
     * playTrack and onStop drop the cached view so the next call finds it again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Sets the index, then takes the item from the adapter, so an adapter must be attached.
     * Without an item or a service, only the index changes. Otherwise the service gets the
     * playlist and a play intent for this position.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                // A stored progress of 0 or more is passed as SEEK_TO. Other values leave the
                // starting point to the service.
                int savedProgress = this.audioCacheService.getProgress(item.uri);
                if (savedProgress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", savedProgress);
                }
            }
            startService(intent);
            // Dropped so that setStatusText looks the view up again.
            this.trackTitleView = null;
            // Binds when no connection exists yet. audioBindRequested marks the bind so onStop
            // unbinds it and onStart does not bind twice.
            if (!this.audioServiceBound) {
                this.audioBindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: storage, playlist, item, live stream, and telephony for the ringtone
     * type. Each failure shows a toast and stops. Setting the sound itself is left to
     * SetRingtoneService.
     */
    private void setRingtoneFor(int savedItemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                // The saved id is a list position, checked against the current playlist, so a
                // position that is out of range after a reload produces the "could not get item"
                // toast.
                if (this.playlist.isValidIndex(savedItemId)) {
                    item = this.playlist.getItem(savedItemId);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on a device without a phone. Notification
                    // and alarm sounds go ahead.
                    if (!hasCellPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type go to SetRingtoneService. Its
                    // result comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * PlaylistManagerReceiver applies this value to each loaded or expanded playlist, so those
     * start with repeat off.
     */
    private static Playlist.RepeatMode getPlaybackMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Gives the display name for a ringtone type. Types other than ringtone, notification and
     * alarm throw IllegalArgumentException, and the callers in this screen pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Lowercasing the fixed word gives "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with the same name, modes and detail screen as the local build in
     * onCreate and stores it in the manager's static slot. It then sends the track resource array
     * ids so the service can fill the playlist and save it to JSON. The result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast20681_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast20681/podcast_playlist_18";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20681_Episode";
        Podcast20681_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast20681_track_files);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast20681_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast20681_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast20681_track_types);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20681_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress, or defers it until the menu exists. The EXPANDED and
        // ERROR_EXPANDING handlers hide it.
        updateRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners. Later calls
     * update the playlist and cache service of the existing adapter. After that it restores the
     * scroll position and runs any pending auto-play.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService,
                    R.layout.podcast_list_row_podcast20681));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    listAdapter.setCacheService(this.audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean resumeActivePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays when the service is stopped, or when it is paused on a different playlist.
                // A pause on this same playlist is left alone. Example: autoPlayTrack 2 while
                // paused here does not play, but it is still reset to -1.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !resumeActivePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no pending auto-play the method returns here, leaving pendingAutoPlay
                // unchanged.
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean resumeActivePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !resumeActivePlaylist) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * order starts as SEQUENTIAL, so that is the value returned. onCreate, expandPlaylist and the
     * playlist receiver use it as the shuffle mode.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity. "listIndex" is written by
        // saveListPosition, and 0 is used when nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topmostVisiblePosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topmostVisiblePosition);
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

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, so 0 is
            // stored instead.
            int topmostVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topmostVisiblePosition == -1) {
                topmostVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", topmostVisiblePosition);
                    // The player state name and the current index are saved along with the scroll
                    // position when a playlist exists.
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.state.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both objects exist and the service holds this same playlist.
        // AudioServiceReceiver and the prev and next buttons depend on it.
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install, so no check is
        // needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new task and cancels the one before it. Only the last one is kept for
     * cancelling in onStop.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            // cancel(true) also interrupts the running thread. The new task then captures the
            // current playlist and services.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    private boolean hasCellPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Otherwise a phone type other than
        // none is required.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted volume passes. A read-only mount reports a different state and is
        // refused.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request for onCreateOptionsMenu, which calls this method again.
     */
    private void updateRefreshProgress() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The playlist object goes through the manager's static slot and the intent carries only the
     * file name. onStop skips this while a save is already running.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.action.SAVE", null,
                this, Podcast20681_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20681_playlist.json");
        Podcast20681_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast20681_Episode.class);
        // An episode screen already on the stack is reused instead of stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast20681_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrentTrack = true;
                // The first branch covers items that are remote, not local files, and not yet in
                // the cache.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isCached(item.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState state;
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing. Example: while it streams, "download" is offered
                        // but "download and play" is not.
                        boolean canDownload = this.audioCacheService != null
                                && (state = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null
                            && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null
                            && (state = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as the current track only when the service holds this playlist
                    // and the position is its current index. That also makes the later
                    // audioService calls depend on a non-null service.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the state recorded on the playlist rather than asking the
                    // service.
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    // Play is offered unless this exact track is playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items the cache service reports as cached.
                    if (item != null && this.audioCacheService.isCached(item.uri)) {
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
        return getString(R.string.Podcast20681_activity_title);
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
        // Parent class names come from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation checker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen gives no useful result code, so permission is checked again. On success
     * the pending request moves on to the storage step, otherwise it is dropped. super runs for
     * every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestGroup != -1 && this.pendingRequestItemId != -1) {
                    ensureStorageThenSave(this.pendingRequestGroup, this.pendingRequestItemId);
                }
            } else {
                this.pendingRequestGroup = -1;
                this.pendingRequestItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20681");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next control the service only when it plays this playlist.
                // Otherwise they move the playlist's current index and redraw the list without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
        // The item id is the list position set in onCreateEpisodeMenu. -1 means the item did not come
        // from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Group 6 opens the track info flow. pendingTrackItem is set and dialog 3 is shown, and
        // onPrepareDialog starts the lookup for it.
        int group = item.getGroupId();
        if (group == 6) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(position);
                if (trackItem != null) {
                    this.pendingTrackItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        AudioItem trackItem;
        switch (group) {
            // Groups 1 to 3 run only when their flag is set. With write-settings access the
            // request goes straight to the storage step. Without it the settings dialog comes
            // first, and onActivityResult resumes with the same group and position.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSave(1, position);
                        break;
                    }
                    requestWriteSettingsThen(1, position);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSave(2, position);
                        break;
                    }
                    requestWriteSettingsThen(2, position);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSave(3, position);
                        break;
                    }
                    requestWriteSettingsThen(3, position);
                }
                break;
            // Shares the text from getNowPlayingText, or the listening_to text with the activity
            // title when that text is empty.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    int toastMessage;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingText = getNowPlayingText(selectedItem);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, this.themeIndex))
                                    : nowPlayingText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            toastMessage = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toastMessage = R.string.error_no_playlist;
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play accepts only remote items that are not live streams. The
            // PendingIntent that plays this position goes to the bound cache service, or rides on
            // a DOWNLOAD start intent with the AUTOPLAY extras when the service is not bound.
            case 11:
                if (this.playlist != null) {
                    trackItem = this.playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = getPlayPendingIntent(this, this.playlist, position,
                                trackItem.title, requestCode);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast20681");
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download without playback, either through the bound service or through a DOWNLOAD
            // start intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    trackItem = this.playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        this.audioCacheService.download(trackItem.uri, false);
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Stream and play share the same path through playTrack and log the same analytics
            // event.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast20681");
                break;
            // Pause and stop act only on the current track of the playlist the service holds.
            // Other rows do nothing, yet the selection still counts as handled.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the current track, rewind seeks the service to 0 and clears the stored progress.
            // For other tracks it clears the stored progress only. The list is redrawn only if one
            // of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes through the bound service, or through a DELETE start intent when it is not
            // bound. The DELETED broadcast then triggers a toast.
            case 19:
                if (this.playlist != null) {
                    trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                        this.audioCacheService.deleteCachedFile(trackItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled in the switch returns true, even where no action was possible.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered with this manager in onStart and unregistered in onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20681_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = ActivityHelper.getActivityIndex(this);
        }
        boolean wasGettingTrackInfo;
        if (savedInstanceState != null) {
            wasGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasGettingTrackInfo;
            // The key "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted, and it counts as "getting track
            // info" when the load age is chosen below.
            if (this.pendingTrackItem != null) {
                wasGettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasGettingTrackInfo = false;
        }
        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is already loading, no second request is sent. The result still arrives
        // through the playlist receiver once onStart registers it.
        if (!Podcast20681_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20681_track_types,
                    R.array.Podcast20681_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours. The age drops to 0 when track info was showing or
                // being fetched.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || wasGettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built directly from the resource arrays and
                // shown at once. If the service is not bound yet, auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast20681/podcast_playlist_18";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast20681_track_files,
                        R.array.Podcast20681_track_titles, R.array.Podcast20681_track_descriptions,
                        R.array.Podcast20681_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20681_Episode";
                this.playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {
            // After recreation the bundle has already restored these flags. On a fresh start they
            // are computed from the resources.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Podcast20681_track_types,
                        R.array.Podcast20681_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Podcast20681_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        // The volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display's rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        Podcast20681.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        Podcast20681.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears the pending item, so
                // a later save does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (Podcast20681.this.trackInfoTask != null) {
                            Podcast20681.this.trackInfoTask.cancel(true);
                            Podcast20681.this.trackInfoTask = null;
                            Podcast20681.this.pendingTrackItem = null;
                            Podcast20681.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The episode screen opens only when the service holds this playlist and has a
                // current index. Otherwise a "no current track" toast appears.
                if (this.playlist != null && this.audioService != null) {
                    boolean playlistIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrackIndex = this.playlist.getCurrentIndex();
                    if (playlistIsPlaying && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast20681_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast20681_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the reloaded list can return to it through
                // restoreScrollPosition.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20681");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // While the service is active, the text is the listening_to string for its now-playing
            // title, ignoring the no_track placeholder, followed by the current item's uri.
            // Otherwise it comes from the playlist's current item, with the activity title as the
            // last fallback.
            case R.id.share:
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentSong = this.audioService.getCurrentItem();
                    if (currentSong != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentSong.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, this.themeIndex))
                        : nowPlayingText;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are stored each time the activity pauses.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem currentItem = this.pendingTrackItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isNewHtml(currentItem.uri)) {
                            this.pendingTrackItem = currentItem;
                            RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    Podcast20681.this.showTrackInfo(currentItem, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    if (html != null) {
                                        Podcast20681.this.lastBadHtml = html;
                                    }
                                    Podcast20681.this.showTrackInfo(currentItem, StreamInfo.empty());
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{currentItem.uri});
                            return;
                        }
                        // A live stream whose uri matches lastBadHtml skips the query and shows
                        // only its title.
                        showTrackInfo(currentItem, StreamInfo.empty());
                        return;
                    }
                    this.pendingTrackItem = currentItem;
                    TrackInfoListener listener = new Podcast20681$16(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String url = currentItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3". A
                            // null or empty folder leaves the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, and that leads to the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // The dialog swap is posted so it runs after onPrepareDialog returns
                            // instead of removing the dialog during its own preparation.
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast20681.this.removeDialog(3);
                                        Podcast20681.this.showTrackInfo(currentItem, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{currentItem.uri});
                    return;
                }
                // With no item to look up, a runnable is posted to the main handler.
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Podcast20681$18(this));
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView message = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (message != null) {
                    message.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (message != null) {
                    message.setText(this.trackInfoArtist);
                    message.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            message = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (message != null) {
                    message.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (message != null) {
                    message.setText(this.trackInfoAlbum);
                    message.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            message = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (message != null) {
                    message.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (message != null) {
                    message.setText(this.trackInfoYear);
                    message.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            message = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (message != null) {
                    message.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (message != null) {
                    message.setText(this.trackInfoShoutcast);
                    message.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            message = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (message != null) {
                    message.setVisibility(View.GONE);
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
            if (message != null) {
                message.setText(this.trackInfoDescription);
                message.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after the view is laid out, letting the
                    // offset saved in onSaveInstanceState apply.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, Podcast20681.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The same check as in onOptionsItemSelected: the item is visible only while the service
        // holds this playlist with a current index.
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean isVisible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean playlistIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (playlistIsPlaying && currentIndex != -1) {
                    isVisible = true;
                }
            }
            gotoMenuItem.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the groups set in ensureStorageThenSave, and group 3
                // maps to type 4 (alarm).
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(this.pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(this.pendingRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(this.pendingRequestItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestGroup = -1;
        this.pendingRequestItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast20681_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        // audioBindRequested keeps this bind from being repeated while a bind is pending.
        if (!this.audioServiceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so downloads outlive the binding. A
        // bound service only needs its index files selected again.
        if (!this.cacheServiceBound && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the priority the system gives the cache service while this
            // activity is bound.
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.switchFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast20681_cache.dat");
        }
        // Each receiver is created and registered only while its field is null, so a second
        // onStart without an onStop does not register twice.
        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            // The filter also accepts broadcasts that carry the DEFAULT category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast20681_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that was never
        // registered, so the flags guard it.
        if (this.audioServiceBound || this.audioBindRequested) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (listAdapter != null) {
            listAdapter.setCacheService((LoadTask) null);
        }
        // Called while audioCacheService still holds the service, before it is set to null below.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheServiceBound || this.cacheServiceStarted) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A color of -1 is ignored, and the previous toolbar color is kept.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR with ERROR_EXPANDING hides
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, by comparing against the old playlist.
                // It is true when the service exists and either has no playlist or holds the same
                // one. It is false with no service or a different playlist.
                boolean handToService = true;
                if (Podcast20681.this.audioService == null || Podcast20681.this.audioService.getPlaylist() != null
                        && !Podcast20681.this.audioService.getPlaylist().isSamePlaylist(Podcast20681.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = Podcast20681.getPlaybackMode();
                Playlist.ShuffleMode shuffleMode = Podcast20681.this.getPlaybackOrder();
                // The loaded list arrives through the manager's static slot, not in the intent.
                Playlist newPlaylist = Podcast20681_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast20681.this.playlist = newPlaylist;
                    Podcast20681.this.playlist.repeatMode = repeatMode;
                    Podcast20681.this.playlist.shuffleMode = shuffleMode;
                    Podcast20681.this.syncPlaylistWithService(Podcast20681.this.playlist);
                    Podcast20681.this.setupAdapter();
                    // A loaded playlist is saved back after its modes are reset. The expanded
                    // branch below does not do this, because the expand request asked the manager
                    // to save.
                    Podcast20681.this.savePlaylist();
                    if (handToService) {
                        Podcast20681.this.audioService.setPlaylist(Podcast20681.this.playlist);
                        Podcast20681.this.audioService.playerType = 2;
                    }
                    Podcast20681.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Podcast20681.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean handToService = true;
                if (Podcast20681.this.audioService == null || Podcast20681.this.audioService.getPlaylist() != null
                        && !Podcast20681.this.audioService.getPlaylist().isSamePlaylist(Podcast20681.this.playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeat = Podcast20681.getPlaybackMode();
                Playlist.ShuffleMode shuffle = Podcast20681.this.getPlaybackOrder();
                Playlist newPlaylist = Podcast20681_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast20681.this.playlist = newPlaylist;
                    Podcast20681.this.playlist.repeatMode = repeat;
                    Podcast20681.this.playlist.shuffleMode = shuffle;
                    Podcast20681.this.syncPlaylistWithService(Podcast20681.this.playlist);
                    Podcast20681.this.setupAdapter();
                    if (handToService) {
                        Podcast20681.this.audioService.setPlaylist(Podcast20681.this.playlist);
                        Podcast20681.this.audioService.playerType = 2;
                    }
                    Podcast20681.this.supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when no playlist came back.
                Podcast20681.this.hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app578365.Podcast20681.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be an enum constant name, because valueOf throws
                    // IllegalArgumentException for any other string.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast20681.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. STATUS_CHANGE redraws the rows, DELETED toasts when the uri is in
     * this list, LOADED of either file reruns the sync, and ERROR toasts a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast20681.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast20681.this.playlist != null) {
                    Podcast20681.this.playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast20681.this.playlist != null
                        && Podcast20681.this.playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast20681.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // These are the two file names passed to switchFile and preloadFile, so a load of
                // either one refreshes the row states.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast20681_cache.dat"))) {
                    Podcast20681.this.startCacheSync();
                    RecyclerView.Adapter adapter = Podcast20681.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast20681.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. A state change redraws the
     * rows, a position change moves the seek bar and time, and an error message goes to the title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast20681.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast20681.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast20681.this.seekBar != null) {
                    // A missing position extra defaults to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    Podcast20681.this.seekBar.setProgress(seekPosition);
                    Podcast20681.this.setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
                }
            } else if (!"com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast20681.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        // Captured on the UI thread when the task is created, so the background loop does not
        // read activity fields that onStop or a reload may change.
        private final Playlist syncPlaylist = Podcast20681.this.playlist;
        private final AudioCacheService syncCacheService = Podcast20681.this.audioCacheService;
        private final AudioService syncAudioService = Podcast20681.this.audioService;

        public CacheSyncTask() {
        }

        /**
         * The path comes from the cache service. A null or empty name counts as a missing file.
         */
        private boolean fileExists(String fileName) {
            return fileName != null && fileName.length() > 0
                    && new File(this.syncCacheService.getFilePath(fileName)).exists();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and both services are the ones captured when the task was created. The
            // loop checks isCancelled() each pass, and onStop cancels the task before it clears
            // the services.
            Playlist currentPlaylist = this.syncPlaylist;
            boolean changed = false;
            if (currentPlaylist != null && this.syncCacheService != null) {
                // Both network policy flags are read once per run and apply to every item in the
                // loop.
                boolean checkCached = NetworkPolicy.isCacheAvailable();
                boolean downloadEnabled = NetworkPolicy.isDownloadAllowed();
                if (this.syncAudioService != null) {
                    // When the service holds this playlist, its current item is compared with each
                    // row. Otherwise a placeholder item is used.
                    boolean isPlayingThisPlaylist = currentPlaylist
                            .isSamePlaylist(this.syncAudioService.getPlaylist());
                    AudioItem nowPlaying = isPlayingThisPlaylist ? this.syncAudioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (this.syncCacheService.contains(audioFile)) {
                                CacheItem cacheItem = this.syncCacheService.getItem(audioFile);
                                // A pinned entry is unpinned when cache checks are off or its file
                                // is gone. An unpinned DOWNLOADED entry is pinned when its file
                                // exists, or reset to NONE otherwise. Example: a downloaded file
                                // deleted from storage returns its entry to NONE and sets changed.
                                if (cacheItem.pinned) {
                                    if (!(checkCached && fileExists(cacheItem.fileName))) {
                                        this.syncCacheService.setPinned(audioFile, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkCached && fileExists(cacheItem.fileName)) {
                                        this.syncCacheService.setPinned(audioFile, true);
                                    } else {
                                        this.syncCacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries have their download restarted when downloads are
                                // allowed, but only for remote items that are not live streams.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.syncCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isNowPlaying)) {
                                    this.syncCacheService.setStatus(audioFile, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item now playing gets STREAMING, PLAYING or PAUSED from the
                            // service. If the service is neither playing nor paused, the item is
                            // skipped.
                            if (isPlayingThisPlaylist && isNowPlaying) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (this.syncAudioService.isPlaying()) {
                                    if (this.syncAudioService.isStreaming()) {
                                        cacheService = this.syncCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.syncCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.syncAudioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.syncCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(audioFile, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pin and file-presence matching runs.
                    int trackCount = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;
                            if (this.syncCacheService.contains(audioFile)) {
                                CacheItem cacheItem = this.syncCacheService.getItem(audioFile);
                                if (cacheItem.pinned) {
                                    if (checkCached && fileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.syncCacheService.setPinned(audioFile, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkCached && fileExists(cacheItem.fileName)) {
                                        this.syncCacheService.setPinned(audioFile, true);
                                    } else {
                                        this.syncCacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = this.syncCacheService;
            }
            // Returned as a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the run changed something and was not cancelled.
            if (!isCancelled() && changed && Podcast20681.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast20681.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
