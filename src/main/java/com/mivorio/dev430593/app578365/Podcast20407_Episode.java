/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays tracks and an audio cache service that
 * downloads files and keeps each file's status and saved position. onStart picks the playlist and
 * track, binds both services and registers three local broadcast receivers, and onStop saves the
 * cache, unbinds and unregisters them. Play, pause and menu actions become intents or direct calls
 * on the services, while service connections and broadcasts feed back into showTrack, the seek
 * bar, the status text and menu visibility. The fields trackIndex, playlist, audioService and
 * audioCacheService are the state that nearly every helper reads.
 */
package com.mivorio.dev430593.app578365;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.mivorio.dev430593.app578365.AudioService.PlaybackState;
import com.mivorio.dev430593.app578365.CacheItem.CacheState;

import java.util.Date;

/**
 * Overrides the MivorioActivity hooks for analytics names, parent navigation, toolbar and content
 * view, and adds the episode player on top of them.
 */
public class Podcast20407_Episode extends MivorioActivity {
    /**
     * Views looked up lazily with findViewById; any of them may stay null when the layout lacks
     * the id, so the code that uses them checks for null first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private View buttonsView;
    private ProgressBar downloadProgress;

    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is first
     * created, which is why updateMenuItems and updateGoToTrackItem skip null items.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem goToTrackItem;

    /**
     * Static, so shared by every instance; gates the download and download-and-play context
     * entries and, in onPrepareOptionsMenu, the download, cancel and delete options items.
     */
    private static boolean downloadFeatureEnabled;

    /**
     * -1 means not yet looked up; onCreate fills it once from ActivityHelper.findActivityIndex,
     * and showTrack passes it to ActivityHelper.getActivityTitle for the analytics label.
     */
    int analyticsId = -1;

    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, -1 when none; showTrack sets it only after the
     * playlist returns an item for the index, and onSaveInstanceState keeps it under the key
     * Track.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareOption = false;
    /**
     * Static, so one checker serves all instances; isParentReachable asks it whether the material
     * parent can be reached.
     */
    private static NavigationChecker navigationChecker = new NavigationChecker();
    /**
     * Play mode used by the play button and the context Play entry, replaced in every onStart from
     * PodcastPreferences. In startPlayback only STREAM plays an uncached remote file directly; any
     * other value leads to a download instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the activity's thread during construction, so the delayed status refresh posted
     * after a delete runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each requested flag is set before bindService so onStart does not bind twice while a
     * connection is pending; the bound flags are set in the connection callbacks. onStop unbinds
     * when either flag is set and clears both.
     */
    private boolean audioServiceBindRequested;
    private boolean audioServiceBound;
    private boolean audioCacheBindRequested;
    private boolean audioCacheBound;
    /**
     * Last non-white toolbar background reported by onToolbarSwatchReady, painted onto the
     * controls and the header.
     */
    private int toolbarColor;

    /**
     * Color applied to the play and pause icons and the text labels; applyTintColor overwrites it,
     * except when it receives white and the toolbar theme attribute cannot be resolved.
     */
    private int tintColor = -536870913;

    /**
     * Single listener instances, so updateControlButtons can swap the buttons container between
     * them without allocating new ones.
     */
    private Podcast20407_Episode.PlayClickListener playClickListener = new Podcast20407_Episode.PlayClickListener();
    private Podcast20407_Episode.PauseClickListener pauseClickListener = new Podcast20407_Episode.PauseClickListener();

    /**
     * Asks the cache for the file's state and uses fallback when no cache service is bound or the
     * cache reports NONE. For example, with the cache reporting DOWNLOADED the status shows
     * DOWNLOADED while playing; with NONE it shows the fallback, such as PLAYING.
     */
    private CacheState resolveCacheStatus(String fileName, CacheState fallback) {
        CacheState result = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
        return result != CacheState.NONE ? result: fallback;
    }

