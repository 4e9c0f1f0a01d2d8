/*
 * Shows a podcast episode list and controls its playback through a bound AudioService and its
 * downloads through a bound AudioCacheService. In onCreate the playlist is either built straight
 * from resource arrays or requested from Podcast23009_PlaylistManager with a LOAD or EXPAND
 * intent. The manager's answer comes back as a local broadcast to PlaylistManagerReceiver, which
 * installs the new playlist, syncs it into the audio service and redraws the adapter. onStart
 * binds both services and registers four local receivers; onStop saves, cancels the cache pass,
 * unbinds, unregisters and nulls audioCacheService. Per-row context menus are built from cache and
 * playback state, ringtone actions pass through two permission steps, and track info is fetched
 * behind a progress dialog.
 */
package com.mivorio.dev430593.app578365;

import android.Manifest;
import android.annotation.TargetApi;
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
import com.mivorio.dev430593.app578365.Playlist.AdvanceReason;
import com.mivorio.dev430593.app578365.Playlist.ExpandMode;
import com.mivorio.dev430593.app578365.Playlist.PlaylistBuilder;
import com.mivorio.dev430593.app578365.Playlist.RepeatMode;
import com.mivorio.dev430593.app578365.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast23009 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.OnEpisodeMenuListener
{   
    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the audio service's playback state. It returns true when any record was changed, so
     * onPostExecute can redraw the list. refreshCacheStatus cancels the previous pass before
     * starting a new one, and onStop cancels it. Both loops test isCancelled before each item, so
     * a superseded pass stops early but keeps any record changes it has already made.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected final Boolean doInBackground(Void ... params)
        {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast23009.this.playlist;
            AudioCacheService audioCacheService = Podcast23009.this.audioCacheService;
            AudioService audioService = Podcast23009.this.audioService;
            boolean changed = false;

            // With no playlist or no bound cache service, nothing is reconciled and the pass
            // returns false, so no redraw happens.
            if (playlist != null && audioCacheService != null)
            {
                // The NetworkPolicy.isCacheAvailable() result is ANDed into every file check
                // below. When it is false, fileExists is false for every item, so pinned items are
                // unpinned and DOWNLOADED items are reset to NONE whether or not their file is on
                // disk.
                boolean cellularOK = NetworkPolicy.isCacheAvailable();
                // Used only in the service-bound branch, where it decides whether QUEUED items are
                // handed to the cache service for download.
                boolean downloadOK = NetworkPolicy.isDownloadAllowed();

                // The bound-service branch also writes playback marks onto the current item and
                // clears stale ones. The unbound branch at 187 reconciles only pinned and
                // downloaded records.
                if (audioService != null)
                {
                    // Only when this activity's playlist is the one loaded in the audio service
                    // can any item be the playing track. Otherwise AudioItem.empty() stands in, so
                    // isSameAs never matches.
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();

                    // One item at a time, checking for cancellation before each step so a newer
                    // pass started by refreshCacheStatus does not compete with this one for long.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        // Null entries from getItem are skipped without affecting the result.
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only URIs that already have a cache record are reconciled here. An
                            // untracked URI can still receive a playback status at 155 when it is
                            // the service's current item.
                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A pinned record stays pinned only while its file is present.
                                // Otherwise it is unpinned and counted as a change.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = cellularOK && isFileCached(cacheItem.fileName);

                                    if (!fileExists)
                                    {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record is promoted to pinned when its file is
                                    // found and reset to NONE when it is not. Both paths set
                                    // changed, so any DOWNLOADED record leads to a redraw.
                                    boolean fileExists = cellularOK && isFileCached(cacheItem.fileName);

                                    if (fileExists)
                                    {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The status read here decides two follow-ups: starting a queued
                                // download, or clearing a playback mark that no longer matches the
                                // service.
                                CacheState status = cacheItem.state;

                                // Starting a download here does not set changed, so this path
                                // alone does not trigger a redraw from onPostExecute.
                                if (downloadOK && status == CacheState.QUEUED)
                                {
                                    // Queued items start downloading only when downloads are
                                    // allowed and the item is not a live stream.
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (status == CacheState.PLAYING || status == CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // service's current item is stale and becomes STOPPED. This
                                    // leaves the current item as the only one carrying a playback
                                    // mark.
                                    if (!currentPlaylist || !isCurrent)
                                    {
                                        audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status is rewritten from the service on every
                            // pass. Playing and streaming gives STREAMING, playing otherwise gives
                            // PLAYING, and paused gives PAUSED. For example, a paused episode is
                            // marked PAUSED even if it had no cache record before.
                            if (currentPlaylist && isCurrent)
                            {
                                CacheState status = CacheState.NONE;

                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        status = CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    status = CacheState.PAUSED;
                                }
                                else
                                {
                                    // When the service is neither playing nor paused, the record
                                    // keeps whatever status it had and changed is not set for this
                                    // item.
                                    continue;
                                }

                                audioCacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same pinned and DOWNLOADED rules as above, without the playback part,
                    // because there is no service to ask which item is current.
                    int playlistSize = playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = cellularOK && isFileCached(cacheItem.fileName);

                                    // A pinned item whose file is still present needs no change
                                    // and does not count toward the redraw.
                                    if (fileExists)
                                    {
                                        continue;
                                    }

                                    audioCacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    // Records that are neither pinned nor DOWNLOADED are left as
                                    // they are when there is no playback state to apply.
                                    if (cacheItem.state != CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    boolean fileExists = cellularOK && isFileCached(cacheItem.fileName);

                                    if (fileExists)
                                    {
                                        audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the setPinned or setStatus calls
                                // above, so changed reflects a real record update.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        /**
         * A cancelled pass makes no UI update. Records it already changed before cancellation
         * remain changed.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The whole list is redrawn because the pass does not record which rows changed. A
            // cancelled or change-free pass leaves the list alone.
            if (!isCancelled() && changed.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent so the cache service can start playback
     * once a download finishes (see 1603 and 1611). PendingIntents whose intents differ only in
     * extras are treated as the same one, so each caller passes a distinct requestCode to keep
     * track indices and titles from being overwritten.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds the PLAY request for AudioService: track index, player type, playlist id when known,
     * the playlist manager prefix, the title when non-empty, and a nested PendingIntent that loads
     * the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

        // Without a playlist the intent still carries the track index but no playlist id.
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast23009_PlaylistManager.getPrefix());

        // A null or empty title is left out rather than sent as an empty extra.
        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast23009_PlaylistManager.createLoadIntent(context, "Podcast23009_playlist.json");
        // The nested load request gets its own request code from RequestCodes.next(), separate
        // from the outer play PendingIntent's code.
        PendingIntent playlistIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

        return intent;
    }

    /**
     * Builds share text shaped like "title (album, artist, date) uri" and wraps it in the
     * listening_to format string. For example, a title "Ep 1" with album "Show" and a year gives
     * "Ep 1 (Show, <formatted date>) <uri>". An item without a title contributes just its uri. A
     * null item or empty uri contributes an empty string, but it is still passed through
     * listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;

                boolean hasAlbum  = album  != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear   = year   != null && year.length() > 0;

                text = title;

                // The parenthesised group appears only when at least one of album, artist or year
                // is non-empty. Its parts are joined in the order album, artist, date, separated
                // by commas.
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";

                    if (hasAlbum)
                    {
                        text += album;

                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }

                        if (hasYear)
                        {
                            // The year string is parsed by DateParser and formatted as an
                            // abbreviated date for the current locale. The same formatting is
                            // repeated in all three branches.
                            Date d = DateParser.parse(year);
                            String s = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                            text += ", " + s;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;

                        if (hasYear)
                        {
                            Date d = DateParser.parse(year);
                            String s = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                            text += ", " + s;
                        }
                    }
                    else if (hasYear)
                    {
                        Date d = DateParser.parse(year);
                        String s = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                        text += s;
                    }

                    text += ")";
                }

                // The title is non-empty on this path, so text is never empty here and a single
                // space always separates it from the uri.
                if (text.length() > 0)
                {
                    text += " ";
                }

                text += item.uri;
            }
            else
            {
                // With no title, the uri alone is the description, and nothing at all when the uri
                // is null or empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow, after write-settings access is confirmed. If
     * WRITE_EXTERNAL_STORAGE is missing, it either shows a rationale dialog first or asks the
     * system directly; the answer arrives in onRequestPermissionsResult. If the permission is
     * already granted, it calls setRingtone at once and clears the pending request. Example:
     * requestCode 3 with itemIndex 5 and permission granted gives setRingtone(5, TYPE_ALARM).
     */
    private void requestRingtonePermission(final int requestCode, final int itemIndex)
    {
        // Stored before asking, because the system's answer arrives later in
        // onRequestPermissionsResult. That method reads permissionRequestType as the item index.
        permissionRequestIndex = requestCode;
        permissionRequestType = itemIndex;

        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (status != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog attaches this listener to both buttons, so which tells
                        // OK from Cancel. Cancel clears the pending request so a later result
                        // cannot act on stale values.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                                ActivityCompat.requestPermissions(Podcast23009.this,
                                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  permissionRequestIndex);
                                break;
                            default :
                                permissionRequestIndex = -1;
                                permissionRequestType = -1;

                                break;
                        }
                    }
                },
	            new DialogInterface.OnCancelListener()
	            {
		            // Dismissing the rationale with back or an outside tap clears the pending
		            // request, just like the Cancel button.
		            @Override
		            public final void onCancel(DialogInterface dialog)
		            {
		                permissionRequestIndex = -1;
		                permissionRequestType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type. A code outside the three constants
            // sets nothing, but the pending request is still cleared below.
            switch (requestCode)
            {
                case PERMISSION_REQUEST_FOR_RINGTONE :
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_FOR_NOTIFICATION :
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_FOR_ALARM :
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestIndex = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD the saved playlist JSON, passing a maximum age.
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; NOT_LOADED falls back to
     * refreshPlaylist. Callers pass 0 or 86400000 ms (24 hours).
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.action.LOAD", null, this, Podcast23009_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23009_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Finishes a track-info request with live-stream details. The pending task and item are
     * cleared on the calling thread. Dialog work is posted to mainHandler, which was created with
     * the activity and so runs on the main thread whichever thread calls this. It is reached from
     * RemoteTrackInfoTask's listener, from the asset IOException path with null info, and directly
     * with StreamInfo.empty() when the stream url matches lastBadHtml.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String tempTitle = "";
                    String tempDescription = "";

                    // Real stream info, meaning neither null nor the empty sentinel, appends the
                    // stream's song title after a blank line. It also builds a five-line
                    // description: online or offline (a non-zero status counts as online), current
                    // and unique listeners, peak, maximum, and bitrate.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        String channelTitle = info.getSongTitle();

                        if (channelTitle.length() > 0)
                        {
                            tempTitle = item.title + newLine + newLine + channelTitle;
                        }
                        else
                        {
                            tempTitle = item.title;
                        }

                        tempDescription =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        tempTitle = item.title;
                        tempDescription = "";
                    }

                    trackInfoTitle = tempTitle;
                    trackInfoShoutcast = tempDescription;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts scrolled to the top. onSaveInstanceState records the
                    // live offset when the activity is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    String uri = item.uri;
    
                    isNewHtml(uri);
                }
            });
        }
    }

    /**
     * Builds a two-button confirm dialog with the same click listener on OK and Cancel, so callers
     * switch on which. The cancel listener covers dismissal by back or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                     .show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists. The field is copied to a local first because
     * CacheRefreshTask calls this off the main thread while onStop may null it.
     */
    private boolean isFileCached(String filename)
    {
        AudioCacheService service = audioCacheService;
        return service != null &&
               filename != null &&
               filename.length() > 0 &&
               new File(service.getFilePath(filename)).exists();
    }

    /**
     * True for a non-null url that is not the last url whose stream query failed with error -3 or
     * -1 (see onError). Example: if url X failed with -1, the next info request for X skips the
     * network and shows the dialog with just the title and description.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Applies the repeat mode to the bound service and the local playlist, stores its name under
     * REPEAT_MODE with commit, which writes synchronously, and shows the message, if any. The mode
     * is persisted even when neither the service nor the playlist is present.
     */
    private void setRepeatMode(RepeatMode newMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One Toast instance is reused, so quick successive calls replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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

    /**
     * Also stores the text in statusText so onSaveInstanceState can carry it across recreation.
     * The view reference is cleared in playTrack and onStop, so it is looked up again on the next
     * call.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * First step of the ringtone flow on devices where Settings.System.canWrite is false. OK opens
     * the system write-settings screen for this package. On return, onActivityResult continues
     * with requestRingtonePermission using the stored request code and item index. Cancel or back
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int itemIndex)
    {
        permissionRequestIndex = permissionRequestCode;
        permissionRequestType = itemIndex;

        final String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                            switch(which)
                                            {
                                                case DialogInterface.BUTTON_POSITIVE :
                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                                    intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                                    break;
                                                default :
                                                    permissionRequestIndex = -1;
                                                    permissionRequestType = -1;
                                                    break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public final void onCancel(DialogInterface dialog)
                                        {
                                            permissionRequestIndex = -1;
                                            permissionRequestType = -1;
                                        }
                                    }
        );
    }

    // Keeps the audio service's playlist in step with a newly loaded or expanded playlist.
    private void syncWithAudioService(Playlist newPlaylist)
    {
        // Nothing happens unless the audio service is bound and a new playlist was supplied.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            // If the service holds no playlist, the matching below is skipped and the new playlist
            // is handed over as is.
            if (currentPlaylist != null)
            {
                Playlist.ensureInitialized();

                // PlaylistManagerReceiver assigns the new playlist to the playlist field before
                // calling here, so this compares the service's playlist with the incoming one.
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    // A different playlist in the service is left alone: the method returns before
                    // setPlaylist, so loading this list never takes over another list's playback.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Re-finds the playing track when the saved index is -1 or points at a
                    // different item. Example: the service plays index 3; the refreshed list has
                    // two new episodes at the top, so index 3 now holds another episode. indexOf
                    // then finds the playing item at 5, and a uri match is the fallback when
                    // object matching fails.
                    int currentTrack = currentPlaylist.getCurrentIndex();

                    if (currentTrack == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        // The current track of the service's playlist is not the track that is playing.
                        // Locate the track that is playing in the new playlist.

                        AudioItem trackItem = audioService.getCurrentItem();

                        if (trackItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(trackItem);

                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // If the track was not found (-1), the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's playback state is copied so onCreateEpisodeMenu, which reads
                // playlist.state, matches what the service is doing.
                newPlaylist.state = audioService.getPlaybackState();
            }

            // Reached when the service held no playlist or held this same playlist, because the
            // other case returned above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets the current index, looks the item up through the adapter and, if the service is bound,
     * hands it this playlist and sends PLAY with the index. If the cache has a saved position, it
     * adds SEEK_TO so the episode resumes there. Without a bound service only the local index
     * changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                // A saved position of 0 or more is sent as SEEK_TO. A negative value sends
                // nothing, so playback starts wherever the service begins by default.
                int position = audioCacheService.getProgress(item.uri);

                if (position >= 0)
                {
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            // Cleared so the next setStatusText call finds the title view again.
            trackTitleView = null;

            // Binds with the same PLAY intent if the connection is not up yet, and marks the bind
            // as requested so onStart and onStop track it.
            if (!audioBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for TYPE_RINGTONE that the device has a phone radio. Each
     * failure shows a long toast. On success it starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null)
                {
                    // Live streams are refused for every sound type. The phone-radio check that
                    // follows blocks only TYPE_RINGTONE, so notification and alarm sounds can
                    // still be set on a device without a phone radio.
                    if (item.type.isLiveStream())
                    {
                        String nameStr = ringtoneTypeName(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, nameStr);

                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                        return;
                    }
                    else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                         return;
                    }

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
            String nameStr = ringtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, nameStr);

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into the matching display string for toasts. Any other type
     * throws IllegalArgumentException; the callers in this class pass only the three handled
     * types.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int nameId = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE :
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                nameId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(nameId);
    }

    private static String eventPrefix()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Request codes shared by requestPermissions, permissionRequestIndex and the switch in
     * onRequestPermissionsResult. requestRingtonePermission maps each one to a RingtoneManager
     * type.
     */
    private final static int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_FOR_ALARM = 3;

    /**
     * Activity result code for the system write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context-menu group ids. onCreateEpisodeMenu adds each entry with the action as its group and
     * the track position as its item id, and onContextItemSelected reads them back the same way.
     */
    final static int CONTEXT_TRACK_RINGTONE = 1;
    final static int CONTEXT_TRACK_NOTIFICATION_SOUND = 2;
    final static int CONTEXT_TRACK_ALARM_SOUND = 3;
    final static int CONTEXT_TRACK_SHARE = 4;
    final static int CONTEXT_TRACK_INFO = 6;
    final static int CONTEXT_TRACK_DOWNLOAD_AND_PLAY = 11;
    final static int CONTEXT_TRACK_DOWNLOAD = 12;
    final static int CONTEXT_TRACK_CANCEL_DOWNLOAD = 13;
    final static int CONTEXT_TRACK_STREAM = 14;
    final static int CONTEXT_TRACK_PLAY = 15;
    final static int CONTEXT_TRACK_PAUSE = 16;
    final static int CONTEXT_TRACK_STOP = 17;
    final static int CONTEXT_TRACK_REWIND = 18;
    final static int CONTEXT_TRACK_DELETE = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog
     * starts the fetch and the info dialog shows its result.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * A single static checker shared by all instances and used in isParentReachable.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    /**
     * Index passed to ActivityHelper.getActivityTitle when share text falls back to the activity
     * title. It stays -1 unless set from outside this class.
     */
    int shareSourceIndex = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The pending ringtone request, kept between the permission steps. -1 in either field means no
     * request; every completion or refusal path resets both.
     */
    private int permissionRequestIndex = -1;
    private int permissionRequestType = -1;

    /**
     * Reloaded from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayerType repeatMode = PlayerType.STREAM;

    private Toast toast = null;

    private int toolbarColor;
    private int defaultColor = 0xDfffffff;
    private int noColor = 0xDfffffff;

    private String statusText;

    /**
     * audioBound follows the service connection callbacks. audioBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while the connection is pending and
     * onStop unbinds even if the connection never completed.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    private static boolean downloadEnabled;

    /**
     * Gates for the ringtone, notification and alarm actions in onContextItemSelected; a false
     * gate makes the action do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean currentTimeVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; used to move
     * track-info results off worker callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LoadTask pendingLoader;
    /**
     * The single in-flight cache reconciliation pass; refreshCacheStatus replaces it and onStop
     * cancels it.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Replaced by PlaylistManagerReceiver and by the audio connection when the service already
     * holds the same list. CacheRefreshTask reads it from a background thread.
     */
    private Playlist playlist;
    private AudioService audioService;

    /**
     * On connect, it reconciles this activity's playlist with the one the service holds, refreshes
     * cache marks, plays any pending auto-play track, and rebuilds the options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands the service over through a weak reference, so get() can return
            // null. The null check below covers that case.
            WeakBinder binder = (WeakBinder)service;

            audioService = (AudioService)binder.reference.get();
            audioBound = true;

            if (playlist != null && audioService != null)
            {
                // If there's not already a playlist, use this one.
                // If there is already a playlist, make sure it is the right one.

                Playlist existing = audioService.getPlaylist();

                // An empty service takes this playlist and becomes active for this player type.
                if (existing == null || existing.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(existing))
				{
					// Adopts the service's instance so the activity and service share one playlist
					// object and its current index. The adapter is pointed at it too. If the
					// service holds a different playlist, neither branch runs and that playback
					// continues.
					playlist = existing;
					audioService.playerType = 2;
					audioService.setActive(true);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
					{
					    adapter.setPlaylist(existing);
					}
				}

                // Update the visible items from the cache.

                refreshCacheStatus();

                // Check whether there's a track to auto-play.

                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack comes from the "AutoPlayTrack" extra in onCreate and is used
                    // once. Here it plays unconditionally, whereas refreshList plays it only when
                    // the service is stopped, or paused on another list.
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

            // Rebuilds the menu so goto_current_track visibility reflects the now-bound service.
            supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; the audioService field keeps its last value.
            audioBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * On connect it switches the service to the global cache file, preloads this activity's cache
     * file, hands the service to the adapter and starts a reconciliation pass. A LOADED broadcast
     * for either file triggers another pass later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,IBinder service)
        {
            WeakBinder binder = (WeakBinder)service;

            // The weak reference is dereferenced without a null check, unlike the audio
            // connection.
            audioCacheService = (AudioCacheService)binder.reference.get();
            cacheBound = true;

            // Switch to the global cache.
            // Check whether there's a cache for this activity that needs to be loaded.

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23009_cache.dat");

            // The audio service is re-activated only when it is holding this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }

            // Update the visible items from the cache.

            refreshCacheStatus();
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // The adapter stops reading cache state. The audioCacheService field itself is cleared
            // only in onStop.
            cacheBound = false;

            pendingLoader = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * cacheBound follows the connection callbacks. cacheStarted marks that startService and
     * bindService were issued, so onStart does not repeat them and onStop unbinds.
     */
    private boolean cacheBound;

    private boolean cacheStarted;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;

    /**
     * Track index to play once both playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private boolean retainingConfig;

    /**
     * playlistExpandable is true when the resource arrays describe a list that the playlist
     * manager must expand. It drives the load in onCreate and onRestart and the save in onStop.
     * needRefreshAction keeps the refresh menu item. progressRunning means refresh progress should
     * be shown once that item exists. All three are saved across recreation.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressRunning;

    /**
     * Each run flips the current-time label between visible and invisible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service's position and reschedules itself every
     * 1000 ms only while the service is playing, so pausing ends the loop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);

                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                }
                else
                {
                    seekBar.setProgress(position);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Track-info dialog contents, saved in onSaveInstanceState and restored in onCreate so the
     * dialog survives recreation. pendingItem is the item whose info is being fetched. lastBadHtml
     * is volatile because onError may write it from another thread. showingTrackInfo tells
     * onPrepareDialog to fill the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingItem;
    volatile String lastBadHtml;
    TrackInfoTask pendingTask;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Opens the episode detail screen for the tapped position. The playlist object is passed
     * through Podcast23009_PlaylistManager's static current playlist rather than the intent, and
     * the launch goes through AdHelper so an interstitial can show first. Negative positions are
     * ignored.
     */
    @Override
    public final void onEpisodeClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast23009_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast23009_PlaylistManager.setCurrentPlaylist(playlist);

        IntentLauncher launcher = new IntentLauncher(Podcast23009.this, intent);

        AdHelper.showInterstitial(this, launcher);

    }
    /**
     * Builds the per-row menu. Remote items that are not cached get download, cancel, stream,
     * pause, stop and rewind actions based on cache status. Other items get play, pause, stop,
     * rewind and delete based on playlist.state. With no bound cache service, only the header and
     * share entry appear.
     */
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int position)
    {
        boolean playingThisPlaylist = false;
        boolean currentTrack = false;

        // A missing playlist or out-of-range position leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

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
            // This branch is for remote, non-local items without a cached file.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
            {
                if (downloadEnabled)
                {
				    String uri = item.uri;
					CacheState status = CacheState.NONE;

					if (audioCacheService != null)
					{
						status = audioCacheService.getStatus(uri);
					}

					// Download actions are hidden while the item is queued, downloading,
					// downloaded or playing. Example: a STREAMING item still offers Download but
					// not Download and Play (see 1165).
					boolean showDownloadActions = status != CacheState.QUEUED &&
												  status != CacheState.DOWNLOADING &&
												  status != CacheState.DOWNLOADED &&
												  status != CacheState.PLAYING;

                    if (showDownloadActions)
                    {
                        if (audioCacheService.getStatus(item.uri) != CacheState.STREAMING)
                        {
                            menu.add(CONTEXT_TRACK_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(CONTEXT_TRACK_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }

				String uri = item.uri;
				boolean isDownloading = false;

				if (audioCacheService != null)
				{
					// Cancel is offered only while the item is actually DOWNLOADING.
					isDownloading = audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
				}

                if (isDownloading)
                {
                    menu.add(CONTEXT_TRACK_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }

				String uriForStream = item.uri;
				CacheState streamStatus = CacheState.NONE;

				if (audioCacheService != null)
				{
					streamStatus = audioCacheService.getStatus(uriForStream);
				}

				// Stream is hidden while the item is already streaming, downloading, downloaded or
				// playing.
				boolean showStreamAction = streamStatus != CacheState.STREAMING &&
										   streamStatus != CacheState.DOWNLOADING &&
										   streamStatus != CacheState.DOWNLOADED &&
										   streamStatus != CacheState.PLAYING;

                if (showStreamAction)
                {
                    menu.add(CONTEXT_TRACK_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // Pause, stop and rewind for the playing track require the service to hold this
                // same playlist and this row to be its current index.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    playingThisPlaylist = true;
                }

                if (playingThisPlaylist && playlist.isCurrent(position))
                {
                    currentTrack = true;
                }

                // Uses the service's live state here, while the local-item branch below uses
                // playlist.state.
                if (currentTrack && audioService.isPlaying())
                {
                    menu.add(CONTEXT_TRACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                if (currentTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(CONTEXT_TRACK_STOP, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(CONTEXT_TRACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    // For any other remote row, rewind is offered when the cache holds a saved
                    // position greater than 0.
                    menu.add(CONTEXT_TRACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // Local or already-cached items: the same current-track test, but actions depend
                // on playlist.state, which syncWithAudioService copies from the service.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    playingThisPlaylist = true;
                }

                if (playingThisPlaylist && playlist.isCurrent(position))
                {
                    currentTrack = true;
                }

                PlaybackState state = playlist.state;

                // Play is offered on every row except the current track while it is playing.
                if (!currentTrack || state != PlaybackState.Playing)
                {
                    menu.add(CONTEXT_TRACK_PLAY, position, 0, R.string.audio_context_menu_play);
                }

                if (currentTrack)
                {
                    if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
                    {
                        menu.add(CONTEXT_TRACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for the current track in any state except Stopped, including
                    // Preparing.
                    if (state != PlaybackState.Stopped)
                    {
                        menu.add(CONTEXT_TRACK_STOP, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(CONTEXT_TRACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    int position2 = audioCacheService.getProgress(item.uri);

                    if (position2 > 0)
                    {
                        menu.add(CONTEXT_TRACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only when a cached copy exists.
                if (item != null && audioCacheService.isCached(item.uri))
                {
                    menu.add(CONTEXT_TRACK_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added whether or not the cache service is bound.
        if (shareEnabled)
        {
            menu.add(CONTEXT_TRACK_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast23009_activity_title);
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
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();

        return res.getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returns from the write-settings screen. If access is now granted and a request is pending,
     * it moves on to the storage-permission step. Otherwise the pending request is dropped. super
     * is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (permissionRequestIndex != -1 && permissionRequestType != -1)
                {
                    requestRingtonePermission(permissionRequestIndex, permissionRequestType);
                }
            }
            else
            {
                permissionRequestIndex = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
	// Handle button clicks
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands this playlist to the service, replacing whatever it held, and plays
                // the playlist's current index, or 0 without a playlist. Unbound, it does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    // Track event

                    eventPrefix();
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent("Podcast", "Play", "Podcast23009");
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
                // When the service holds this playlist, it sends PREVIOUS to the service.
                // Otherwise it moves only the local current index and redraws, with nothing
                // played. The next button below follows the same pattern.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                ShuffleMode mode = getPlayMode();

                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    mode = ShuffleMode.SHUFFLE;

                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = ShuffleMode.SEQUENTIAL;

                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Example: with no playlist
                // the mode counts as OFF, so a tap selects ONE_TRACK, shows "repeating current
                // song" and persists it, even though no playlist is updated.
                RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                int messageId = 0;

                switch (mode)
                {
                    case OFF :
                        mode = RepeatMode.ONE_TRACK;
                        messageId = R.string.repeating_current_song;
                        break;
                    case ONE_TRACK :
                        mode = RepeatMode.ALL_TRACKS;
                        messageId = R.string.repeating_all_songs;
                        break;
                    case ALL_TRACKS :
                        mode = RepeatMode.OFF;
                        messageId = R.string.repeat_is_off;
                        break;
                }

                setRepeatMode(mode, messageId != 0 ? getString(messageId) : null);
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action (see 847). An
     * item id of -1 means the entry did not come from onCreateEpisodeMenu, so it goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case CONTEXT_TRACK_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Example flow on a device where writing settings is not yet allowed:
                    // requestWriteSettingsPermission(1, i) opens the settings screen.
                    // onActivityResult then calls requestRingtonePermission(1, i), then
                    // onRequestPermissionsResult, then setRingtone(i, TYPE_RINGTONE).
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(PERMISSION_REQUEST_FOR_RINGTONE, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_TRACK_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(PERMISSION_REQUEST_FOR_NOTIFICATION, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case CONTEXT_TRACK_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(PERMISSION_REQUEST_FOR_ALARM, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM, trackIndex);
                    }
                }
                break;
            case CONTEXT_TRACK_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    AudioItem song;

                    if (playlist != null && (song = playlist.getItem(trackIndex)) != null)
                    {
                        // Uses the item description; if it comes back empty, the activity title is
                        // used instead.
                        String text = describeItem(song);

                        // If the text is empty, the activity title is shared instead.
                        if (text.length() == 0)
                        {
                            String title = ActivityHelper.getActivityTitle(this, shareSourceIndex);

                            text = getString(R.string.listening_to, title);
                        }

                        intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        int resId = 0;

                        if (playlist != null)
                        {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                        else
                        {
                            resId = R.string.error_no_playlist;
                        }

                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_TRACK_DOWNLOAD_AND_PLAY :
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);

                    // Live streams and local items are ignored; only remote files can be
                    // downloaded.
                    if (track != null && track.isRemote() && !track.type.isLiveStream())
                    {
                        // A fresh request code keeps this play PendingIntent separate from ones
                        // created for other tracks (see 261).
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);

                        if (playIntent != null)
                        {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay PendingIntent, which it can send when the file is ready.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(track.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);

                                startService(downloadIntent);
                            }

                            eventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast23009");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_TRACK_DOWNLOAD :
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null && track.isRemote() && !track.type.isLiveStream())
                    {
                        // Same bound and unbound split as download-and-play, but autoplay is false
                        // and no play PendingIntent is attached.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.download(track.uri, false);
                        }
                    }
                }
                break;
            case CONTEXT_TRACK_CANCEL_DOWNLOAD :
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case CONTEXT_TRACK_STREAM :
            case CONTEXT_TRACK_PLAY :
                // Stream and Play take the same path; playTrack does not look at the item's cache
                // state.
                playTrack(trackIndex);
                eventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast23009");
                break;
            case CONTEXT_TRACK_PAUSE :
                // Pause and Stop act only when the chosen row is the service's current track in
                // this same playlist. Otherwise nothing is sent, but the selection still counts as
                // handled.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrent(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case CONTEXT_TRACK_STOP :
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrent(trackIndex))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case CONTEXT_TRACK_REWIND :
                if (audioService != null && playlist != null)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrent(trackIndex);
                    boolean refresh = false;

                    // For the playing track, the service seeks to 0 and the saved progress is
                    // cleared. For another track, only the saved progress is cleared, which needs
                    // the cache service. The list is redrawn only when something was reset.
                    if (playingThisTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);

                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_TRACK_DELETE :
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null)
                    {
                        // Deletes directly or through a DELETE intent. Either way the DELETED
                        // broadcast later shows a toast if the uri belongs to this playlist.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", track.uri);

                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            case CONTEXT_TRACK_INFO :
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null)
                    {
                        // The fetch itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingItem.
                        pendingItem = track;

                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            default : return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including actions whose guard skipped the work.
        return true;
    }
    /**
     * Sets up the list, restores saved dialog and refresh state, and reads the auto-play extra. It
     * then either asks the playlist manager to load or expand the list, or builds the list locally
     * and shows it. Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23009_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Restore the activity's state.

        boolean needList = false;

        // needList is true when an info fetch was in progress; a zero maximum age is then passed
        // to loadPlaylist.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needList = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // Restored so that a refresh still in progress shows its progress once the menu is
            // created.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Read only on a first launch, so a recreated activity does not auto-play the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, this method decides whether to load or build. If it is busy, its
        // pending broadcast will supply the playlist.
        if (!Podcast23009_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The service is idle, check whether this playlist needs to be loaded/expanded

            playlistExpandable = Playlist.isExpandable(this,    R.array.Podcast23009_track_types,
                                                                      R.array.Podcast23009_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A maximum age of 0 when the info dialog was showing or a fetch was restored,
                // otherwise 86400000 ms (24 hours).
                long age = showingTrackInfo || needList ? 0 : 86400000L;

                loadPlaylist(age);
            }
            else
            {
                // A non-expandable list is built from the four resource arrays, with shuffle from
                // getPlayMode and repeat OFF, and shown at once without the manager.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);

                playlistBuilder.name = "Podcast23009/podcast_playlist_10";

                playlistBuilder = playlistBuilder.addTracks(this,    R.array.Podcast23009_track_files,
                                                                        R.array.Podcast23009_track_titles,
                                                                        R.array.Podcast23009_track_descriptions,
                                                                        R.array.Podcast23009_track_types);

                playlistBuilder.expandMode = ExpandMode.MANUAL;
                playlistBuilder.shuffleMode = getPlayMode();
                playlistBuilder.repeatMode = RepeatMode.OFF;
                playlistBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23009_Episode";

                playlist = playlistBuilder.build();

                refreshList();
            }
        }
        else
        {
            // A playlist load/expand operation is already in progress.

            if (savedInstanceState == null)
            {
                // Only on a first launch; after recreation the saved values from the bundle stand.
                playlistExpandable = Playlist.isExpandable(this,    R.array.Podcast23009_track_types,
                                                                          R.array.Podcast23009_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows refresh progress while an expansion is still running.
            if (Podcast23009_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }
    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. OK or cancel clears showingTrackInfo. Cancelling
     * the progress dialog cancels the pending fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO :
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info).setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                            Podcast23009.this.showingTrackInfo = false;
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public final void onCancel(DialogInterface dialog)
                                        {
                                            Podcast23009.this.showingTrackInfo = false;
                                        }
                                    })
                                    .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS :
                {
                    ProgressDialog progress = new ProgressDialog(this);

                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // removeDialog discards the cached progress dialog so the next
                            // showDialog builds a new one.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                Podcast23009.this.pendingItem = null;

                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    });

                    dialog = progress;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    /**
     * Share is shown as an action with an icon or removed. The refresh item is kept only when
     * needRefreshAction is set; if progress was requested before the menu existed, it is shown
     * now.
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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu, with the extra flag set to true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadBanner(this, adLayout);
    }
    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch so its callback does not show a dialog for a destroyed
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId())
        {
            case R.id.preferences :
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            // Saving the scroll position first lets refreshList restore it when the expanded list
            // arrives.
            case R.id.refresh :
                saveListPosition();
                refreshPlaylist();

                eventPrefix();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Podcast", "Refresh", "Podcast23009");

                handled = true;
                break;
            case R.id.repeat_mode_off :
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off :
                break;
            case R.id.shuffle_mode_on :
                break;
            case R.id.share :
                {
                    String text = "";

                    // While the service is active, it shares the now-playing text, unless it is
                    // the no_track placeholder, plus the current item's uri. Otherwise it
                    // describes the playlist's current item. If both are empty, it falls back to
                    // the activity title.
                    if (audioService != null && audioService.isActive())
                    {
                        String title = audioService.getNowPlayingText();

                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, title);
                        }

                        AudioItem item2 = audioService.getCurrentItem();

                        if (item2 != null)
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }

                            text += item2.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = describeItem(playlist.getCurrentItem());
                    }

                    if (text.length() == 0)
                    {
                        String title = ActivityHelper.getActivityTitle(this, shareSourceIndex);

                        text = getString(R.string.listening_to, title);
                    }

                    intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    handled = true;
                }
                break;
            case R.id.stop :
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.goto_current_track :
                if (playlist != null && audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    // The detail screen opens only when the service holds this playlist and there
                    // is a current index; otherwise a toast says there is no current track.
                    if (playingThisPlaylist && currentIndex != -1)
                    {
                        intent = new Intent(this, Podcast23009_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        Podcast23009_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (intent == null)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            default :
                break;
        }

        // Intents from any branch are started here, after the switch.
        if (intent != null)
        {
            startActivity(intent);
        }

        // Unhandled items, and repeat items while no playlist is loaded, fall through to super.
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the first fully visible row and the playlist state on every pause, so
        // restoreScrollPosition has a recent value.
        saveListPosition();

        retainingConfig = false;
    }
	// Called when each dialog to be displayed is set up.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

	    switch (id)
        {
            case DIALOG_TRACK_INFO :
                // Each optional section (artist, album, year, stream details, description) is
                // shown with its heading and divider only when its text is non-empty; otherwise
                // all three views are GONE. An empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView infoTitle = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (infoTitle != null)
                    {
                        String title = trackInfoTitle;

                        if (title == null || title.length() == 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        infoTitle.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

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

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new description has been
                                // laid out. This restores the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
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
                break;
            case DIALOG_TRACK_INFO_PROGRESS :
                {
                    // The info fetch starts here each time the progress dialog is shown. Live
                    // streams use RemoteTrackInfoTask unless the url last failed. Assets use
                    // AssetMetadataTask. Everything else uses StreamMetadataTask. Without a
                    // pending item, the dialog is removed and a toast shown.
                    final AudioItem item = pendingItem;

                    if (item != null)
                    {
                        if (item.type.isLiveStream())
                        {
                            if (isNewHtml(item.uri))
                            {
                                pendingItem = item;

                                // onStreamInfo goes through showTrackInfo, which clears the
                                // pending fields and posts to the main thread.
                                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener()
                                {
                                    @Override
                                    public void onStreamInfo(StreamInfo info)
                                    {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onError(String url, int errorCode)
                                    {
                                        // Only error codes -3 and -1 keep the url as lastBadHtml.
                                        if ((errorCode == -3) || (errorCode == -1))
                                        {
                                            lastBadHtml = url;
                                        }
                                    }
                                });

                                pendingTask = task;

                                task.execute(new String[] { item.uri });
                            }
                            else
                            {
                                // A stream that last failed skips the network and shows title and
                                // description only.
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        }
                        else
                        {
                            pendingItem = item;

                            TrackInfoListener listener = new TrackInfoListener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo info)
                                {
                                    // A null result is treated as empty tags, so the item's own
                                    // title is used below.
                                    final TrackInfo tags = info != null ? info : new TrackInfo();
                                    final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                                    // Cleared on the callback's thread before posting, so a later
                                    // cancel sees no task to cancel.
                                    pendingTask = null;
                                    pendingItem = null;

                                    if (mainHandler != null)
                                    {
                                        mainHandler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                                // A non-empty tag title wins; otherwise the playlist
                                                // item's title is used.
                                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;

                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;

                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                            if (item.isAsset())
                            {
                                AssetMetadataTask task2 = new AssetMetadataTask(listener);
                                pendingTask = task2;

                                try
                                {
                                    String source = item.uri;
                                    String folder = playlist != null ? playlist.folder : null;

                                    // Asset paths are relative to the playlist folder when one is
                                    // set. Example: folder "shows" and uri "ep1.mp3" open
                                    // "shows/ep1.mp3".
                                    if (folder != null && !"".equals(folder))
                                    {
                                        source = folder + "/" + source;
                                    }

                                    AssetFileDescriptor fd = this.getAssets().openFd(source);

                                    task2.execute(new AssetFileDescriptor[] { fd });
                                }
                                catch (IOException e)
                                {
                                    // If the asset cannot be opened, the info dialog still
                                    // appears, with the item's title and description and no tags.
                                    e.printStackTrace();

                                    pendingTask = null;
                                    pendingItem = null;

                                    if (mainHandler != null)
                                    {
                                        mainHandler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                showTrackInfo(item, null);
                                            }
                                        });
                                    }
                                }
                            }
                            else
                            {
                                StreamMetadataTask task1 = new StreamMetadataTask(listener);
                                pendingTask = task1;

                                task1.execute(new String[] { item.uri });
                            }                         
                        }
                    }
                    else
                    {
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    Toast.makeText(Podcast23009.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            boolean visible = false;

            // Go-to-current is visible only when the service holds this playlist and the playlist
            // has a current index.
            if (playlist != null && audioService != null)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                if (playingThisPlaylist && currentIndex != -1)
                {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_REQUEST_FOR_RINGTONE :
                // Only one permission is requested, so the first result decides. An empty or
                // denied result sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_FOR_NOTIFICATION :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_FOR_ALARM :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result.
        permissionRequestIndex = -1;
        permissionRequestType = -1;
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are re-checked. An EXPANDED status re-runs the expansion; a SAVED
        // status reloads the file with a 24-hour maximum age.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast23009_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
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
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Keys match the reads in onCreate. The scroll offset is taken from the live dialog view so
     * rotation keeps the reader's place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        AudioItem item = pendingItem;

        if (item != null)
        {
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio service, and starts then binds the cache service with BIND_IMPORTANT. It
     * also registers the four local receivers. Each step is guarded by its flag or field, so
     * repeated onStart calls do not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        repeatMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; playTrack and the play button start
        // it with their own intents.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;

            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Switch to the global audio cache.

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23009_cache.dat");
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");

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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");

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

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }
    /**
     * The order matters: the playlist is saved, then the cache pass cancelled and the audio
     * service unbound. The adapter is detached from the cache service. The cache save is requested
     * while audioCacheService is still set, and only then is it unbound and nulled, followed by
     * the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes of the same file
        // do not overlap.
        if (playlistExpandable && !Podcast23009_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.setCacheService(null);
        }

        // Called before unbinding, because the unbind block sets audioCacheService to null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so setStatusText and setCurrentTimeText look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColorId)
    {
        // A color of -1 leaves the previous toolbar color in place.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private ShuffleMode getPlayMode()
    {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;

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
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row saved under "listIndex", or 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible such as an empty
     * list. It also stores the playlist's state name and current index, and writes synchronously
     * with commit.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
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

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @SuppressWarnings("deprecation")
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Cancels the previous pass before starting a new one. AsyncTask.execute queues tasks on a
     * serial executor, so the new pass begins once the cancelled one has stopped.
     */
    private void refreshCacheStatus()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheRefreshTask();

        if (cacheTask != null)
        {
            cacheTask.execute();
        }
    }

    private boolean isCellularPhone()
    {
       TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

       // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks setting a
       // ringtone.
       return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
       return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache
     * service. It then restores the scroll position and handles any pending auto-play. Auto-play
     * runs only when the service is stopped, or paused on another list, so it does not interrupt
     * playback already under way.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast23009));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                {
                    adapter.setCacheService(audioCacheService);
                }

            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // The request is used up even when playback was not started, so it never fires
                // later.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Installs a trackless playlist carrying only name and modes as the manager's current
     * playlist. It then sends EXPAND with the four resource arrays and asks for a save afterwards.
     * The result arrives as PLAYLIST_EXPANDED, and progress is shown until then.
     */
    private void refreshPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23009_PlaylistManager.class);

        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);

        playlistBuilder.name = "Podcast23009/podcast_playlist_10";
        playlistBuilder.expandMode = ExpandMode.MANUAL;
        playlistBuilder.shuffleMode = getPlayMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast23009_Episode";

        Podcast23009_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23009_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23009_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23009_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23009_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23009_playlist.json");
        expandIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.action.SAVE", null, this, Podcast23009_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast23009_playlist.json");

        // The manager saves its static current playlist, so it must be set before the SAVE intent
        // is started.
        Podcast23009_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * If the refresh menu item exists, its action view is expanded and progressRunning stays
     * false. If not, progressRunning is set so onCreateOptionsMenu can expand it later. Example:
     * refresh before the menu exists sets progressRunning to true; onCreateOptionsMenu then calls
     * this again and it becomes false.
     */
    private void showRefreshAction()
    {
        boolean showProgress = true;

        if (refreshMenuItem != null)
        {
            showProgress = false;

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressRunning = showProgress;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Reacts only while the service holds this playlist. A state change redraws the list, a
     * position change updates the seek bar and time label, and an error message replaces the title
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                // We are only interested in notifications about the current playlist.

                return;
            }

            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
                if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");

                if (msg != null)
                {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * A status change redraws the list. A DELETED broadcast shows a toast only when the uri
     * belongs to this playlist. A LOADED broadcast for either cache file used here triggers a new
     * reconciliation pass and a redraw. An error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

                if (from != null && from.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(from);
                }
            }
            else
                if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        if (playlist.indexOfUri(uri) != -1)
                        {
                            Toast.makeText(Podcast23009.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");

                if (path != null)
                {
                    // Refresh the list when one of the caches used by this activity has been loaded.

                    if (path.equals("audio_cache.dat") ||
                        path.equals("Podcast23009_cache.dat"))
                    {
                        refreshCacheStatus();

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else
                if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");

                if (msg != null && msg.length() > 0)
                {
                    Toast.makeText(Podcast23009.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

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
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, sync it into the service and redraw. NOT_LOADED falls back to expanding from
     * resources. An ERROR with status ERROR_EXPANDING hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check whether the audio service is available and has no playlist or this playlist.

                boolean playingThisPlaylist = audioService != null &&
                                              (audioService.getPlaylist() == null ||
                                               audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayMode();

                // The manager hands over its result through a static current playlist rather than
                // the intent.
                Playlist temp = Podcast23009_PlaylistManager.getCurrentPlaylist();

                if (temp != null)
                {
                    playlist = temp;
                    // Repeat is reset to OFF on every load, whatever mode was set before.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);

                    refreshList();
                    // A LOADED list is saved again right away; an EXPANDED one is not, because the
                    // expand request already asked for a save.
                    savePlaylist();

                    // This flag was computed before the playlist field was replaced, so it
                    // compares the service's list with the previous list and is also true when the
                    // service held no list.
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the list is rebuilt by expanding the resource arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check whether the audio service is available and has no playlist or this playlist.

                boolean playingThisPlaylist = audioService != null &&
                                              (audioService.getPlaylist() == null ||
                                               audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayMode();
        
                Playlist temp = Podcast23009_PlaylistManager.getCurrentPlaylist();

                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);

                    refreshList();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Refresh progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app578365.Podcast23009.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status2 = PlaylistStatus.valueOf(status);

                    switch (status2)
                    {
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }
}
