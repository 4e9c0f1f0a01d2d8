/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * stream, download, cancel or delete it. The activity works through two bound services: an audio
 * service that plays tracks of a playlist by index, and an audio cache service that downloads
 * files and keeps a status and a saved position for each file URI. Both services answer through
 * local broadcasts, which three inner receivers turn into updates of the status text, seek bar,
 * play and pause buttons and menu items. The receivers act only when the URI in a broadcast
 * matches the episode on screen. onStart fetches the playlist, binds both services and registers
 * the receivers; onStop saves the cache, unbinds and unregisters, so every service call checks its
 * reference for null first. trackIndex selects the episode shown, and showTrack is the path that
 * changes it and redraws every episode view.
 */
package com.mivorio.dev430593.app578365;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Screen for a single episode; trackIndex and playlist decide which AudioItem is displayed and
 * controlled.
 */
public class Podcast19611_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate looks up this podcast's activity index; it is used only to build the
     * analytics category label in showTrack.
     */
    int podcastId = -1;

    /**
     * Reacts to broadcasts from the audio cache service. Apart from the cache-file LOADED event,
     * every branch first checks that the URI extra is present, not empty and equal to
     * getCurrentFileName(), so events about other episodes leave this screen unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() chooses the branch; an action not named below falls through every test
            // and is ignored.
            final String action = intent.getAction();

            // LOADED names a cache data file rather than an episode. Only the two file names that
            // the cache connection switches to and preloads cause a menu refresh; other cache
            // files are ignored.
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast19611_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // DOWNLOADING changes only menu visibility here; the byte counts and the progress
                // bar come from FileDownloaderReceiver's PROGRESS branch.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar is
                // hidden, the menus refreshed and the status set to DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        hideDownloadProgress();
                        updateMenuItems();

                        setStatusText(CacheItem.CacheState.DOWNLOADED);

                        // Update starting position in case currently playing file
                        if (audioCacheService != null && playlist != null) {
                            // -1 marks that no playback position is known because the player is
                            // not bound or not on this track. Then only the status is saved.
                            int seekPos;
                            // isPlayingThisTrack() is true only when the service plays this
                            // playlist at the shown trackIndex, so the player's position is never
                            // stored against another episode.
                            if (isPlayingThisTrack()) {
                                seekPos = audioService.getPosition();
                            } else {
                                seekPos = -1;
                            }
                            if (seekPos != -1) {
                                // Stores the live position together with the new status. For
                                // example, a download that ends while playback is at 95000 ms
                                // records DOWNLOADED with progress 95000 in one call.
                                audioCacheService.setStatusProgress(fromUri, seekPos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        // Shows the "deleted" message straight away; the real status replaces it
                        // after the delay below.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Show correct status when this is done.
                        if (handler != null) {
                            // After 4500 ms the status line is rebuilt: the player's PLAYING or
                            // PAUSED state comes first, and otherwise the cache's status for the
                            // current file is used. The runnable reads getCurrentFileName() when
                            // it runs, so if the user has moved to another track by then, that
                            // track's status is shown.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // With no bound audio service only the cache status can be
                                    // shown; with neither service bound the text stays on the
                                    // deleted message and only the menus are refreshed.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is shown in addition to the status line, so the delete is
                        // reported even if the status view is not present.
                        Toast.makeText(Podcast19611_Episode.this, context.getString(
                                R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        // A non-empty error message from the service is put into the error_message
                        // format; without one the generic ERROR label for the cache state is
                        // shown.
                        String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under the FILE extra, not FROM_URI like the other
                // cache broadcasts.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                        if (statusName != null) {
                            // valueOf expects an exact CacheState constant name; any other string
                            // throws IllegalArgumentException, which is not caught here.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts: state changes, position ticks, track changes and errors. Only
     * events for this playlist and the shown track move the controls out of their idle look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                // A missing player type reads as 0. Only type 2, the value this activity puts into
                // its PLAY and START intents, counts as playback started from here.
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

                // Update state of this item if playing
                if (playerType == 2 &&
                        playlist != null &&
                        item != null) {
                    // Both tests are needed. The playlist's current index must equal the shown
                    // track, and the broadcast item must match that entry; otherwise the episode
                    // on screen is not the one playing and the controls are reset to idle.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            item.isSameAs(playlist.getCurrentItem())) {
                        // The state string must be an exact PlaybackState constant name; a missing
                        // or unknown state makes valueOf throw.
                        AudioService.PlaybackState s2 = AudioService.PlaybackState.valueOf(state);
                        // The pause button shows only for Playing; Paused, Stopped and Preparing
                        // all show the play button.
                        updateControlButtons(s2 == AudioService.PlaybackState.Playing);

                        // Update cache status text
                        if (s2 == AudioService.PlaybackState.Playing) {
                            updateSeekBar();
                            startBlinking();

                            // The cache status wins when it is known. If the cache reports
                            // DOWNLOADED the text says that; if it reports NONE or no cache
                            // service is bound, PLAYING is shown.
                            setStatusText(getCacheStatusOr(getCurrentFileName(), CacheItem.CacheState.PLAYING));
                        } else if (s2 == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                            setStatusText(CacheItem.CacheState.PAUSED);
                        } else if (s2 == AudioService.PlaybackState.Stopped) {
                            // Stopped clears the seek bar to 0 and "0:00" before the status text
                            // is chosen the same way as for Playing, with STOPPED as the fallback,
                            // which setStatusText shows as a blank line.
                            resetProgress();
                            startBlinking();

                            setStatusText(getCacheStatusOr(getCurrentFileName(), CacheItem.CacheState.STOPPED));
                        } else if (s2 == AudioService.PlaybackState.Preparing) {
                            startBlinking();
                            if (playlist != null) {
                                AudioItem currentItem = playlist.getItem(trackIndex);
                                if (currentItem != null && currentItem.isRemote()) {
                                    // "Buffering" is shown only for a remote episode that is not
                                    // cached, or when the cache service is not bound and the cache
                                    // cannot be checked.
                                    if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        // Runs for the Playing state only, after the status text, so the "go to
                        // current track" item is refreshed once playback really starts.
                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                            updateGotoItemVisibility();
                        }
                    } else {
                        // The service plays another track or item, so this screen shows the idle
                        // look: zero progress, play button, blinking time.
                        resetProgress();
                        updateControlButtons(false);
                        startBlinking();
                    }
                } else {
                    resetProgress();
                    updateControlButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");

                // isCurrentFile rejects null and empty names, so a position tick without a FILE
                // extra is ignored.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);

                    // Update main seek bar
                    if (getSeekBar() != null) {
                        // getSeekBar() has just filled the field, so the direct field access is
                        // guarded by the test above.
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    }
                    if (audioCacheService != null) {
                        // Every tick is also stored in the cache, so restoreProgress and
                        // updateSeekBar can later show the last position without the player.
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                // The screen follows the player to a new track only when the service is playing
                // from this same playlist; a TRACK_INDEX equal to the shown track needs no redraw.
                if (index != trackIndex && isCurrentTrackPlaying()) {
                    showTrack(index);
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // A player error is shown as the ERROR label only while the audio service is
                // bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to download progress, cancel and error broadcasts for the shown episode. The filter
     * registered in onStart also includes DOWNLOADED, but no branch handles it here; the cache
     * receiver's DOWNLOADED handles completion.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                        // With a known total the text shows "x of y" and the progress bar is
                        // updated; when the server gives no size, total is 0 and only the byte
                        // count so far is shown.
                        if (total > 0) {
                            setStatusMessage(FormatUtils.formatByteProgress(context, progress,
                                    total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // The progress bar works in int, so both long counts are converted
                            // first with FormatUtils.toIntChecked.
                            int intProgress = FormatUtils.toIntChecked(progress);
                            int intTotal = FormatUtils.toIntChecked(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(intTotal);
                                downloadProgress.setProgress(intProgress);
                                // The bar hides itself once progress reaches the total. For
                                // example, 5000000 of 20000000 bytes keeps it visible with a
                                // quarter filled, and 20000000 of 20000000 hides it.
                                downloadProgress.setVisibility(
                                        intProgress < intTotal ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(FormatUtils.formatBytes(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Menus are refreshed on each progress event, so the cancel item appears
                        // as soon as a download is running.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        // A cancelled download leaves no progress bar behind; the status shows the
                        // CANCELLED label.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        // After an error the progress bar is hidden whichever message was chosen
                        // above.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String State_Track = "Track";
    /**
     * Label passed to every Analytics.trackEvent call from this screen.
     */
    private static final String TAG = "Podcast19611";

    /**
     * Looks the seek bar up lazily. onStop clears the field, so after a restart the view is found
     * again here.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache status of the file, or the given fallback when the cache has none. A
     * status of NONE and an unbound cache service both give the fallback, so PLAYING or STOPPED is
     * shown instead of an empty cache state.
     */
    private CacheItem.CacheState getCacheStatusOr(String filename,
                                                  CacheItem.CacheState status) {
        CacheItem.CacheState result;
        if (audioCacheService != null) {
            result = audioCacheService.getStatus(filename);
        } else {
            result = CacheItem.CacheState.NONE;
        }
        if (result == CacheItem.CacheState.NONE) {
            result = status;
        }
        return result;
    }

    // Set to true to enable the download options in the menus
    private static boolean downloadsEnabled = false;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();

    /**
     * Adds an item only if its id is not in the menu yet, so items added by the superclass or an
     * earlier check are not duplicated. Group and order are 0 for all of them.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * Stops toggling the current-time text; used when playback pauses so the paused time stays
     * put.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts toggling the current-time text and makes it visible at once. Nothing happens until
     * setCurrentTimeText has looked up timeCurrentText.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background colour from the toolbar swatch, also applied to the episode control bar and
     * header.
     */
    private int toolbarColor;

    /**
     * A bgColor of -1 means no swatch colour, and the backgrounds are left unchanged. The text
     * colour is passed on whatever its value, and applyToolbarTint handles -1 there.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            controls = (LinearLayout)findViewById(R.id.episode_header);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(textColor);
    }

    /**
     * Chooses a tint and applies it to the play and pause icons and the time, status, track and
     * date texts. A textColor of -1 asks for the theme's toolbar text colour; if the theme
     * attribute does not resolve, tintColor keeps its earlier value.
     */
    private void applyToolbarTint(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getToolbarTextColor(
                        this, theme);
                tintColor = textColor;
            }
        }
        else {
            tintColor = textColor;
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape and replaces all its pixels' colour with the tint.
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = (ImageView)findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Starts the service first so it keeps playing when the activity unbinds, then binds if not
     * bound yet. audioServiceBinding is set before bindService so onStart and onStop know a bind
     * is pending. When already bound, onServiceConnected will not run again, so the seek bar is
     * refreshed here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Plays the shown track by one of four routes: a local file or asset is played directly; a
     * remote file that is cached is played from the cache; a remote file with STREAM mode is
     * streamed; otherwise a remote file is downloaded if its cache status allows it. Nothing
     * happens when there is no playlist or trackIndex is not valid.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // The playlist is given to the service before the PLAY intent, so the TRACK_INDEX
                // in that intent refers to this playlist; player type 2 marks playback started
                // from this screen.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Play files already stored on-device
                    if (item.isLocalFile() || item.isAsset()) {
                        Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY",
                                null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                        // Playback starts from where the seek bar stands, which may be a position
                        // restored from the cache or set by the user while stopped.
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);

                        // Store start offset
                        if (audioCacheService != null) {
                            // The start offset is stored before the PLAY intent, so a later
                            // restoreProgress shows it even if no position tick arrives.
                            audioCacheService.setProgress(item.uri, seekTo);
                        }

                        setStatusText(CacheItem.CacheState.PLAYING);

                        startAudioService(playIntent);
                    } else if (item.isLocalFile()) {
                        // Cached files are not played from here
                    } else if (item.isRemote()) {
                        if (audioCacheService != null) {
                            // A cached remote file is played locally. The intent is the same as
                            // for a local file; only the status label may differ.
                            if (audioCacheService.isCached(item.uri)) {
                                Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);

                                // Store start offset
                                audioCacheService.setProgress(item.uri, seekTo);

                                // Use "playing" status except in special cases
                                // where background caching may be taking place.
                                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                // If the service is already streaming this same file, STREAMING is
                                // shown instead of PLAYING.
                                if (audioService != null) {
                                    if (isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                }
                                setStatusText(status);

                                startAudioService(playIntent);
                            } else if (playerType == PlayerType.STREAM) {
                                // Stream the remote file
                                Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);

                                // Store start offset
                                audioCacheService.setProgress(item.uri, seekTo);

                                CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                                // If the service is playing this same file from a local copy,
                                // PLAYING is shown instead of STREAMING.
                                if (audioService != null) {
                                    if (isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isPlayingLocalFile()) {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                setStatusText(status);

                                startAudioService(playIntent);
                            } else if (isDownloadable(item.uri)) {
                                // Remote file: try to download it

                                String fileToCache = item.uri;
                                if (fileToCache != null && fileToCache.length() > 0) {
                                    // Downloads need external storage; without it only a toast is
                                    // shown and the cache is left untouched.
                                    if (NetworkPolicy.isExternalStorageAvailable()) {
                                        // The seek bar position is recorded for the file before
                                        // the download is requested.
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        boolean started =
                                                audioCacheService.download(fileToCache, true);
                                        // download() reports whether the request was accepted; a
                                        // refusal is reported only by a toast.
                                        if (!started) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                        } else {
                            // Cache service not available
                            Toast.makeText(this,
                                    R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish() ends the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the numeric ids added in onCreateContextMenu. Most cache actions go straight to the
     * bound cache service; when it is not bound, the same request is sent as a service intent.
     * Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code from RequestCodes.next() keeps each autoplay
                        // PendingIntent distinct; Android reuses a PendingIntent whose request
                        // code and intent match an existing one.
                        int nextId = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast19611.createPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, nextId);

                        if (audioCacheService != null) {
                            // The autoplay PendingIntent is handed to the cache service so
                            // playback can start when the download finishes.
                            audioCacheService.downloadFile(getCurrentFileName(), false, true, autoplayIntent);
                        } else {
                            // Unbound path: the same download and autoplay request travels as
                            // extras of a DOWNLOAD action to AudioCacheService.
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", TAG);
                    }
                }
                break;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                break;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    // Cancelling needs the bound service; with no binding this item does nothing.
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                break;
            case 17: // Stop
                // The STOP intent is sent only when the service plays from this playlist, which
                // may be a different track from the one shown.
                if (isCurrentTrackPlaying()) {
                    Intent pauseIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(pauseIntent);
                }
                break;
            case 14: // Stream
                // The context menu's stream item uses STREAM mode whatever the preferred play
                // mode.
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", TAG);
                break;
            case 15: // Play
                // Play uses playerType, read from the podcast preferences in onStart.
                startPlayback(playerType);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", TAG);
                break;
            case 16: // Pause
                // Pausing applies only when the service plays this exact track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                break;
            case 18: // Rewind
                if (isCurrentTrackPlaying()) {
                    // Rewind seeks the player to 0 and clears the saved progress of the playlist's
                    // current item. The seek bar and time text are reset only if that item is the
                    // one on screen.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0" + ":" + "00");
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return processed;
    }

    // Activity overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the episode screen: inflates the control bar into its ViewStub, wires the play,
        // pause and button-area views to click listeners and context menus, and restores or
        // chooses the track to show. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched first; onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19611_activity_title);

        // Inflate the episode controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate it
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated layout keeps the ID from its own XML instead of taking a new one.
            stub.setInflatedId(View.NO_ID);

            // If inflation returns null, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                // Layout not found, hide it
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // The play button starts playback on a tap and opens the episode context menu on a
            // long press.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            // The whole button area also opens the context menu; updateControlButtons switches its
            // click listener between play and pause.
            registerForContextMenu(controlsView);
        }

        // The index is looked up once per instance and later used only for the analytics label.
        if (podcastId == -1) {
            podcastId = ActivityHelper.findActivityIndex(this,
                    "com.mivorio.dev430593.app578365.Podcast19611");
        }

        // After recreation the saved index is restored. showTrack needs a playlist; if there is
        // none yet, onStart shows the saved index once it has fetched the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(State_Track);
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // With a playlist but no track, the TRACK_INDEX from the launching intent is shown, using
        // the newest playlist from the playlist manager.
        if (playlist != null &&
                trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int startAt = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19611_PlaylistManager.getCurrentPlaylist();
                showTrack(startAt);
            }
        }

        // The banner ad is loaded into the content ad layout; onDelayedAdLoad loads it again
        // later.
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make volume control adjust music play back volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme's text tint to the controls now; onToolbarSwatchReady can replace it
        // once the swatch colours are known.
        applyToolbarTint(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation depends on the navigation checker's answer for the given key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19611_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The superclass items go in first; addMenuItem then skips any id already present.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The episode items need the cache service and a playlist; without them the menu has only
        // the header and any superclass items.
        if (audioCacheService != null) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // A remote episode that is not cached gets download, cancel, stream, pause and
                // stop items. Every other episode (local, asset, or remote and cached) gets play,
                // pause and stop.
                if (audioItem != null && audioItem.isRemote() &&
                        !audioCacheService.isCached(getCurrentFileName())) {

                    // downloadsEnabled is a compile-time switch; while it is false the download
                    // items are never offered here.
                    if (downloadsEnabled && isDownloadable(getCurrentFileName())) {
                        addMenuItem(menu, 11,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12,
                                R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentFileName())) {
                        addMenuItem(menu, 13,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream;
                    String filename = getCurrentFileName();
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(filename);

                        // Streaming is offered only when the file is not already being streamed,
                        // downloaded, played or paused. For example, DOWNLOADING hides the item,
                        // while NONE or CANCELLED shows it.
                        canStream = cacheState != CacheItem.CacheState.STREAMING &&
                                cacheState != CacheItem.CacheState.DOWNLOADING &&
                                cacheState != CacheItem.CacheState.DOWNLOADED &&
                                cacheState != CacheItem.CacheState.PLAYING &&
                                cacheState != CacheItem.CacheState.PAUSED;
                    } else {
                        canStream = false;
                    }

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop need the service on this exact track; stop also covers the
                    // paused state.
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        // Play is offered unless this track is already playing, so a paused or
                        // different track can be started.
                        if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingThisTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Without a bound audio service isPlayingThisTrack() is false, so the
                        // condition holds and only Play is added.
                        if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                if (seekBar != null) {
                    int progress = seekBar.getProgress();
                    // Rewind appears only when the seek bar shows a position above zero.
                    if (progress > 0) {
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for cached files.
                if (audioCacheService.isCached(getCurrentFileName())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }

            }
        }

    }

    /**
     * Inflates the options menu and keeps references to the track, download, cancel and delete
     * items. updateMenuItems and updateGotoItemVisibility use those references to change
     * visibility later without a menu argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show or remove the share item
        if (shareEnabled) {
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

        // The superclass's three-argument overload finishes the menu and gives the result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner again into the same layout when the delayed ad load fires.
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new launch intent is stored with setIntent so later getIntent() calls see it. The playlist
     * is replaced only if the manager has one, and only a valid TRACK_INDEX changes the track
     * shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast19611_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Options menu actions. Download, delete and cancel mirror the context menu; the rest are
     * go-to-track, preferences, share, rewind and stop. Unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item selection handler
        boolean processed = true;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                break;
            case R.id.goto_current_track:
                int textResId;
                if (playlist != null) {
                    // Shows the track that the playlist marks as current and returns at once, so
                    // the toast below is only for a missing index or playlist.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    } else {
                        textResId = R.string.no_current_track;
                    }
                } else {
                    textResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, textResId, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Builds the share text: the episode title, optional details in parentheses, and the
            // episode URI. For example, title "Ep 5", artist "Ann" and album "Live" with no date
            // give "Ep 5 (Ann, Live) " followed by the URI. The whole text is then put into the
            // listening_to string.
            case R.id.share:
                // Build the text to share
                String text2 = "";
                String podcastTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        text2 = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        // Append artist, album, date if available
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        // Details go in the order artist, album, date, joined by ", ". A date that
                        // DateParser cannot parse is left out.
                        if (haveArtist || haveAlbum || haveDate) {
                            text2 += " (";
                            if (haveArtist) {
                                text2 += artist;
                                if (haveAlbum) {
                                    text2 += ", " + album;
                                }
                                if (haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        text2 += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                text2 += album;
                                if (haveDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        text2 += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    text2 += DateUtils.formatDateTime(this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text2 += ")";
                        }
                        text2 += " ";
                        text2 += audioItem.uri;
                    }
                    // With a playlist the activity title is replaced by the episode text; without
                    // one the activity title is shared.
                    podcastTitle = text2;
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, podcastTitle));
                startActivity(i);
                break;
            case R.id.rewind:
                if (isCurrentTrackPlaying()) {
                    // Same rewind as the context menu: seek to 0, clear the current item's saved
                    // progress, and reset the bar only if this track plays.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0" + ":" + "00");
                        }
                    }
                }
                break;
            case R.id.stop:
                // The STOP intent goes to the service only when it plays from this playlist.
                if (isCurrentTrackPlaying()) {
                    Intent pauseIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(pauseIntent);
                }
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs before the menu is shown and sets the visibility of every item whose reference was kept
     * in onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update visibility of change track option
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to-track is shown only when the service plays this playlist and the
                // playlist's current index is valid and differs from the track on screen. Example:
                // shown track 2, current index 5 → visible; index 2 or -1 → hidden.
                boolean playingFromThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                // Show goto track item if playlist and valid index
                // and playing from this playlist and track is different
                boolean show = playingFromThis &&
                        currentIndex != -1 &&
                        currentIndex != trackIndex;
                gotoTrackItem.setVisible(show);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Update visibility of download/cancel/delete items
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // show holds only for a remote episode that is not cached; each item then adds its own
            // test.
            boolean show = item != null &&
                    item.isRemote() &&
                    !audioCacheService.isCached(filename);

            if (downloadItem != null) {
                downloadItem.setVisible(show && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(show &&
                        audioCacheService.isCached(getCurrentFileName()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    // Saves the state upon rotation
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt(State_Track, trackIndex);
    }

    /**
     * Connects the screen to its data and services every time it becomes visible: fetches the
     * playlist, shows the track, binds the audio and cache services, registers the receivers and
     * refreshes the seek bar. onStop undoes the binding and registration.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set up player context from the playlist manager or intent
        if (playlist == null) {
            // The playlist manager supplies the current playlist only if none has been set yet,
            // for example by onNewIntent.
            playlist = Podcast19611_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int startAt = -1;
            // A restored or earlier shown trackIndex wins over the launch intent's TRACK_INDEX.
            if (trackIndex != -1) {
                // Show the saved track
                startAt = trackIndex;
                showTrack(startAt);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    startAt = intent.getIntExtra("TRACK_INDEX", -1);
                    if (startAt != -1) {
                        showTrack(startAt);
                    }
                }

            }
        }

        // The preferred play mode is read on each start, so changes made on the preferences screen
        // apply after returning.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so onStart does not bind twice while a bind from
        // startAudioService or an earlier onStart is still pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            startService(intent);

            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);
        } else {
            // Switch to correct cache for this playlist
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast19611_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so a start after a stop registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Shows position and buttons at once; the services may not be connected yet, and
        // updateSeekBar runs again from the audio connection.
        updateSeekBar();
    }

    /**
     * Saves the cache while audioCacheService is still set, then unbinds both services and clears
     * the binding flags and references. After this the receivers are unregistered and cached views
     * dropped, so no broadcast reaches the stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        // requestSave gets the current cache service reference, which is set to null a few steps
        // later.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound || audioServiceBinding) {
            // unbindService is also called when a bind is only pending, so a connection that has
            // not yet arrived is released too.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clear views
        statusText = null;
        // Cleared so getSeekBar and setStatusMessage look the views up again after the next start.
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        // Layout shared by the episode screen; the control bar is inflated into it in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Index of the shown episode in playlist; -1 means none yet. onSaveInstanceState saves it
     * across recreation.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;
    /**
     * Default play mode until onStart reads the preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Playlist this screen browses; it can be replaced by the service's playlist when they match
     * in onServiceConnected.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Flag indicating whether this activity is bound to a service
     */
    private boolean audioServiceBound;
    /**
     * True between the cache service's onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean cacheServiceBound;
    /**
     * True from bindService until onStop; used together with audioServiceBound to avoid binding
     * twice.
     */
    private boolean audioServiceBinding;
    /**
     * True from bindService for the cache service until onStop.
     */
    private boolean cacheServiceBinding;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility flag toggled by the blinker runnable on each tick.
     */
    private boolean statusVisible;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * Download progress bar, found lazily; visible only while a download with a known size runs.
     */
    private ProgressBar downloadProgress;
    private View controlsView;
    /**
     * Option menu items kept from onCreateOptionsMenu; null until the menu has been created.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;

    /**
     * Set by audioServiceConnection and cleared on disconnect or in onStop; every use checks it
     * for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // OnClick listener for play button
    final class PlayClickListener implements View.OnClickListener {
        /**
         * A tap plays the shown track with the preferred mode and logs a Play event.
         */
        @Override
        public void onClick(View button) {
            startPlayback(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", TAG);
        }
    }

    // OnClick listener for pause button
    final class PauseClickListener implements View.OnClickListener {
        /**
         * A tap pauses only if this track is the one playing; see pausePlayback.
         */
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Gets the service from the binder's weak reference and marks it bound only if it still
        // exists. Then the two playlists are reconciled: a matching service playlist is adopted,
        // an idle or empty one is replaced by this screen's playlist, and an active different one
        // is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            // A cleared weak reference means the service is gone; the screen stays unbound and its
            // flags unchanged.
            if (audioService == null) {
                // Service already destroyed.
                return;
            }
            audioServiceBound = true;
            // The seek bar is refreshed first, now that the service's position and duration can be
            // read.
            updateSeekBar();

            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // When both describe the same playlist, the service's instance is taken so its
                    // current index and state are shared with this screen.
                    boolean isPlaying = playlist.isSamePlaylist(p);
                    if (isPlaying) {
                        playlist = p;
                    } else {
                        // Leave the service's playlist alone while it is active
                        if (p.state == AudioService.PlaybackState.Preparing ||
                                p.state == AudioService.PlaybackState.Playing ||
                                p.state == AudioService.PlaybackState.Paused) {
                            // Do nothing
                        }else {
                            // Set playlist for the player
                            audioService.setPlaylist(playlist);

                            // Specify the preference to play as a playlist
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Set playlist for the player
                    audioService.setPlaylist(playlist);

                    // Specify the preference to play as a playlist
                    audioService.playerType = 2;
                }
                // The menu is rebuilt so go-to-track and other items use the new service state.
                supportInvalidateOptionsMenu();

                // Show correct status
                if (audioService != null) {
                    // A paused track matching the one on screen stops the blinker, so its time
                    // stays visible.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // Show current track and enable play controls if playlist matches this activity
                Playlist p = audioService.getPlaylist();
                // Without a playlist of its own, this screen adopts the service's playlist when it
                // runs with player type 2. The playlist must also belong to this activity class by
                // className or classNameFragment.
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    // Compares this class's name with the playlist's recorded class name or name
                    // fragment; only a matching playlist is adopted and its current track shown.
                    String currentClass = Podcast19611_Episode.this.getClass().getName();
                    if (currentClass.equals(p.className) ||
                            currentClass.contains(p.classNameFragment)) {
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service process ends unexpectedly; the binding flag is left as is, and
        // onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service; on connect it selects the cache files, shows the status of
     * the shown episode and restores its saved position.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            // cacheServiceBound is set before the null check, so a cleared reference still counts
            // as bound and onStop will unbind it.
            cacheServiceBound = true;
            if (audioCacheService == null) {
                // Service already destroyed.
                return;
            }

            // Switch to correct cache for this playlist
            audioCacheService.switchFile("audio_cache.dat");
            // Loads this podcast's cache file after switching to the shared cache file; the LOADED
            // broadcast for either triggers a menu refresh.
            audioCacheService.preloadFile("Podcast19611_cache.dat");

            // Update status text
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateCacheStatus(item.uri);

                    // Restore progress position if not playing from here
                    boolean isCurrentTrack = false;
                    // The track counts as current when the service plays the same playlist at the
                    // same index.
                    if (audioService != null) {
                        Playlist p = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(p)) {
                            if (audioService.trackIndex == trackIndex) {
                                isCurrentTrack = true;
                            }
                        }
                    }

                    // A track that is playing gets its position from the player, so the saved
                    // position is applied only to tracks that are not.
                    if (!isCurrentTrack) {
                        // Only restore progress if not playing this track
                        restoreProgress(item.uri);
                    }
                }
                // Menus are refreshed once the cache can answer the cached and downloadable
                // queries.
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Blinks the current time text
    private Blinker blinker;
    {
        // Each blinker tick flips the current-time text between visible and invisible; nothing
        // happens until the view has been looked up.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentText != null) {
                    timeCurrentText.setVisibility(statusVisible ?
                            View.VISIBLE : View.INVISIBLE);
                    statusVisible = !statusVisible;
                }
            }
        });
    }

    /**
     * Lazy lookup of the total-time view; the text is dropped if the view is not in the layout.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Lazy lookup of the current-time view; the blinker runnable and startBlinking need this field
     * to be set.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Puts the seek bar at 0 and the time at "0:00"; the saved cache progress is not touched.
     */
    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows free text such as download progress, errors or "buffering" in the status line.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Shows a cache state label, except STOPPED and READY, which clear the line instead.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Moves the seek bar to the cached position for the file. A position of 0 or below leaves the
     * bar as it is; for example, 125000 ms puts the bar at 125000 and formats the time with
     * formatDurationMillis.
     */
    private void restoreProgress(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    String text = FormatUtils.formatDurationMillis(progress);
                    setCurrentTimeText(text);
                }
            }
        }
    }

    /**
     * Hides the download progress bar; called when a download ends, fails or is cancelled, or a
     * non-downloading track is shown.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the item at index the shown episode and redraws title, track counter, date,
     * description, cache status, duration and progress, then syncs menus and play state. An index
     * with no item leaves trackIndex and every view unchanged.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String date = "";
                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units; an unparsable date is shown as stored.
                if (item.date != null && item.date.length() > 0) {
                    Date dateObj = DateParser.parse(item.date);
                    Date now = new Date();
                    if (dateObj != null) {
                        date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                // Counter is 1-based: trackIndex 0 in a playlist of 12 items passes 1 and 12 to
                // the x_of_y string.
                if (trackIndex != -1 && playlist != null) {

                    // Display track counter
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description falls back to the no_description string.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                View artistLine = findViewById(R.id.artist_line);
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                boolean hasArtist = "".length() > 0;

                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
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

                // Show cache status and hide download progress unless downloading this episode
                updateCacheStatus(item.uri);

                // The progress bar stays only while the new track is downloading, so progress from
                // the previous track is not left on screen.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item duration is in seconds and the seek bar in milliseconds: 1800 seconds
                // gives a maximum of 1800000. A duration of 0 or less leaves the previous maximum
                // and total text.
                if (item.duration > 0) {
                    // Show total duration
                    setTotalTimeText(FormatUtils.formatDuration(item.duration));

                    // Duration is in seconds
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Reset progress bar according to cache
                restoreProgress(item.uri);

                // Goto visibility and menus depend on trackIndex, so they are refreshed after it
                // changes.
                updateGotoItemVisibility();
                updateMenuItems();

                // Brings the buttons, blinker and status in line with the player's current state
                // for the new track.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" +
                        ActivityHelper.getActivityTitle(this, podcastId) + ")",
                        "Show Track",
                        title);
            }
        }
    }

    /**
     * Sets the buttons, blinker and status from the service's playback state, the same way the
     * STATE_CHANGED broadcast does. Unlike that branch it does not check that the service plays
     * this track.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();

            // Play and pause always update
            updateControlButtons(playing);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlinking();
                setStatusText(getCacheStatusOr(getCurrentFileName(),
                        CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                setStatusText(getCacheStatusOr(getCurrentFileName(),
                        CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Playing shows the pause button and makes the button area pause on a tap; otherwise the play
     * button shows and the area starts playback. Missing views are looked up lazily.
     */
    private void updateControlButtons(boolean playing) {
        // Show the pause button while playing, the play button otherwise
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }

        if (controlsView != null) {
            controlsView.setOnClickListener(
                    playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refreshes the seek bar from the player when it has prepared this track, otherwise from the
     * saved cache position, and re-installs the seek listener. The lookup always runs, replacing
     * any cached field.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaying = false;

            // Show time position if this item is playing
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                // The player's position is shown only when the service holds the same playlist and
                // its trackIndex equals the shown track.
                isPlaying = playlist.isSamePlaylist(p);
            }

            // Only show position if playing this item
            boolean isCurrentTrack = isPlaying &&
                    audioService.trackIndex == trackIndex;

            boolean showProgress = audioService.isPrepared();
            if (showProgress && isCurrentTrack) {
                int duration = audioService.getDuration();
                // The maximum comes from the player in milliseconds, replacing the one showTrack
                // derived from the item's duration.
                seekBar.setMax(duration);

                int pos = audioService.getPosition();
                String time;
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    time = FormatUtils.formatDurationMillis(pos);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(FormatUtils.formatDurationMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // While playing, positionUpdater is scheduled on the seek bar one second later and
                // keeps itself going.
                if (audioService.isPlaying()) {
                    // While playing, post runnable to update seek bar again
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                // Find saved progress position from cache item
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    // Without player data the cached position is used; 0 or below resets to
                    // "0:00".
                    int progress = audioCacheService.getProgress(item.uri);
                    String time;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = FormatUtils.formatDurationMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                } else {
                    // No cache so no saved progress position
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces any earlier one on each refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only drags by the user count. Seeking reaches the player only for the
                    // current track, but the time text and the cached progress are updated in both
                    // cases, so dragging a track that is not playing sets its start point.
                    if (fromUser && audioService != null) {
                        boolean isPlaying = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaying && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                        // Save updated progress for this episode
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }
            });

            // The buttons show the pause state only when the service is playing this exact track.
            boolean playing = audioService.isPlaying() && isCurrentTrack;
            updateControlButtons(playing);
        }
    }

    private void updateGotoItemVisibility() {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            // Shown when the service plays this playlist but the playlist's current index differs
            // from the shown track. The menu is invalidated only when the visibility actually
            // changes.
            boolean show = audioService != null &&
                    trackIndex != -1 &&
                    isCurrentTrackPlaying() &&
                    !isCurrentTrack();
            if (isVisible != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist, whatever its playback state or
     * track index.
     */
    private boolean isCurrentTrackPlaying() {
        boolean playing = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * True when the playlist's current index is the shown track; the service is not consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Same playlist and the service's trackIndex equals the shown track.
     */
    private boolean isPlayingThisTrack() {
        boolean playingThisTrack = isCurrentTrackPlaying() &&
                (audioService.trackIndex == trackIndex);
        return playingThisTrack;
    }

    /**
     * The shown item's URI is the key for every cache query and for matching broadcasts. With no
     * playlist or item an empty string is returned.
     */
    private String getCurrentFileName() {
        String filename = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                filename = item.uri;
            }
        }
        return filename;
    }

    /**
     * Sets download, cancel and delete visibility from the cache state and invalidates the options
     * menu only if one of them changed, avoiding a rebuild on every progress broadcast.
     */
    private void updateMenuItems() {
        boolean needsUpdate = false;
        if (audioCacheService != null &&
                playlist != null) {
            String filename = getCurrentFileName();

            AudioItem item = playlist.getItem(trackIndex);
            boolean show = item != null &&
                    item.isRemote() &&
                    !audioCacheService.isCached(filename);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean v2 = show && isDownloadable(filename);
                if (isVisible != v2) {
                    downloadItem.setVisible(v2);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // This check uses DOWNLOADING only, while the context menu and
                // onPrepareOptionsMenu also accept QUEUED.
                boolean v2 = show && isDownloading(filename);
                if (isVisible != v2) {
                    cancelDownloadItem.setVisible(v2);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean v2 = show &&
                        audioCacheService.isCached(getCurrentFileName());
                if (isVisible != v2) {
                    deleteItem.setVisible(v2);
                    needsUpdate = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
        }

        if (needsUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * A file can be downloaded unless it is queued, downloading, downloaded or playing; with no
     * cache service nothing is downloadable.
     */
    private boolean isDownloadable(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * True for QUEUED or DOWNLOADING, which is when a cancel makes sense.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True only while the file is actively downloading.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(filename);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True only for a non-empty name equal to the shown episode's URI.
     */
    private boolean isCurrentFile(String filename) {
        // Ignore null or empty filenames
        if (filename != null &&
                filename.length() > 0 &&
                filename.equals(getCurrentFileName())) {
            return true;
        }
        return false;
    }

    /**
     * NONE stands for an unbound cache service as well as a file the cache does not know.
     */
    private CacheItem.CacheState getCacheStatus(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(filename);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Without a cache service the status line keeps its previous text.
     */
    private void updateCacheStatus(String requestedFile) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(requestedFile);
            setStatusText(status);
        }
    }

    /**
     * Seek bar position in milliseconds, or 0 if the bar is not in the layout.
     */
    private int getSeekPosition() {
        int result = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Pauses only when the service plays this exact track. The cache status is set to PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null) {
            boolean isCurrentTrack = false;
            if (playlist != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playing) {
                    if (audioService.trackIndex == trackIndex) {
                        isCurrentTrack = true;
                    }
                }
            }

            // Pause if playing this track
            if (isCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileName(),
                            CacheItem.CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Created with the activity so updateControlButtons can switch the button area between the
     * same two listener instances.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Tint used until applyToolbarTint resolves a colour from the swatch or the theme.
     */
    private int tintColor = -536870913;

    /**
     * Created with the activity, so the delayed status runnable in the cache receiver runs on that
     * thread.
     */
    private final Handler handler = new Handler();

    // Updates the play position and the seek bar while playing
    private Runnable positionUpdater = new Runnable() {
        // Shows the player's position on the seek bar while this track is current, and posts
        // itself again after 1000 ms while playing. It stops once playback pauses or stops, or
        // when onStop clears the seek bar or the service reference.
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Only show position if playing this item
                    boolean isPlaying = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlaying &&
                            audioService.trackIndex == trackIndex;
                    if (isCurrentTrack) {
                        // A position of 0 or below is shown as "0:00" with the bar at 0.
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            String time = FormatUtils.formatDurationMillis(pos);
                            setCurrentTimeText(time);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    // While playing, post runnable again
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
}
