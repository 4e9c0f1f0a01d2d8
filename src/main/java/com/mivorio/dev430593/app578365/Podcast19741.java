/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, ringtones and
 * sharing through two bound services, AudioService and AudioCacheService. onStart binds both
 * services and registers four local broadcast receivers; onStop saves state, unbinds and
 * unregisters them, so every service reference is treated as possibly null. The playlist is either
 * built at once from resource arrays or loaded and expanded by the Podcast19741_PlaylistManager
 * service. Its PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field, push
 * it to the audio service and redraw the list. RefreshCacheStatusTask reconciles each episode's
 * cache entry in the background, and context-menu group ids route each row's actions to the
 * services.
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

public class Podcast19741 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent on each call.
     */
    private static NavigationChecker parentChecker = new NavigationChecker();

    /**
     * Defaults to false. While it is false, onCreateEpisodeMenu never adds the download entries
     * (groups 11 and 12), so those context actions cannot be reached from the menu.
     */
    private static boolean debugMode;

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk,
     * the network policy and the audio service's playback state. doInBackground returns true when
     * it touched any entry, and onPostExecute then redraws the list. startCacheStatusTask keeps
     * only the newest instance, and onStop cancels it.
     */
    final class RefreshCacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public RefreshCacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast19741.this.playlist;
            AudioCacheService audioCacheService = Podcast19741.this.audioCacheService;
            AudioService audioService = Podcast19741.this.audioService;
            boolean changed = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile and
            // the task reports no change.
            if (playlist != null && audioCacheService != null) {
                // The two policy checks are read once per run, so every item in this pass sees the
                // same answer even if the network changes midway.
                boolean cachingAllowed = NetworkPolicy.isCacheAvailable();
                boolean autoDownloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (audioService != null) {
                    // isPlaylist is true only when the service is playing this same playlist. When
                    // it is false, currentItem never affects the outcome: the STOPPED branch below
                    // fires on !isPlaylist alone, and the playback-status branch needs isPlaylist.
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked before each item, so a newer task started by
                    // startCacheStatusTask, or the cancel in onStop, ends this loop between items
                    // instead of after the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // A pinned entry stays pinned only while caching is allowed and
                                // its file still exists. For example, with the cached file
                                // deleted, isCachedFileOnDisk returns false, the entry is unpinned
                                // and changed becomes true.
                                if (cacheItem.pinned) {
                                    if (!(cachingAllowed && isCachedFileOnDisk(cacheItem.fileName))) {
                                        audioCacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && isCachedFileOnDisk(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // status comes from the entry fetched before the updates above, so
                                // a QUEUED or PLAYING mark is judged on that snapshot.
                                CacheItem.CacheState status = cacheItem.state;
                                // Auto-download only starts queued items that are remote and not
                                // live streams, because a live stream has no finite file to fetch.
                                if (autoDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only the service's current item of this playlist takes its status
                            // from the live player: STREAMING or PLAYING while playing, PAUSED
                            // while paused. In any other state its entry is left as the earlier
                            // checks set it.
                            if (isPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // With no audio service bound, only the pin and DOWNLOADED reconciliation
                    // runs. No downloads are started and no playback statuses are written, since
                    // there is no player state to read.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (!(cachingAllowed && isCachedFileOnDisk(cacheItem.fileName))) {
                                        audioCacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && isCachedFileOnDisk(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // For example, a three-item playlist in which one pinned file was deleted returns
            // true, and onPostExecute redraws the rows. A pass that changed nothing returns false
            // and leaves the list alone.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Skips the redraw when this task was cancelled, nothing changed, or the RecyclerView
            // is gone.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19741_activity_title);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so the navigation parents are
        // set by resources rather than by code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private AudioService audioService;
    /**
     * Set true in cacheServiceConnection.onServiceConnected and false on disconnect or in onStop.
     * Together with cacheServiceStarted it stops onStart from binding the cache service twice.
     */
    private boolean cacheServiceBound;
    /**
     * Set when onStart requests the cache binding and cleared in onStop. It lets onStop unbind
     * even if the connection never completed.
     */
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private int toolbarColor;
    /**
     * The value -1 means "not yet set". onCreate fills it from ActivityHelper.getActivityIndex,
     * and the share paths pass it to ActivityHelper.getActivityTitle for the fallback text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list's data. It is replaced by the manager's playlist on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED broadcasts, and by the service's own instance when the service connects
     * already playing the same playlist, so both then share one object.
     */
    private Playlist playlist;

    /**
     * onStart overwrites this default with PodcastPreferences.getDefaultPlayMode on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by setRepeatMode and then reused, so repeated taps on the repeat indicator
     * replace the text of one toast instead of queueing several.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private LoadTask cacheStatusLoader;
    /**
     * True when the playlist comes from the PlaylistManager (load or expand) rather than straight
     * from resources. It decides whether onStop saves the playlist and whether onRestart reloads
     * it, and it survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Holds only the most recently started task; startCacheStatusTask cancels the previous one
     * before replacing it.
     */
    private RefreshCacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be shown. When onCreate finds it set, it loads
     * the playlist with a maximum age of 0 instead of one day, and onPrepareDialog fills the
     * dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Requests that track 0 start once the service and playlist are ready. onCreate resets it to
     * false, and refreshAdapter or the audio connection clears it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private int displayRotation = -1;
    /**
     * The index from the launch intent's "AutoPlayTrack" extra, or -1 when there is none. It is
     * consumed once, by refreshAdapter or by audioServiceConnection, and then reset to -1, so it
     * takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * only.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu has been built, or when the refresh item was removed.
     * startRefreshAnimation relies on this to decide whether to defer through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean shareMenuVisible = false;
    /**
     * The trackInfo* strings are the dialog's content. setTrackInfo and the metadata listener
     * write them, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. Saved as "GettingTrackInfo", it tells onCreate that a
     * fetch was in progress, which forces a fresh playlist load with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The uri of a live stream whose info fetch failed with code -3 or -1. isNewHtml returns false
     * for that uri, so the dialog opens with empty stream info instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it,
     * and a finished fetch clears it.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Sets an episode as ringtone (group 1), notification sound (2) or alarm (3). The group and
     * position are stored before anything else, because the permission result in
     * onRequestPermissionsResult and the write-settings return in onActivityResult both read them
     * back. If storage access is already granted the sound is set at once; otherwise the
     * permission is requested, with the group itself as request code.
     */
    private void requestRingtonePermission(final int ringtoneType, final int itemPosition) {
        pendingRequestGroup = ringtoneType;
        pendingItemPosition = itemPosition;

        // With storage access already granted, the group maps straight to its RingtoneManager type
        // and the pending pair is cleared, because no asynchronous result will follow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestGroup = -1;
            pendingItemPosition = -1;
        } else {
            // When the platform asks for a rationale, a confirm dialog explains it first. Only OK
            // goes on to the permission request; Cancel, any other button and a dismissal all
            // clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The group doubles as the permission request code, which
                                // onRequestPermissionsResult switches on.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast19741.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestGroup);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestGroup = -1;
                                    pendingItemPosition = -1;
                                    break;

                                default:
                                    pendingRequestGroup = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestGroup = -1;
                            pendingItemPosition = -1;
                        }
                    });
            } else {
                // Direct request. The answer arrives in onRequestPermissionsResult under request
                // code 1, 2 or 3, which maps back to the ringtone type.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load Podcast19741_playlist.json with the given maximum
     * age. onCreate passes 0 when track info was showing or being fetched, and 86400000 (24 hours)
     * otherwise. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers reloadPlaylist.
     */
    private void loadPlaylist(long maxAgeMillsecs) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.action.LOAD",
            null, this, Podcast19741_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19741_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillsecs);
        startService(intent);
    }

    /**
     * Builds share text as "title (album, year, date) uri" wrapped in the listening_to string,
     * leaving out empty parts and their commas. For example, title "Ep 1", album "Show", no year
     * or date, and uri "a.mp3" give "Ep 1 (Show) a.mp3". Without a title only the uri is used, and
     * with neither the string wraps an empty description.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String timeUpdated = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasTimeUpdated = timeUpdated != null && timeUpdated.length() > 0;

                if (hasAlbum || hasYear || hasTimeUpdated) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }

                        if (hasTimeUpdated) {
                            // item.date is parsed by DateParser and shown as an abbreviated date
                            // in the device's locale format.
                            Date when = DateParser.parse(timeUpdated);
                            title = title + ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasYear) {
                            title += year;

                            if (hasTimeUpdated) {
                                Date when = DateParser.parse(timeUpdated);
                                title = title + ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasTimeUpdated) {
                                Date when = DateParser.parse(timeUpdated);
                                title = title + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }

                    }

                    title += ")";
                }

                // The title is non-empty by this point, so a space always separates the title part
                // from the uri.
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
                description = title;
            } else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Wraps the play intent for AudioService as a service PendingIntent. Callers pass a fresh
     * RequestCodes.next() code, because PendingIntents that differ only in extras would otherwise
     * resolve to the same one.
     */
    static PendingIntent createPlayPendingIntent(final Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent ret = PendingIntent.getService(context, requestCode, intent, 0);
        return ret;
    }

    /**
     * Builds the play request: track index, player type 2, the playlist id when there is one, the
     * manager's action prefix, and the title only when it is non-empty. A nested PendingIntent
     * that loads Podcast19741_playlist.json is attached too, so the service can request the
     * playlist itself when it is started from this intent alone.
     */
    private static Intent createPlayIntent(final Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast19741_PlaylistManager.getActionPrefix());
        if (!(trackTitle == null || trackTitle.isEmpty())) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast19741_PlaylistManager.createLoadIntent(context, "Podcast19741_playlist.json");
        // Each call takes a new request code, so the nested load intent never replaces one held by
        // an earlier play request.
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Finishes a track-info fetch. It clears the loader and the pending item at once, then posts
     * the UI work to mainHandler, because the stream-info listener or an asset failure may call it
     * outside the normal dialog flow.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // rebuilds it and onPrepareDialog starts a new fetch.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for an item. With real stream info the song title follows the item
     * title after a blank line, and the status block lists online state, listeners, peak, maximum
     * and bitrate on separate lines. With empty info the title is the item's own and the block is
     * empty. Artist, album and year are always cleared here; the non-live listener refills them
     * afterwards.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String str;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;

            // A status of 0 counts as offline, and any other value as online.
            int id = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String status = getString(id);
            String listeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String max = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);

            str = status + lineSeparator + listeners + lineSeparator + peak + lineSeparator + max + lineSeparator + bitrate;
        } else {
            trackInfoTitle = item.title;
            str = "";
        }

        trackInfoShoutcast = str;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code. The cancel
     * listener covers Back and taps outside the dialog, which click no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies a repeat mode in three places: the bound service, the current playlist, and the
     * "REPEAT_MODE" key of a private SharedPreferences file, written synchronously with commit. A
     * toast appears only when helpText is non-empty, so the options-menu items (which pass null)
     * change the mode silently while the repeat indicator announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String helpText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (helpText != null && helpText.length() > 0) {
            if (helpText != null && helpText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(helpText);
                    toast.show();
                }
            }
        }

    }

    /**
     * False for null and for the uri last recorded as failing, so a live stream that failed is not
     * fetched again in this session.
     */
    private boolean isNewHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    /**
     * Reads the service field once because it runs on the cache task's background thread, where
     * onStop may null the field. An empty or null filename counts as not on disk.
     */
    private boolean isCachedFileOnDisk(String filename) {
        AudioCacheService service = audioCacheService;
        return service != null && filename != null && filename.length() > 0
            && new File(service.getFilePath(filename)).exists();
    }

    /**
     * Reacts to AudioCacheService broadcasts registered in onStart. STATUS_CHANGE redraws the
     * list, DELETED shows a toast only for uris in this playlist, LOADED of either cache file used
     * here restarts the status task, and ERROR shows any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOfUri(fromUri);
                        }
                    }
                } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast19741.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                    // Only the two cache files this activity selects in cacheServiceConnection
                    // (audio_cache.dat and Podcast19741_cache.dat) trigger a new reconciliation
                    // pass.
                    if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19741_cache.dat"))) {
                        startCacheStatusTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast19741.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Binds the cache service. On connect it unwraps the service from the WeakBinder and selects
     * audio_cache.dat as the active file with Podcast19741_cache.dat preloaded. It then gives the
     * service to the adapter and starts a reconciliation pass. On disconnect only the adapter is
     * detached; the audioCacheService field stays set until onStop clears it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStatusLoader = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((LoadTask) null);
            }
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19741_cache.dat");

            // The audio service is marked active only if it already plays this playlist, so a
            // session from another playlist is left alone.
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            startCacheStatusTask();
        }
    };

    /**
     * Remembers the text for onSaveInstanceState and looks up the title view lazily, because
     * playTrack and onStop null the cached view.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes index current, then plays it through the service. Without a bound service only the
     * playlist index moves. The item is taken from the adapter, so the adapter must already hold
     * this playlist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);

            // A non-negative stored progress for this uri becomes SEEK_TO, so a partly heard
            // episode resumes where it stopped instead of at 0.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            trackTitleView = null;

            // If the service is not bound yet, binding with the same intent connects the activity,
            // and audioServiceConnection then applies the playlist and any pending autoplay.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks each precondition in turn and shows a toast for the first one that fails: mounted
     * external storage, a playlist, a valid item, not a live stream, and telephony for the phone
     * ringtone type only. When all pass, SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int itemPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((hasPhoneService()) || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
     * Binds the audio service. If the service already holds a non-empty playlist that is the same
     * playlist, the activity adopts the service's instance so both share one object; if it holds
     * another playlist, the service is left untouched. If it holds none or an empty one, it
     * receives this playlist. Afterwards the cache status is refreshed, any pending autoplay runs
     * once, and the menu is rebuilt so "go to current track" reflects the new state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService)((WeakBinder)service).reference.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaylist = servicePlaylist != null;
                if (isPlaylist && servicePlaylist.size() == 0) {
                    isPlaylist = false;
                }

                if (isPlaylist) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setActive(true);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                startCacheStatusTask();

                // An explicit autoPlayTrack takes priority over autoPlayPending, and both are
                // cleared after use so the track starts only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }
    };

    private static Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The default is non-null, so the result is SEQUENTIAL; the playlist's and service's modes are
     * consulted only when that default is null.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        final Playlist.ShuffleMode SHUFFLE_MODE_DEFAULT = Playlist.ShuffleMode.SEQUENTIAL;

        Playlist.ShuffleMode order = SHUFFLE_MODE_DEFAULT;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = SHUFFLE_MODE_DEFAULT;
            }
        }
        return order;
    }

    private static String getEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a full refresh from the resource arrays. A playlist with only its name and modes is
     * first published as the manager's current playlist, then an EXPAND request carries the files,
     * titles, descriptions and types arrays with SAVE_AFTER_EXPANDING set. The refresh animation
     * runs until a PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, stops it.
     */
    private void reloadPlaylist() {
        final String manifestName = "Podcast19741/podcast_playlist_29";

        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast19741_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
        Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();

        builder.name = manifestName;
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19741_Episode";

        Podcast19741_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19741_track_files);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19741_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19741_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19741_track_types);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19741_playlist.json");

        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * When no TelephonyManager is available, the device is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without telephony. setRingtone then refuses the phone
        // ringtone type but still allows notification and alarm sounds.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Attaches the playlist to the list. The adapter is created once with this podcast's row
     * layout and afterwards only receives new playlists and the cache service. Then the saved
     * scroll position is restored and any requested autoplay is resolved.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast19741));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay runs only when the service is stopped, or paused on another playlist.
                // For example, with the service paused on this playlist nothing starts, yet
                // autoPlayTrack is still cleared so the request is not retried later.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * "listIndex" lives in this activity's own preferences file and defaults to 0, the top of the
     * list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollToIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playlist's playback state and current index. It runs on every onPause and before a
     * manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemPosition);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound and plays this same playlist. Playback broadcasts
        // and the prev and next buttons depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each call cancels any earlier task and starts a new one. Only the newest one is kept, so
     * onStop cancels that one alone.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new RefreshCacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    // Hands the new playlist to the audio service, carrying over the current track when the service plays the same kind of playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service with no playlist receives
        // the new one as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the current playlist, the index is left alone and
                // only the playback state below is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service plays a different playlist, so it keeps that playlist and
                        // nothing is handed over.
                        return;
                    }
                    int curTrackIndex = servicePlaylist.getCurrentIndex();
                    // The old index is trusted only if the new playlist has the same item there.
                    // Otherwise the service's current item is searched for by identity, then by
                    // uri. For example, if the service plays "b" at index 3 and a refresh inserts
                    // one episode at the top, areSame fails at 3, indexOf finds "b" at 4, and
                    // index 4 becomes current.
                    if (curTrackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(curTrackIndex), audioService.getCurrentItem())) {
                        AudioItem curAudioItem = audioService.getCurrentItem();
                        if (curAudioItem != null) {
                            curTrackIndex = newPlaylist.indexOf(curAudioItem);
                            if (curTrackIndex == -1) {
                                curTrackIndex = newPlaylist.indexOfUri(curAudioItem.uri);
                            }
                        } else {
                            curTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(curTrackIndex)) {
                        newPlaylist.setCurrentIndex(curTrackIndex);
                    }
                }
                // The service's playback state is copied into the playlist, so onCreateEpisodeMenu
                // can read playlist.state without asking the service.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list view, then restores saved state, then decides how the playlist is
        // obtained. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19741_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the "unset" marker, so a value already set is kept.
        if (themeColor == -1) {
            themeColor = ActivityHelper.getActivityIndex(this);
        }
        boolean gettingTrackInfo = false;

        // The keys read here match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a recreated activity (after
        // rotation, for instance) does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // True while the manager is loading or expanding. In that case no new request is sent; the
        // broadcasts already on their way will deliver the playlist, and a running expansion gets
        // its refresh animation.
        boolean playlistLoaded = Podcast19741_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoaded) {
            // Expandable playlists are loaded through the manager and get the refresh action.
            // Other playlists are built at once from the four resource arrays, with the same name,
            // modes and detail class that reloadPlaylist uses.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19741_track_types, R.array.Podcast19741_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                final String manifestName = "Podcast19741/podcast_playlist_29";

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = manifestName;
                builder = builder.addTracks(this, R.array.Podcast19741_track_files, R.array.Podcast19741_track_titles, R.array.Podcast19741_track_descriptions, R.array.Podcast19741_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = getPlaylistRepeatMode();
                builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19741_Episode";

                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh launch, because a recreated activity has already
                // restored both flags from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19741_track_types, R.array.Podcast19741_track_files);
            }
            if (Podcast19741_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Only the rotation at creation time is recorded.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Each run toggles the elapsed-time view between visible and invisible and flips blinkVisible.
     * Starting from false, the first run hides the view and the second shows it.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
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
     * Ids for the managed-dialog API. showDialog creates each dialog once through onCreateDialog
     * and calls onPrepareDialog on every show, and removeDialog discards the instance so the next
     * show builds it again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * The progress dialog's cancel listener stops a running metadata task. The info dialog keeps
     * its inflated view in trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The fetch for the progress dialog starts here, on every show. Live streams ask
     * RemoteTrackInfoTask for stream info unless the uri failed before. Asset items read their
     * metadata through an AssetFileDescriptor, and other items through StreamMetadataTask. With no
     * pending item, the dialog is removed and a toast explains the failure.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener() {
                                @Override
                                public final void onStreamInfo(StreamInfo info) {
                                    if (info != null) {
                                        showTrackInfo(item, info);
                                    } else {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // Codes -3 and -1 record the uri as failing, so later requests
                                    // for it go straight to the dialog with empty info.
                                    if ((code == -3) || (code == -1)) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);
                            trackInfoLoader = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                // setTrackInfo with empty stream info resets the title and
                                // description and clears artist, album and year. The metadata
                                // found here is then written over those cleared fields.
                                setTrackInfo(item, StreamInfo.empty());
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };

                        if (item.isAsset()) {
                            AssetMetadataTask loader = new AssetMetadataTask(listener);
                            trackInfoLoader = loader;

                            try {
                                String assetFilename = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "audio" and uri "ep.mp3" open "audio/ep.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFilename = audioFolder + "/" + assetFilename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                loader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask loader = new StreamMetadataTask(listener);
                            trackInfoLoader = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                Toast.makeText(Podcast19741.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            case TRACK_INFO_DIALOG:
                // Fills the views only while showingTrackInfo is set. Each of the five sections
                // (artist, album, year, stream block, description) shows its heading, divider and
                // text only when its string is non-empty, and hides all three otherwise.
                if (showingTrackInfo) {
                    TextView textView;
                    View heading;
                    View line;

                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title is replaced by the track_has_no_title
                            // string.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling is posted so it happens after the new text has
                                    // been laid out; an immediate scrollTo would be clamped
                                    // against the old content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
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

    /**
     * The share item stays only when shareMenuVisible is set, and refresh only when
     * needRefreshAction is set. A refresh animation requested before the menu existed starts here,
     * once refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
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
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The local flag records whether the start had to be deferred and is then copied to the field,
     * so a successful expansion also clears any earlier deferral.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // the menu item is not there yet; start once the options menu is created
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Also cancels any deferred start, so a menu built later does not begin an animation that has
     * already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * "Go to current track" is visible only when the service plays this playlist and the playlist
     * has a current index; the audio connection rebuilds the menu so this is checked again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrack != -1) {
                    enabled = true;
                }
            }
            gotoItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are handled return true. Repeat items without a playlist and both shuffle items
     * are not marked handled and fall through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean itemHandled = false;

        switch (itemId) {
            case R.id.goto_current_track:
                boolean isCurrentPlaylist = false;
                int currentTrack = -1;
                if (playlist != null && audioService != null) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }

                if (!isCurrentPlaylist || currentTrack == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    // CLEAR_TOP reuses an Episode screen already in the back stack. The playlist
                    // is published through the manager before the screen starts.
                    Intent intent = new Intent(this, Podcast19741_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast19741_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                }

                itemHandled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                itemHandled = true;
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the refresh, because the
                // expanded playlist replaces the current one.
                savePlaylistState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast19741");
                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.share:
                String description = "";
                // Share text prefers the active service's now-playing text (ignoring the no_track
                // placeholder) followed by the current uri. Otherwise it uses the playlist's
                // current item through buildTrackDescription, and with neither it names the
                // activity title.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    description = buildTrackDescription(audioItem);
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no per-app write-settings grant, so writing system settings
        // counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system settings
        // screen. On return with the grant in place, the stored group and position continue into
        // the storage-permission step; without it, the pending pair is cleared.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if ((pendingRequestGroup != -1) && (pendingItemPosition != -1)) {
                    requestRingtonePermission(pendingRequestGroup, pendingItemPosition);
                }
            } else {
                pendingRequestGroup = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the ringtone group and position, then offers to open the system write-settings screen
     * for this package. Only OK leaves the pair set for onActivityResult; every other outcome
     * clears it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemPosition) {
        pendingRequestGroup = ringtoneType;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                        startActivityForResult(intent, 50);
                    } else {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            pendingRequestGroup = -1;
                            pendingItemPosition = -1;
                        } else {
                            pendingRequestGroup = -1;
                            pendingItemPosition = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestGroup = -1;
                    pendingItemPosition = -1;
                }
            });
    }

    /**
     * The item id holds the list position and the group id the action, as assigned in
     * onCreateEpisodeMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19
     * control downloads and playback. Handled groups return true even when a precondition skipped
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the progress dialog; onPrepareDialog then starts the
        // fetch for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Groups 1 to 3 need their allowed flag, which starts false. Without the system
                // write-settings grant they first send the user to the system settings screen,
                // otherwise they go straight to the storage-permission step.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = buildTrackDescription(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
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

            default: {
                boolean ok = false;
                boolean logPlay = false;
                Intent intent = null;
                switch (groupId) {
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this play PendingIntent separate from
                                // earlier ones for other episodes.
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                                if (playIntent != null) {
                                    // With the cache service bound the call is direct. Otherwise
                                    // the same request is sent as an intent to AudioCacheService,
                                    // which is started after the switch.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
                                    }
                                    logPlay = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                }
                            }
                        }
                        break;

                    case 13:
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(position);
                        logPlay = true;
                        break;

                    case 16:
                        // Pause (16) and stop (17) act only when the chosen row is the service's
                        // current track in this playlist; otherwise no intent is built and nothing
                        // happens.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                        break;

                    case 17:
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                        break;

                    case 18:
                        // Rewinding the current track seeks the player to 0 and resets the stored
                        // progress. For any other track it resets only the stored progress, which
                        // needs the cache service. For example, an episode saved at 90000 ms goes
                        // back to 0, so the next playTrack sends no nonzero SEEK_TO.
                        if ((audioService != null) && (playlist != null)) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                ok = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                ok = true;
                            }

                            if (ok) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }

                // Only the intent-based branches set intent; direct service calls leave it null.
                if (intent != null) {
                    startService(intent);
                }

                if (logPlay) {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19741");
                }
                break;
            }
        }

        return true;
    }

    /**
     * Negative indexes are ignored. The playlist is published to the manager before the Episode
     * screen opens, and an interstitial ad may show first through IntentLauncher.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast19741_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);

            Podcast19741_PlaylistManager.setCurrentPlaylist(playlist);

            AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds a row's actions from its cache and playback state. Each action uses its group id,
     * with the row index as item id, so onContextItemSelected can route it. Remote episodes that
     * are not cached get stream and download choices. Local or cached ones get play, pause, stop,
     * rewind and delete, based on the playlist's stored playback state.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentTrack;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri)) {
                    if (debugMode) {
                        String fromUri = audioItem.uri;
                        CacheItem.CacheState s;
                        // Downloading is offered unless the uri is already queued, downloading,
                        // downloaded or playing; "download and play" is also withheld while
                        // streaming.
                        boolean canDownload = audioCacheService != null
                            && (s = audioCacheService.getStatus(fromUri)) != CacheItem.CacheState.QUEUED
                            && s != CacheItem.CacheState.DOWNLOADING
                            && s != CacheItem.CacheState.DOWNLOADED
                            && s != CacheItem.CacheState.PLAYING;

                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    // Streaming is offered unless the uri is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                        && (streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);

                    // Pause appears only while playing, and stop while playing or paused. Rewind
                    // needs a player position above 0 on the current track, or stored progress
                    // above 0 on any other track.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                } else {
                    isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);

                    // Uses playlist.state, which syncServicePlaylist copies from the service,
                    // instead of querying the player. Play is offered unless this row is current
                    // and Playing, and pause while Playing or Preparing.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if ((!isCurrentTrack) || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for uris the cache reports as cached.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share appears only when shareEnabled is set, and it starts false.
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone groups from requestRingtonePermission. A grant
        // sets the sound for the stored position, while a denial or an empty result array does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including denials and codes handled by
        // super.
        pendingRequestGroup = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * it is showing, and the fetch item is stored only when a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored play mode replaces the field default on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarted is set before binding, so a second onStart before the connection
        // completes does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }


        // The cache service is both started and bound. Starting it lets the service outlive this
        // binding, and BIND_IMPORTANT raises its priority while bound. When it is already bound,
        // only the two cache files are selected again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound) {
                if (audioCacheService != null) {
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.preloadFile("Podcast19741_cache.dat");
                }
            }
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start registers each receiver exactly once.
        if (audioCacheReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            actionFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            actionFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");

            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, actionFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");

            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, actionFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.ERROR");

            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, actionFilter);
            }
        }
    }

    private TextView currentTimeView;
    /**
     * Nulled in onStop. progressUpdater and POSITION_CHANGED both skip their work while it is
     * null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    /**
     * -1 means no ringtone request is pending; the group value doubles as the permission request
     * code.
     */
    private int pendingRequestGroup = -1;
    private int pendingItemPosition = -1;
    private int initialSeekPosition = -536870913;
    private int initialDuration = -536870913;

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and the elapsed time, and ERROR shows its message
     * as the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position counts as 0. For example, 75000 ms is set on the seek
                        // bar and shown as formatted elapsed time.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
                    }
                } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Updates the seek bar and elapsed time from the player, then reposts itself 1000 ms later
     * while the service is playing. It stops on its own once playback stops or the seek bar or
     * service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 is shown as "0:00" instead of being formatted.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Play gives the service this playlist and plays its current index, or index 0 without a
     * playlist. Pause and stop go straight to the service. Prev and next go through the service
     * only when it plays this playlist; otherwise they move this playlist's index and redraw the
     * rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();

            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast19741");
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (buttonId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
                if (playlistOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // The playlist's mode, else getPlaylistRepeatMode (OFF), picks the next mode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getPlaylistRepeatMode();

                // The mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                // its toast. For example, tapping twice from OFF leaves ALL_TRACKS with "repeating
                // all songs" shown.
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
    public void onStop() {
        // Teardown order matters. The playlist is saved and the cache task cancelled first, then
        // the audio service is unbound. The cache save is requested while audioCacheService is
        // still set, and only then is the cache service unbound and its field nulled. The
        // receivers are unregistered last.
        super.onStop();

        if (playlistExpandable) {
            // No save is started while the manager reports that it is saving or expanding.
            boolean doNotSave = Podcast19741_PlaylistManager.isSavingOrExpanding(this);
            if (!doNotSave) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((LoadTask) null);
        }

        // Must precede the unbinding below, which sets audioCacheService to null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Publishes the playlist as the manager's current one, then asks the manager to save it to
     * Podcast19741_playlist.json. The resulting PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.action.SAVE",
            null, this, Podcast19741_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19741_playlist.json");

        Podcast19741_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll row and playback state survive even if onStop is
        // never reached.
        savePlaylistState();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A fetch still running would otherwise call back into a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        // -1 means no swatch colour, so the previous toolbar colour stays.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh here. After an EXPANDED status the playlist is
        // expanded again from resources. After SAVED it is reloaded from the file with a maximum
        // age of 86400000 ms (24 hours). Any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast19741_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private boolean serviceBound;
    private boolean serviceStarted; // set once binding to the audio service has been requested

    /**
     * All three start false, so context groups 1 to 3 do nothing unless one is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    private boolean shareEnabled = false;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted through it (track info,
     * error toasts) touch views on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED both install the manager's current
     * playlist with the fixed repeat and shuffle modes, sync it to the service and redraw. LOADED
     * also saves it back, and EXPANDED stops the refresh animation. NOT_LOADED starts an expansion
     * from resources, and ERROR stops the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceOkToUpdate = true;
                // Checked before the playlist field is replaced, so it compares the service with
                // the playlist shown until now. A service with no playlist also counts as safe to
                // update.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceOkToUpdate = false;
                }

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Podcast19741_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Fixed modes (repeat OFF, shuffle SEQUENTIAL) replace whatever the loaded
                    // file stored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is written back to the file straight away.
                    savePlaylist();

                    if (serviceOkToUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else {
                if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A failed load falls back to a full expansion from the resource arrays, which
                    // saves its result.
                    reloadPlaylist();
                } else if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean serviceOkToUpdate = true;
                    if (audioService == null
                            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                        serviceOkToUpdate = false;
                    }

                    Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                    Playlist newPlaylist = Podcast19741_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;

                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);
                        refreshAdapter();

                        if (serviceOkToUpdate) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        supportInvalidateOptionsMenu();
                    }
                    stopRefreshAnimation();
                } else if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev430593.app578365.Podcast19741.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The extra must hold a PlaylistStatus constant name, since Enum.valueOf
                        // throws IllegalArgumentException for any other string.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

}