    private void applyTintColor(int tint) {
        // White acts as a request for the toolbar theme's text color: if the toolbar_theme
        // attribute resolves, that color replaces the argument and becomes tintColor; if it
        // resolves to 0, tintColor keeps its previous value and white is not applied.
        if (tint == Color.argb(0xFF, 0xFF, 0xFF, 0xFF)) {
            int tint_attr = ThemeUtils.resolveAttribute(this, com.mivorio.dev430593.app578365.R.attr.toolbar_theme);
            if (tint_attr != 0) {
                tint = ThemeUtils.getToolbarTextColor(this, tint_attr);
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }

        // SRC_IN keeps each icon's shape from its alpha and fills it with tintColor, so both
        // buttons take the same color as the labels below.
        ImageView playBt = (ImageView)findViewById(com.mivorio.dev430593.app578365.R.id.play);
        if (playBt != null) {
            playBt.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBt = (ImageView)findViewById(com.mivorio.dev430593.app578365.R.id.pause);
        if (pauseBt != null) {
            pauseBt.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurLabel = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.time_current);
        if (timeCurLabel != null) {
            timeCurLabel.setTextColor(tintColor);
        }
        TextView statusLabel = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.status_text);
        if (statusLabel != null) {
            statusLabel.setTextColor(tintColor);
        }
        TextView timeTotLabel = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.time_total);
        if (timeTotLabel != null) {
            timeTotLabel.setTextColor(tintColor);
        }
        TextView trackLabel = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.track_text);
        if (trackLabel != null) {
            trackLabel.setTextColor(tintColor);
        }
        TextView dateLabel = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.date_text);
        if (dateLabel != null) {
            dateLabel.setTextColor(tintColor);
        }
    }

    private void startAndBindAudioService(Intent intent) {
        // startService delivers the PLAY intent to the service every time, even when it is already
        // bound; binding is added only the first time, so later plays do not open extra
        // connections.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound means onServiceConnected will not run again, so the seek bar is
            // refreshed here instead.
            updateSeekBar();
        }
    }

    /**
     * Adds the item only when no item with that id is already in the menu, so repeated calls with
     * one id leave a single entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, resId);
        }
    }

    private void setStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text rather than show a label, so an idle episode shows
            // no status; every other state shows its own label from getLabel.
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Used for free text that no CacheState label covers, such as buffering, byte progress,
     * deletion and error messages.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void startPlayback(PlayerType streamType) {
        // Nothing happens without a playlist and a valid trackIndex. The bound service is given
        // this playlist and player type 2 before any PLAY intent is sent.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                // Local and asset items always play directly: the intent carries the track index,
                // player type 2 and the seek bar position in milliseconds, and the same position
                // is stored in the cache as this file's saved progress.
                if (ai.isLocalFile() || ai.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(ai.uri, seekPosition);
                    }
                    setStatusText(CacheState.PLAYING);
                    startAndBindAudioService(intent);
                } else if (!ai.type.isLiveStream() && ai.isRemote()) {
                    // Network file: play it from the cache, stream it or download it first
                    if (audioCacheService != null) {
                        // An already cached remote file plays like a local one; the status reads
                        // STREAMING only when the service is currently streaming this same file,
                        // otherwise PLAYING.
                        if (audioCacheService.isCached(ai.uri)) {
                            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(ai.uri, seekPosition);
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING: CacheState.PLAYING);
                            startAndBindAudioService(intent);
                        } else if (streamType == PlayerType.STREAM) {
                            // Play directly from the web
                            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(ai.uri, seekPosition);
                            // Status shows PLAYING when the service is already playing this file
                            // from local storage, otherwise STREAMING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING: CacheState.STREAMING);
                            startAndBindAudioService(intent);
                        } else if (isDownloadable(ai.uri)) {
                            // Neither cached nor streamable in the chosen mode: the file is
                            // downloaded when its cache state allows, with the seek position saved
                            // first and true passed as the second argument, where the menu
                            // Download action passes false.
                            String url = ai.uri;
                            if (url != null && url.length() > 0) {
                                // A download needs external storage; without it only a toast is
                                // shown and nothing is queued.
                                if (NetworkPolicy.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(ai.uri, getSeekPosition());
                                    if (!audioCacheService.download(url, true)) {
                                        Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items that are not live streams need the cache service in all
                        // three paths, so an unbound cache only yields this toast. Live-stream
                        // items match no branch of this method.
                        Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause and points the whole buttons container at the matching
     * listener, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev430593.app578365.R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev430593.app578365.R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(com.mivorio.dev430593.app578365.R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener: playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when no download is queued, running or finished and the file is not PLAYING; false when
     * no cache service is bound. For example NONE, CANCELLED or ERROR allow a download.
     */
    private boolean isDownloadable(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getStatus(fileName);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * Fills the screen for one playlist item and makes it the shown track; an index with no item
     * leaves everything unchanged, trackIndex included.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                this.trackIndex = trackIndex;
                String title = ai.title;
                String desc = ai.description;
                String track = null;
                String date = "";
                if (ai.date != null && ai.date.length() > 0) {
                    // A parsed date is shown relative to now in minute steps with abbreviated
                    // units and month; a date DateParser cannot parse is shown as written, and an
                    // empty or missing date hides the date view.
                    Date dt = DateParser.parse(ai.date);
                    Date today = new Date();
                    if (dt != null) {
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = ai.date;
                    }
                }
                TextView te = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.title_text);
                if (te != null) {
                    te.setText(title);
                }
                te = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position is one-based: trackIndex 0 in a five-item playlist fills x_of_y
                    // with 1 and 5.
                    track = getString(com.mivorio.dev430593.app578365.R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (te != null) {
                        te.setText(track);
                        te.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (te != null) {
                        te.setVisibility(View.GONE);
                    }
                }

                te = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.date_text);
                if (date == null || date.length() <= 0) {
                    if (te != null) {
                        te.setVisibility(View.GONE);
                    }
                } else {
                    if (te != null) {
                        te.setText(date);
                        te.setVisibility(View.VISIBLE);
                    }
                }
                te = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.description_text);
                if (te != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // empty text.
                    te.setText(desc == null ? getString(com.mivorio.dev430593.app578365.R.string.no_description) : desc);
                }
                String artist = "";
                if (artist.length() > 0) {
                    TextView artistLabel = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.artist_heading);
                    View artistLine = findViewById(com.mivorio.dev430593.app578365.R.id.artist_line);
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    te = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.artist_text);
                    if (te != null) {
                        te.setText(artist);
                        te.setVisibility(View.VISIBLE);
                    }
                } else {
                    TextView artistLabel = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.artist_heading);
                    View artistLine = findViewById(com.mivorio.dev430593.app578365.R.id.artist_line);
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    te = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.artist_text);
                    if (te != null) {
                        te.setVisibility(View.GONE);
                    }
                }
                updateCacheStatus(ai.uri);
                // The download progress bar stays visible only while this file is DOWNLOADING, so
                // switching tracks does not leave another file's progress on screen.
                if (getCacheStatus(ai.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Item duration is in seconds while the seek bar works in milliseconds, so a
                // 90-second episode sets a maximum of 90000; zero or negative durations leave the
                // previous maximum and total time in place.
                if (ai.duration > 0) {
                    setTotalTimeText(FormatUtils.formatDuration(ai.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(ai.duration * 1000);
                    }
                }

                // Order matters: the saved position goes into the seek bar first, and
                // updatePlaybackUi then replaces it with the live position when the service plays
                // this track, or with 0 when the service is stopped.
                restoreDownloadProgress(ai.uri);
                updateGoToTrackItem();
                updateMenuItems();
                updatePlaybackUi();

                getActivityTitleForAnalytics();
                // The analytics label combines the activity title found through analyticsId with
                // the episode title.
                String actTitle = ActivityHelper.getActivityTitle(this, analyticsId);
                Analytics.trackEvent("Podcast (" + actTitle + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getStatus(fileName);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own cursor, not the service's track, with the shown track.
     */
    private boolean isCursorOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Unlike isDownloading this also counts QUEUED; it decides whether cancel entries are offered.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getStatus(fileName);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isServicePlayingPlaylist, since the service must also be on the shown track;
     * it does not check whether audio is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Null or empty names never match, so broadcasts without a file name cannot touch the shown
     * track.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl());
    }

    private CacheState getCacheStatus(String fileName) {
        return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
    }

    private void pausePlayback() {
        // Pauses only when the service is on this exact track; the cache entry is marked PAUSED
        // before the PAUSE intent goes out, and a pause request for any other track is ignored.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private int getSeekPosition() {
        // Seek bar progress in milliseconds, or 0 when the seek bar view is missing.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private String getCurrentFileUrl() {
        // Returns an empty string rather than null when no item is shown; callers compare it with
        // file names from broadcasts, which are themselves required to be non-empty.
        String name = "";
        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                name = ai.uri;
            }
        }
        return name;
    }

    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(fileName));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(com.mivorio.dev430593.app578365.R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    /**
     * Moves the seek bar and current-time text to the playback position saved in the cache for the
     * file; a saved value of 0 or less leaves them unchanged.
     */
    private void restoreDownloadProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                }
            }
        }
    }

    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean shouldShow = goToTrackItem.isVisible();
            // The go-to item is shown when a service is bound, a track is shown, the service holds
            // this playlist and the playlist's current item is a different track. The menu is
            // invalidated only when the visibility actually changes.
            boolean isVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCursorOnCurrentTrack();
            if (shouldShow != isVisible) {
                goToTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String s) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(s);
        }
    }

    /**
     * Keeps the download, cancel and delete options in step with the cache for the shown file and
     * invalidates the options menu once, only if at least one item changed. With no cache service
     * or playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean shouldInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileUrl();
            AudioItem ai = playlist.getItem(trackIndex);
            // downloadable means a remote item that is not yet cached; all three items require it.
            boolean downloadable = ai != null && ai.isRemote() && !audioCacheService.isCached(fileName);

            if (downloadItem != null) {
                boolean shouldShow = downloadItem.isVisible();
                boolean isVisible = downloadable && isDownloadable(fileName);
                if (shouldShow != isVisible) {
                    shouldInvalidate = true;
                    downloadItem.setVisible(isVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean shouldShow = cancelDownloadItem.isVisible();
                // Here the cancel item follows isDownloading, while onPrepareOptionsMenu uses
                // isQueuedOrDownloading and the feature flag, so a QUEUED file shows the item only
                // after the menu is prepared again.
                boolean isVisible = downloadable && isDownloading(fileName);
                if (shouldShow != isVisible) {
                    shouldInvalidate = true;
                    cancelDownloadItem.setVisible(isVisible);
                }
            }
            if (deleteItem != null) {
                boolean shouldShow = deleteItem.isVisible();
                boolean isVisible =  downloadable && audioCacheService.isCached(getCurrentFileUrl());
                if (shouldShow != isVisible) {
                    shouldInvalidate = true;
                    deleteItem.setVisible(isVisible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                shouldInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                shouldInvalidate = true;
            }
        }
        if (shouldInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String s) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(com.mivorio.dev430593.app578365.R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(s);
        }
    }

    private void updatePlaybackUi() {
        // Reads the state from the bound service directly; the buttons follow isPlaying while the
        // seek bar, blinking and status follow the playback state. Does nothing when no service is
        // bound.
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updateControlButtons(isPlaying);
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                // Playing and Stopped both start the blinker on the current-time text; only Paused
                // stops it, so the paused time stays steady.
                startBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem cai = playlist.getItem(trackIndex);
                    // Buffering is shown only for remote items that are not cached; in other
                    // Preparing cases the previous status text stays.
                    if (cai != null && cai.isRemote() && (audioCacheService == null || !audioCacheService.isCached(cai.uri))) {
                        setStatusMessage(getString(com.mivorio.dev430593.app578365.R.string.buffering));
                    }
                }
            }
        }
    }

    // Updates the controls for a playback state reported by the audio service
    private void applyPlaybackState(PlaybackState state) {
        // Unlike updatePlaybackUi, the buttons follow the given state rather than
        // audioService.isPlaying, so Preparing shows the play button.
        updateControlButtons(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem cai = playlist.getItem(trackIndex);
                if (cai != null && cai.isRemote() && (audioCacheService == null || !audioCacheService.isCached(cai.uri))) {
                    setStatusMessage(getString(com.mivorio.dev430593.app578365.R.string.buffering));
                }
            }
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up if needed, puts it at 0 and sets the time text to 0:00; the
        // maximum is left as it was.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.mivorio.dev430593.app578365.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Looks the seek bar up on every call rather than trusting the cached field. Does nothing
        // while no audio service is bound, as after onStop cleared it; onServiceConnected then
        // performs the sync.
        seekBar = (SeekBar)findViewById(com.mivorio.dev430593.app578365.R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = audioService.trackIndex == trackIndex;

            // When the service is prepared on this playlist and track, maximum, position and total
            // time come from the service, and progressUpdater is posted one second later while
            // audio plays. Otherwise the position saved in the cache for the shown file is used,
            // or 0 without cache or item.
            if (audioService.isPrepared() && isSamePlaylist && isSameTrack) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                String time_cur;
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    time_cur = FormatUtils.formatDurationMillis(pos);
                } else {
                    seekBar.setProgress(0);
                    time_cur = "0:00";
                }
                setCurrentTimeText(time_cur);

                pos = audioService.getDuration();
                // Total time shows 0:00 when the service reports no positive duration.
                time_cur = pos > 0 ? FormatUtils.formatDurationMillis(pos) : "0:00";

                setTotalTimeText(time_cur);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentAi =playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentAi != null) {
                    int pos = audioCacheService.getProgress(currentAi.uri);
                    String time_cur;
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        time_cur = FormatUtils.formatDurationMillis(pos);
                    } else {
                        seekBar.setProgress(0);
                        time_cur = "0:00";
                    }
                    setCurrentTimeText(time_cur);
                } else {
                    seekBar.setProgress(0);
                }

            }
            // A new listener replaces the old one on each call. A user drag seeks the service only
            // when it is on this track, but the time text and the cache's saved progress always
            // follow the drag, so a later play starts there through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = audioService.trackIndex == trackIndex;
                        if (isSamePlaylist && isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Pause shows only when the service is playing this same track; another track playing
            // leaves the play button here.
            updateControlButtons(audioService.isPlaying() && isSamePlaylist && isSameTrack);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private boolean blinkVisible;

    /**
     * Each tick flips the current-time text between visible and invisible; ticks do nothing while
     * timeCurrentText has not been looked up yet.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Reposts itself every 1000 ms while the service plays, moving the seek bar and time only for
     * this track; once paused, stopped or unbound it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSameTrack = audioService.trackIndex == trackIndex;

                if (isSamePlaylist && isSameTrack) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void startBlinking() {
        // Does nothing until setCurrentTimeText has looked up timeCurrentText; the text is made
        // visible at start so blinking begins from a shown state.
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private SeekBar getSeekBar() {
        // Lazy lookup; onStop clears the field, so the next call after a restart searches again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev430593.app578365.R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev430593.app578365.R.string.Podcast20407_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from a string array resource.
        return getResources().getStringArray(com.mivorio.dev430593.app578365.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the selected context menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Ids 11 to 19 are the entries added in onCreateContextMenu. Cases that return true skip
        // analytics; cases that break, namely stream, play, and download-and-play when an item
        // exists, fall through to the Play event after the switch.
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // A fresh request code gives this PendingIntent its own identity, so it is
                        // not matched with another pending play intent that differs only in its
                        // extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent notifyOnIntent = Podcast20407.getPlayPendingIntent(this, playlist, trackIndex, ai.title, requestCode);

                        // With the cache bound the download is requested directly; otherwise the
                        // same request goes as a DOWNLOAD intent to the cache service, with the
                        // autoplay flag and the play PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileUrl(), false, true, notifyOnIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", notifyOnIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when no item is shown, so the download-and-play request is dropped
                // without an analytics event.
                return true;
            case 12:
                // Plain download without autoplay, through the bound cache or, when it is not
                // bound, a DOWNLOAD intent.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14:
                // Stream forces STREAM mode whatever the preference, while Play uses the preferred
                // mode read in onStart.
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                startPlayback(playerType);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isServicePlayingPlaylist()) {
                    // Stops through the service's STOP action, and only when the service holds
                    // this playlist.
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item, which can differ from the shown track; the seek bar is reset only
                // when the service is on the shown track.
                if (isServicePlayingPlaylist()) {

                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            audioCacheService.setProgress(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        // Logged for the stream, play and download-and-play selections only.
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20407");
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts reach only receivers in this process; this manager registers the three
        // receivers in onStart and unregisters them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev430593.app578365.R.string.Podcast20407_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(com.mivorio.dev430593.app578365.R.id.music_controls);
        // The episode controls layout is inflated into the music_controls stub; if inflation
        // yields no view the stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.mivorio.dev430593.app578365.R.layout.episode_controls);
            // The inflated controls keep the root id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev430593.app578365.R.id.play);
        }
        // Long-pressing play, pause or the buttons container opens the context menu built in
        // onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev430593.app578365.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(com.mivorio.dev430593.app578365.R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1) {
            analyticsId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast20407");
        }

        // After recreation the saved track index is restored; showTrack runs here only if a
        // playlist is already set, otherwise onStart shows the track once it has fetched the
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Falls back to the launching intent's TRACK_INDEX extra when no track is known and a
        // playlist exists; the playlist is refreshed from the playlist manager first.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20407_PlaylistManager.getCurrentPlaylist();
                showTrack(extraTrackIndex);
            }

        }


        // Loads the banner into the content ad container; onDelayedAdLoad repeats the same load
        // later.
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, ad);

        // The hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White asks applyTintColor for the toolbar theme's text color until onToolbarSwatchReady
        // supplies a title color.
        applyTintColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(com.mivorio.dev430593.app578365.R.string.audio_context_menu_title);
        // Entries depend on cache and playback state, so they need both a cache service and a
        // playlist; without them only the header title is set.
        if (audioCacheService != null && playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);

            // Remote, uncached files get download, cancel, stream, pause and stop entries; local
            // or cached files get play, pause and stop. Rewind and delete are checked in both
            // cases.
            if (ai != null && ai.isRemote() && !audioCacheService.isCached(getCurrentFileUrl())) {
                if (downloadFeatureEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 11, com.mivorio.dev430593.app578365.R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, com.mivorio.dev430593.app578365.R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 13, com.mivorio.dev430593.app578365.R.string.audio_context_menu_cancel_download);
                }
                CacheState streamState;
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused; for example NONE or CANCELLED allow it.
                boolean canStream = audioCacheService != null
                        && (streamState = audioCacheService.getStatus(getCurrentFileUrl())) != CacheState.STREAMING
                        && streamState != CacheState.DOWNLOADING && streamState != CacheState.DOWNLOADED
                        && streamState != CacheState.PLAYING && streamState != CacheState.PAUSED;
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, com.mivorio.dev430593.app578365.R.string.audio_context_menu_stream);
                }
                // Pause needs the service on this track and playing, while stop also accepts
                // paused; audioService is non-null here because isCurrentTrackPlaying checked it
                // first.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, com.mivorio.dev430593.app578365.R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, com.mivorio.dev430593.app578365.R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // With no service bound isCurrentTrackPlaying is false, so the condition
                    // short-circuits before audioService is used and Play is always added.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, com.mivorio.dev430593.app578365.R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, com.mivorio.dev430593.app578365.R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, com.mivorio.dev430593.app578365.R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, com.mivorio.dev430593.app578365.R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the seek bar is past 0 ms; delete only when the file is in the
            // cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, com.mivorio.dev430593.app578365.R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, 19, com.mivorio.dev430593.app578365.R.string.audio_context_menu_delete);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Captures the four items whose visibility changes later; findItem returns null for an id
        // missing from the menu resource, and later code checks for that.
        MenuInflater mi = getMenuInflater();
        mi.inflate(com.mivorio.dev430593.app578365.R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.goto_current_track);
        downloadItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.download);
        cancelDownloadItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.cancel_download);
        deleteItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.delete);
        // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu entirely.
        if (showShareOption) {
            MenuItem shareMI = menu.findItem(com.mivorio.dev430593.app578365.R.id.share);
            if (shareMI != null) {
                // Always show the share action on the toolbar
                shareMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMI != null) {
                    shareMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMI.setIcon(com.mivorio.dev430593.app578365.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev430593.app578365.R.id.share);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Repeats the banner load once the base class reports a delayed ad load.
        AdHelper.loadBanner(this, ad);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stores the new intent so later getIntent calls, such as the one in onStart, see its
            // extras.
            setIntent(intent);
            // The playlist is swapped only when the manager has one; a missing TRACK_INDEX extra
            // keeps the shown track.
            Playlist newPlaylist = Podcast20407_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (extraTrackIndex != -1) {
                showTrack(extraTrackIndex);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case com.mivorio.dev430593.app578365.R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case com.mivorio.dev430593.app578365.R.id.goto_current_track:
                // Jumps to the playlist's current item, or shows a toast when the playlist has no
                // current item or there is no playlist.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case com.mivorio.dev430593.app578365.R.id.share:
                // The window title is the shared text only when no playlist is set.
                String playlistTitle = getTitle().toString();

                String ts = "";
                if (playlist != null) {
                    String url = "";
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        url = ai.uri;
                        String title = ai.title;
                        String artist2 = ai.artist;
                        String album = ai.album;
                        boolean hasArtist = artist2 != null && artist2.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        String date = ai.date;
                        boolean hasDate = date != null && date.length() > 0;
                        // Builds optional details in parentheses after the title. Example: title
                        // Ep, artist A, album B and a parseable date give Ep (A, B, followed by a
                        // formatted date); album only gives Ep (B). A date that cannot be parsed
                        // is dropped, so a date alone then gives Ep ().
                        if (hasArtist || hasAlbum || hasDate) {
                            title = title + " (";
                            if (hasArtist) {
                                title = title + artist2;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title = title + album;
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    title = title + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }
                        // The share text ends with the item's uri after a space; when the playlist
                        // has no item at trackIndex the text becomes empty.
                        ts = title + " " + url;
                    }
                    playlistTitle = ts;
                }
                String text = playlistTitle;

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is the only argument of the listening_to string.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(com.mivorio.dev430593.app578365.R.string.listening_to, text));
                startActivity(intent);
                return true;
            case com.mivorio.dev430593.app578365.R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case com.mivorio.dev430593.app578365.R.id.download:
                // Same as the Download context entry: a direct call when the cache is bound,
                // otherwise a DOWNLOAD intent without autoplay.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case com.mivorio.dev430593.app578365.R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case com.mivorio.dev430593.app578365.R.id.rewind:
                // Mirrors the Rewind context entry, including resetting the saved progress of the
                // playlist's current item.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null) {
                            audioCacheService.setProgress(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case com.mivorio.dev430593.app578365.R.id.stop:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed before each menu display: go-to is visible when the service holds this
        // playlist and the playlist's current index is set and differs from the shown track.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean visible = isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                goToTrackItem.setVisible(visible);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // Download items show only with the feature flag, a bound cache and a playlist; cancel
        // here also covers QUEUED files.
        if (downloadFeatureEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileUrl();
            AudioItem ai = playlist.getItem(trackIndex);
            boolean downloadable = ai != null && ai.isRemote() && !audioCacheService.isCached(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(downloadable && audioCacheService.isCached(getCurrentFileUrl()));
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate from the key Track; -1 is saved when no track is shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager supplies the playlist; without one no track is shown, but the
        // services are still bound.
        if (playlist == null) {
            playlist = Podcast20407_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex, from saved state or an earlier showTrack, takes priority over
            // the intent extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (extraTrackIndex != -1) {
                        showTrack(extraTrackIndex);
                    }
                }

            }

        }
        // Read again on every start, so a preference change takes effect when returning from
        // PodcastPreferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started, with a START intent carrying player
        // type 2; the requested flag blocks a second bind until onStop.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT added; when it is
        // already bound, the same cache file switch as in its connection callback runs again.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20407_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so each start registers it at most once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Syncs the seek bar only if audioService is still set; otherwise the audio connection
        // callback does it once bound.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before its field is cleared below; requestSave receives
        // whatever service is bound, possibly null.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds even when a bind was only requested, since bindService registers the connection
        // before it connects; both flags and the service reference are reset so onStart binds
        // again.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so lookups after a restart find them again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int title) {
        // A white background is ignored and the controls and header keep their colors; the title
        // color is applied in every case.
        if (background != Color.WHITE) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev430593.app578365.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(com.mivorio.dev430593.app578365.R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(title);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev430593.app578365.R.layout.audio_episode_main);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a weak reference to the service; if it has been cleared, nothing is
            // marked bound and no state changes.
            audioService = (AudioService) ((WeakBinder) binder).reference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            updateSeekBar();
            if (Podcast20407_Episode.this.playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistToSet = false;
                // Decides whose playlist wins: the same playlist replaces ours with the service's
                // copy; a different one is replaced with ours only when the service is not
                // preparing, playing or paused; an empty or missing service playlist always takes
                // ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update it with (possibly) fresh information
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        playlistToSet = true;
                    }
                } else {
                    playlistToSet = true;
                }
                if (playlistToSet) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the shown track is the playlist's current item and the service is
                    // paused on that same item, blinking stops so the paused time stays visible.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem cai = playlist.getCurrentItem();
                        if (cai != null && cai.isSameAs(audioService.getCurrentItem()) )  {
                            stopBlinking();
                        }
                    }
                }
            } else {
                // Without its own playlist, the activity adopts the service's playlist when the
                // service runs player type 2 and the playlist names this activity class exactly or
                // by fragment, then shows its current item.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = Podcast20407_Episode.this.getClass().getName();
                    if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.classNameFragment)) {
                        // The service plays a playlist of this activity, so show it
                        Podcast20407_Episode.this.playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The requested flag stays set here, so onStart will not bind again until onStop
            // clears it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives broadcasts from the audio cache service about the cached files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Except for LOADED, which matches cache file names, each branch acts only when the
            // broadcast's file equals the shown file, so events for other episodes are ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String fname = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if (fname != null && (fname.equals("audio_cache.dat") || fname.equals("Podcast20407_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromURIString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromURIString != null && fromURIString.length() > 0) {
                    if (fromURIString.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromURIString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromURIString != null && fromURIString.length() > 0) {
                    if (fromURIString.equals(getCurrentFileUrl())) {
                        // A finished or already cached download hides the progress bar and
                        // refreshes the menu before the status is stored.
                        hideDownloadProgress();
                        updateMenuItems();

                        setStatusText(CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // Store the downloaded status together with the current position
                            CacheState cacheState = CacheState.DOWNLOADED;
                            // -1 marks that no audio service is bound or that it is on another
                            // track. In that case only the DOWNLOADED status is stored, without a
                            // position.
                            int currentProgress = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (currentProgress != -1) {
                                audioCacheService.setStatusProgress(fromURIString, currentProgress, cacheState);
                            } else {
                                audioCacheService.setStatus(fromURIString, cacheState);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromURIString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromURIString != null && fromURIString.length() > 0) {
                    if (fromURIString.equals(getCurrentFileUrl())) {
                        // The deletion message stays for 4500 ms (1500 × 3) before the delayed
                        // task puts back a status from the service or the cache.
                        setStatusMessage(context.getString(com.mivorio.dev430593.app578365.R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Playback state wins over cache state: PLAYING or PAUSED when
                                    // the service is in those states, otherwise the cache's status
                                    // for the file.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 1500 * 3);
                        }
                        Toast.makeText(Podcast20407_Episode.this, context.getString(com.mivorio.dev430593.app578365.R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromURIString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromURIString != null && fromURIString.length() > 0) {
                    if (fromURIString.equals(getCurrentFileUrl())) {
                        setStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String fromURIString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (fromURIString != null && fromURIString.length() > 0) {
                    if (fromURIString.equals(getCurrentFileUrl())) {
                        // A non-empty error message is shown through error_message; otherwise the
                        // generic ERROR label appears.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under the FILE extra rather than FROM_URI, and
                // the state as an enum constant name.
                String updatedPath = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (updatedPath != null && updatedPath.length() > 0) {
                    if (updatedPath.equals(getCurrentFileUrl())) {
                        String stateName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                        if (stateName != null) {
                            // CacheState.valueOf throws for a name that is not a constant, so
                            // senders must use the enum names.
                            CacheState state = CacheState.valueOf(stateName);
                            setStatusText(state);
                            updateMenuItems();
                        }

                    }
                }
            }
        }

    }

    /**
     * Set by the cache connection and null while unbound, after onStop or after a disconnect.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unlike the audio connection, bound is set even when the weak reference is empty, so
            // onStart will not bind again until onStop.
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's own cache file; a
                // LOADED broadcast for either name refreshes the menu.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast20407_cache.dat");

                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        updateCacheStatus(ai.uri);
                        boolean playingCurrentTrack = playlist != null && audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        // Saved progress is restored only when the service is not on this track,
                        // because then updateSeekBar already shows the live position.
                        if (!playingCurrentTrack) {
                            restoreDownloadProgress(ai.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;


    /**
     * Plays in the preferred mode and logs a Play event; set on the play button and, while not
     * playing, on the buttons container.
     */
    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20407");
        }
    }

    /**
     * Pauses through pausePlayback, which acts only when the service is on the shown track.
     */
    class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Shows download byte progress and end states for the shown file from the file downloader's
     * broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadedUrl = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (downloadedUrl != null && downloadedUrl.length() > 0 && downloadedUrl.equals(getCurrentFileUrl())) {
                    // Byte counts arrive as longs; a total of 0 means the size is unknown, so only
                    // the downloaded byte count is shown and the progress bar is left alone.
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        setStatusMessage(FormatUtils.formatByteProgress(context, progress, total, context.getString(com.mivorio.dev430593.app578365.R.string.downloading_x_of_y_bytesize)));
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(com.mivorio.dev430593.app578365.R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            // Bar maximum and progress are byte counts narrowed with toIntChecked;
                            // the bar shows at 500 of 1000 bytes and hides once progress reaches
                            // the total, as at 1000 of 1000.
                            downloadProgress.setMax(FormatUtils.toIntChecked(total));
                            downloadProgress.setProgress(FormatUtils.toIntChecked(progress));
                            downloadProgress.setVisibility(FormatUtils.toIntChecked(progress) < FormatUtils.toIntChecked(total) ? View.VISIBLE: View.GONE);
                        }
                    } else {
                        setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(com.mivorio.dev430593.app578365.R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadedUrl = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (downloadedUrl != null && downloadedUrl.length() > 0 && downloadedUrl.equals(getCurrentFileUrl())) {
                    // Cancel and error both hide the progress bar and refresh the menu items for
                    // the shown file.
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadedUrl = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (downloadedUrl != null && downloadedUrl.length() > 0 && downloadedUrl.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }


    }

    /**
     * Turns audio service broadcasts into changes of the controls, seek bar, status and shown
     * track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                // Only player type 2 events whose current item is the playlist's current item,
                // which must also be the shown track, count as matching; anything else resets this
                // screen to a stopped look.
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem currentAi = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
                boolean matching = playerType == 2 && playlist != null  &&
                        currentAi != null && playlist.getCurrentIndex() == trackIndex && currentAi.isSameAs(playlist.getCurrentItem());
                if (matching) {
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    applyPlaybackState(state);

                    // Playing also refreshes the go-to-track item, whose visibility depends on the
                    // playlist cursor.
                    PlaybackState pb = PlaybackState.valueOf(stateName);
                    if (pb == PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // Another track or player is active, so the seek bar goes to 0, the play
                    // button shows and the time blinks.
                    resetSeekBar();
                    updateControlButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (isCurrentFile(fileName)) {
                    // The position is in milliseconds like the seek bar, and is also stored as the
                    // file's saved progress.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown on this screen
            } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field; the screen follows the service to its
                // new track only when the service holds this playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast20407_Episode.this.trackIndex && isServicePlayingPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Shown only while a service is bound; this broadcast is not checked against
                    // the shown file.
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Set by audioServiceConnection from the weak binder and cleared on disconnect and in onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
}
