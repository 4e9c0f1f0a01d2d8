/*
 * Shows one episode of a playlist and lets the user play, pause, stop, rewind, stream, download,
 * cancel or delete it. Playback commands go to AudioService as intents, while a bound AudioService
 * instance is read for state, position and duration. Download and cache state go through a bound
 * AudioCacheService. onStart loads the playlist, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds, unregisters and nulls those fields, so
 * every use of a service checks for null first. The playlist and trackIndex fields pick the shown
 * item, and showTrack fills the views and then pulls status, progress and menu state from
 * whichever services are connected.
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

public class Podcast19743_Episode extends MivorioActivity
{
    /**
     * Static, so it is shared by every instance of this screen. It gates the download-and-play and
     * download-only context entries, and in onPrepareOptionsMenu it gates all three download menu
     * items together.
     */
    private static boolean canDownload;

    /**
     * Shared static helper, used only by isParentReachable.
     */
    private static NavigationChecker parentReachableHelper = new NavigationChecker();

    /**
     * Set by audioConnection from the WeakBinder reference. It is null before binding completes,
     * after a disconnect and after onStop, which is why every caller tests it before use.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null test in onStart keeps each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * cacheServiceStarted is set as soon as onStart asks for the cache service, and
     * cacheServiceBound is set once the connection arrives. onStart checks both so it does not
     * start and bind again while a bind is pending, and onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * Set by cacheConnection and cleared on disconnect or in onStop; while null, most actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Flipped on every blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * Holds the last swatch color given to onToolbarSwatchReady; it is applied to the controls and
     * episode header backgrounds.
     */
    private int toolbarSwatchColor;
    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;
    /**
     * Stays -1 until onCreate looks up the activity index. That index only feeds the podcast title
     * used in the analytics event in showTrack.
     */
    int podcastId = -1;
    /**
     * Index of the shown item in playlist, or -1 when no item is shown. Only showTrack sets it,
     * and only for an index that resolves to an item. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShare = false;

    /**
     * Starts as STREAM and is replaced on every onStart by the stored default play mode. The play
     * button and the PLAY context entry pass it to playEpisode.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Runs the delayed status refresh that follows a cache deletion.
     */
    private final Handler handler = new Handler();

    /**
     * Starting tint for the control icons and texts, kept until applyToolbarColor picks a theme or
     * swatch color.
     */
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * Single listener instances. updatePlayControls swaps them on controlsView so a tap on the
     * control area plays or pauses according to the current state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists. refreshMenuItems and
     * onPrepareOptionsMenu switch their visibility.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * View references are looked up lazily and cached. statusText and seekBar are nulled again in
     * onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private View controlsView;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * audioBound becomes true only in onServiceConnected. audioBinding is true from the moment
     * bindService is called until onStop. onStart and startAudioService test them to avoid binding
     * twice, and onStop unbinds if either is set.
     */
    private boolean audioBound;
    private boolean audioBinding;

    /**
     * Item ids for entries added to the context menu; onContextItemSelected switches on them and
     * passes any other id to the superclass.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Returning false leaves window coloring to the superclass defaults instead of this screen.
     */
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
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The answer comes from the shared helper, asked with this activity and the "material"
        // key.
        return parentReachableHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // Inflates the episode layout. onCreate later fills its music_controls stub.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast19743_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label passed to analytics by the superclass.
        return "Podcast Episode";
    }

    /**
     * Looks up the seek bar once and caches it. Callers test the return value and then use the
     * seekBar field directly, which holds the same view.
     */
    private SeekBar getSeekBar()
    {
        if (null == seekBar)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * For example, if the cache service reports NONE for the path and the caller passes PLAYING,
     * the result is PLAYING. If it reports DOWNLOADED, DOWNLOADED wins over the default. With no
     * service at all, the default is always returned.
     */
    private CacheItem.CacheState resolveCacheState(String path, CacheItem.CacheState defaultState)
    {
        // if we have a cache service, ask it for the current status;
        // otherwise fall back to the given default state

        CacheItem.CacheState cs = CacheItem.CacheState.NONE;
        if (null != audioCacheService)
            cs = audioCacheService.getStatus(path);
        if (cs != CacheItem.CacheState.NONE)
            return cs;
        return defaultState;
    }

    /**
     * Does nothing while the cache service is unbound. cacheConnection calls this again for the
     * shown item once the service connects.
     */
    private void refreshStatus(String path)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState cs = audioCacheService.getStatus(path);
            setStatusText(cs);
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     * playEpisode sends this value as the SEEK_TO extra.
     */
    private int getSeekPosition()
    {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * A color of -1 means "none given": the tint is then read from the toolbar theme attribute. If
     * that attribute resolves to 0, the previous toolbarIconColor stays. Any other value is used
     * as is. The tint is then applied to both button icons (SRC_IN keeps their shapes) and to five
     * text views. onCreate passes -1; onToolbarSwatchReady passes the swatch text color.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            // no color given: take it from the toolbar theme, if there is one
            final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
                toolbarIconColor = ThemeUtils.getToolbarTextColor(this, themeId);
        }
        else
            toolbarIconColor = color;

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView ct = (TextView)findViewById(R.id.time_current);
        if (ct != null)
            ct.setTextColor(toolbarIconColor);

        TextView st = (TextView)findViewById(R.id.status_text);
        if (st != null)
            st.setTextColor(toolbarIconColor);

        TextView tt = (TextView)findViewById(R.id.time_total);
        if (tt != null)
            tt.setTextColor(toolbarIconColor);

        TextView tx = (TextView)findViewById(R.id.track_text);
        if (tx != null)
            tx.setTextColor(toolbarIconColor);

        TextView dt = (TextView)findViewById(R.id.date_text);
        if (dt != null)
            dt.setTextColor(toolbarIconColor);
    }

    /**
     * Shows free text such as "buffering" or a byte count. setStatusText is the variant that takes
     * a cache state. The view is found again after onStop nulls it.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    private void setStatusText(CacheItem.CacheState status)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY clear the status line. Every other state shows its own label.
            if ((status == CacheItem.CacheState.STOPPED) || status ==CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(Podcast19743_Episode.this));
        }
    }

    /**
     * Only positive stored positions are applied, so a stored 0 leaves the bar as it is. For
     * example, a stored 95000 sets progress to 95000 and the current time to the formatted
     * duration of 95000 ms.
     */
    private void restoreProgress(String path)
    {
        if (audioCacheService != null)
        {
            final int seekPos = audioCacheService.getProgress(path);
            if (seekPos > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(FormatUtils.formatDurationMillis(seekPos));
            }
        }
    }

    /**
     * The service is always started, so it keeps running after unbinding. If it is not bound yet,
     * the seek bar refresh is left to onServiceConnected, which calls updateSeekBar; if it is
     * already bound, the bar is refreshed at once.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Dispatches by source. Local files and assets play directly. Remote non-live items play the
     * cached copy if there is one, otherwise stream in STREAM mode, otherwise start a download.
     * Live streams and an out-of-range trackIndex do nothing. In every playing branch, the current
     * seek bar position goes both into the PLAY intent and into the cache service's stored
     * progress.
     */
    private void playEpisode(PlayerType mode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // The bound service gets this playlist, player type 2 and the active flag before any
            // PLAY intent is sent. Without a bound service, only the intent is sent.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // Local sources need no cache service, so only the progress update depends on it.
                if (item.isLocalFile() || item.isAsset())
                {
                    // local sources are played directly
                    Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekPos);
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
                else if (!item.type.isLiveStream() && item.isRemote())
                {
                    // Without a cache service, a remote item can neither be checked for a cached
                    // copy nor downloaded, so only an error toast is shown.
                    if (audioCacheService == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                    else if (audioCacheService.isCached(item.uri))
                    {
                        // already downloaded: play the cached copy
                        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
                        audioCacheService.setProgress(item.uri, seekPos);
                        // The label shows STREAMING only when the service's current item is this
                        // uri and it is still streaming; otherwise it shows PLAYING.
                        setStatusText(audioService != null && isCurrentSource(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(intent);
                    }
                    else if (mode == PlayerType.STREAM)
                    {
                        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPos);
                        audioCacheService.setProgress(item.uri, seekPos);
                        // The inverse of the cached case: the label shows PLAYING only if the
                        // service is already playing this uri from a local file; otherwise it
                        // shows STREAMING.
                        setStatusText(audioService != null && isCurrentSource(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioService(intent);
                    }
                    else if (isDownloadable(item.uri))
                    {
                        // download first; playback is started by the cache service
                        String uri = item.uri;
                        // The seek position is stored before download starts so that later
                        // playback can resume from it. An empty uri or missing external storage
                        // leaves the cache untouched.
                        if (uri != null && uri.length() > 0)
                        {
                            if (NetworkPolicy.isExternalStorageAvailable())
                            {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                if (!audioCacheService.download(uri, true))
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: for example, isPlaying true hides play, shows
     * pause and makes a tap on the control area pause.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * The options menu is invalidated only when the wanted visibility differs from the current
     * one, to avoid redundant menu rebuilds.
     */
    private void updateGotoTrackItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean visible = gotoCurrentTrackItem.isVisible();
            // Visible only when a service is bound, a track is shown, this playlist is the
            // service's playlist and the shown track is not the playlist's current one.
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (visible != shouldBeVisible)
            {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
     * CANCELLED and ERROR allow a new download. Without a cache service it is always false.
     */
    private boolean isDownloadable(String path)
    {
        if (audioCacheService == null)
            return false;

        final CacheItem.CacheState cs = audioCacheService.getStatus(path);

        return cs != CacheItem.CacheState.QUEUED &&
               cs != CacheItem.CacheState.DOWNLOADING &&
               cs != CacheItem.CacheState.DOWNLOADED &&
               cs != CacheItem.CacheState.PLAYING;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED item returns false here.
     */
    private boolean isDownloading(String path)
    {
        if (audioCacheService == null)
            return false;

        return audioCacheService.getStatus(path) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Decides whether the cancel entry is offered in the context menu and in onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String path)
    {
        if (audioCacheService == null)
            return false;

        final CacheItem.CacheState cs = audioCacheService.getStatus(path);
        return cs == CacheItem.CacheState.QUEUED || cs == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown item and invalidates the
     * menu at most once, and only if something changed. Unlike onPrepareOptionsMenu, it does not
     * consult canDownload, and cancel follows isDownloading, so a merely queued item does not show
     * it here.
     */
    private void refreshMenuItems()
    {
        boolean requestMenuUpdate = false;

        if (audioCacheService != null && playlist != null)
        {
            String currPath = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            // An item counts as downloadable only if it is remote and the cache has no copy of it;
            // local or already cached items hide all three items below.
            final boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(currPath);

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                final boolean shouldBeVisible = downloadable && isDownloadable(currPath);
                if (isVisible != shouldBeVisible)
                {
                    isVisible = shouldBeVisible;
                    downloadItem.setVisible(isVisible);
                    requestMenuUpdate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                final boolean shouldBeVisible = downloadable && isDownloading(currPath);
                if (isVisible != shouldBeVisible)
                {
                    isVisible = shouldBeVisible;
                    cancelDownloadItem.setVisible(isVisible);
                    requestMenuUpdate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                final boolean shouldBeVisible = downloadable && audioCacheService.isCached(getCurrentFileUri());
                if (isVisible != shouldBeVisible)
                {
                    isVisible = shouldBeVisible;
                    deleteItem.setVisible(isVisible);
                    requestMenuUpdate = true;
                }
            }
        }
        else
        {
            // no service or no current playlist: make sure to hide app bar items
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                requestMenuUpdate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                requestMenuUpdate = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                requestMenuUpdate = true;
            }
        }

        // All three changes are collected first so the menu is rebuilt once, not once per item.
        if (requestMenuUpdate)
            supportInvalidateOptionsMenu();
    }

    private boolean isCurrentTrack()
    {
        // Compares against the playlist's own current index, not the audio service's track index.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentSource(String path)
    {
        // Null or empty paths never match. Otherwise the path must equal the shown item's uri
        // exactly.
        return path == null || path.length() == 0 ? false : path.equals(getCurrentFileUri());
    }

    private boolean isPlayingCurrentTrack()
    {
        // True when the service holds this playlist and sits on the shown index, whether it is
        // playing, paused or stopped; callers add their own isPlaying or isPaused checks.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isPlaylistActive()
    {
        // Same playlist test as isPlayingCurrentTrack but without the track check; stop and rewind
        // use it because they act on whatever the service is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private CacheItem.CacheState getCacheState(String currPath)
    {
        if (audioCacheService == null)
            return CacheItem.CacheState.NONE;

        // NONE stands in when no cache service is bound, which showTrack treats like any state
        // other than DOWNLOADING.
        return audioCacheService.getStatus(currPath);
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or no item at
     * trackIndex. Many receivers compare incoming paths against this value.
     */
    private String getCurrentFileUri()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void startBlinking()
    {
        // Blinker toggles the current-time text, which syncWithService and the state receiver use
        // to mark a paused track.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Visibility is restored because the last blink may have left the time text INVISIBLE. If
        // the text view has not been found yet, nothing is stopped.
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops or a state event belongs to another item.
     */
    private void resetProgress()
    {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Finds the seek bar again on every call instead of using getSeekBar, so it picks up the view
     * after onStop nulled the field. With no bound service it does nothing at all.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            final boolean currentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

            final boolean isCurrentItem = currentPlaylist && audioService.trackIndex == trackIndex;

            int duration;
            // The service's live duration and position are used only when it is prepared and on
            // the shown item. Otherwise the cached progress stands in, so a different track keeps
            // its own resume point.
            if (audioService.isPrepared() && isCurrentItem)
            {
                duration = audioService.getDuration();
                seekBar.setMax(duration);

                // update the current seek position: use the current service position if
                // our current audio item is the one actually playing; otherwise, use
                // the cached progress info
                int position = audioService.getPosition();

                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Reads the duration a second time for the total time label; 0 or less shows
                // "0:00".
                duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");
                // Starts the once-per-second progressUpdater loop, but only while actually
                // playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // use the cached progress of the current audio item
                AudioItem currItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currItem != null)
                {
                    int seekPos = audioCacheService.getProgress(currItem.uri);
                    if (seekPos > 0)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // Replaced on every updateSeekBar call. A user drag seeks the service only when it is
            // on the shown item, but the time text and the stored cache progress always follow the
            // drag, so a later play starts from the new point through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        final boolean currentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        final boolean isCurrentItem = currentPlaylist && audioService.trackIndex == trackIndex;

                        if (isCurrentItem)
                            audioService.seekTo(progress);

                        setCurrentTimeText(FormatUtils.formatDurationMillis(progress));

                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Shows the pause button only when the service is playing the shown item.
            updatePlayControls(audioService.isPlaying() && isCurrentItem);
        }
    }

    /**
     * Each tick flips the current-time text and records the new phase in blinkVisible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the bar from the service position and reposts itself every 1000 ms while playing.
     * A pause keeps one last update but stops the loop. onStop nulls seekBar, which ends the loop
     * on the next tick. Positions of another track are not shown.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                final boolean currentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                final boolean isCurrentItem = currentPlaylist && audioService.trackIndex == trackIndex;

                if (isCurrentItem)
                {
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Does nothing unless the service is on the shown item. The cache entry is marked PAUSED
     * before the PAUSE intent is sent, so the stored state matches the pause.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
        {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            startService(new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * An index with no item, or a null playlist, leaves trackIndex and all views unchanged. A
     * valid index becomes the new trackIndex before the views are filled, so everything after uses
     * the new item.
     */
    private void showTrack(int index)
    {
        if (playlist != null)
        {
            final AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String date = "";

                // A parsable date is shown as a span relative to now at minute resolution with
                // abbreviated units. A date DateParser cannot read is shown as raw text.
                if (item.date != null && item.date.length() > 0)
                {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null)
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.date;
                }

                TextView tv = (TextView)findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(title);

                tv = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // Shows a 1-based position: trackIndex 2 in a 10-item playlist passes 3 and 10
                    // to the x_of_y string.
                    String tt = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null)
                    {
                        tv.setText(tt);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else if (tv != null)
                    tv.setVisibility(View.GONE);

                tv = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0 && tv != null)
                {
                    tv.setText(date);
                    tv.setVisibility(View.VISIBLE);
                }
                else if (tv != null)
                    tv.setVisibility(View.GONE);

                tv = (TextView)findViewById(R.id.description_text);
                if (tv != null)
                {
                    // A missing description shows the no_description string instead of an empty
                    // view.
                    if (description == null)
                        description = getString(R.string.no_description);
                    tv.setText(description);
                }

                // artist is always an empty local string here, so the else branch runs and the
                // artist heading, line and text are hidden.
                String artist = "";
                TextView heading = (TextView)findViewById(R.id.artist_heading);
                View separator = findViewById(R.id.artist_line);
                tv = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(artist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                String path = item.uri;
                refreshStatus(path);

                final CacheItem.CacheState cs = getCacheState(path);
                // The download bar stays only for a track that is still DOWNLOADING, so a new
                // track does not keep the old bar.
                if (cs != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // Item duration is in seconds while the seek bar works in milliseconds: for
                // example, 1800 is shown through formatDuration and sets the bar max to 1800000.
                if (item.duration > 0)
                {
                    setTotalTimeText(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                // Runs after setMax, because SeekBar clamps progress to its max and an older,
                // smaller max would cut the restored position.
                restoreProgress(path);

                updateGotoTrackItem();
                refreshMenuItems();
                // Runs after the cached values, so a bound service that is playing this item
                // overrides them with its live position.
                syncWithService();

                getActivityTitleForAnalytics();
                // The category embeds the podcast title found through podcastId, and the label is
                // the episode title.
                Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Brings controls, blinking and status in line with the service's current playback state.
     * Unlike the state receiver, it does not check that the service is playing the shown item.
     */
    private void syncWithService()
    {
        if (audioService != null)
        {
            boolean isPlaying = audioService.isPlaying();
            updatePlayControls(isPlaying);

            final AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                // Buffering is shown only for a remote item with no cached copy, since a cached
                // file needs no network.
                stopBlinking();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Adds an entry only if its id is absent, so repeated calls for the same id never duplicate
     * it.
     */
    private static void addContextMenuItem(ContextMenu menu, int itemId, int titleId)
    {
        MenuItem item = menu.findItem(itemId);
        if (item == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass call comes first, because it installs the layout through setContentView
        // before the views below are looked up.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19743_activity_title);

        // The episode controls are inflated into the stub before the play and pause buttons are
        // looked up, because those buttons live in that layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's own id instead of replacing it with the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Both buttons and the control area get a context menu, so a long press offers the
            // full action list.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            registerForContextMenu(controlsView);

        // The index is looked up only when no id was set before.
        if (podcastId == -1)
            podcastId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19743");

        // A restored trackIndex is shown here only if a playlist is already set. Otherwise onStart
        // shows it after loading the playlist, because onStart prefers trackIndex over the intent
        // extra.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Reads TRACK_INDEX from the launch intent and the current playlist, but only when a
        // playlist already exists and no track index was restored.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19743_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor)
    {
        // -1 means no swatch color; the backgrounds are then left alone, but the text color is
        // still applied below.
        if (toolbarColor != -1)
        {
            toolbarSwatchColor = toolbarColor;
            //color the music controls background
            final LinearLayout fg = (LinearLayout) findViewById(R.id.music_controls);
            if (fg != null)
                fg.setBackgroundColor(toolbarSwatchColor);

            //color the episode header background
            final LinearLayout pg = (LinearLayout) findViewById(R.id.episode_header);
            if (pg != null)
                pg.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarColor(toolbarTextColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Builds entries for the shown item: download, cancel, stream, pause and stop for a remote
        // uncached item, play, pause and stop otherwise, plus rewind and delete. Nothing is added
        // without both a cache service and a playlist.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFileUri()))
            {
                // Download entries need canDownload and a state that allows a new download.
                if (canDownload && isDownloadable(getCurrentFileUri()))
                {
                    addContextMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, CONTEXT_MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri()))
                    addContextMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                boolean showStream = false;
                String currPath = getCurrentFileUri();
                if (audioCacheService != null)
                {
                    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(currPath);
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded, playing or paused.
                    showStream = cacheStatus != CacheItem.CacheState.STREAMING &&
                            cacheStatus != CacheItem.CacheState.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheState.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheState.PLAYING &&
                            cacheStatus != CacheItem.CacheState.PAUSED;
                }

                if (showStream)
                    addContextMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);

                // isPlayingCurrentTrack is false without a service, so audioService is
                // dereferenced only when it is bound.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
            else if (audioService == null)
            {
                // With no service, isPlayingCurrentTrack is false and the short circuit adds PLAY
                // without touching audioService.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }
            else
            {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addContextMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);

                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addContextMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addContextMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }

            // Rewind is offered only when the bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0)
                addContextMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

            // The enclosing test guarantees the cache service is bound here.
            if (audioCacheService.isCached(getCurrentFileUri()))
                addContextMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent i;
        // PLAY, STREAM and a DOWNLOAD with an item break out of the switch to record the play
        // analytics event below. Every other handled entry returns true at once, and unknown ids
        // go to the superclass.
        switch (item.getItemId())
        {
            case CONTEXT_MENU_PLAY:
                // PLAY follows the preferred mode, while STREAM forces streaming whatever the
                // preference says.
                playEpisode(playMode);
                break;
            case CONTEXT_MENU_STREAM:
                playEpisode(PlayerType.STREAM);
                break;
            case CONTEXT_MENU_PAUSE:
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;
            case CONTEXT_MENU_STOP:
                // Stop is sent only when this playlist is the one the service holds, so another
                // screen's playback is not stopped.
                if (isPlaylistActive())
                {
                    i = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case CONTEXT_MENU_REWIND:
                // Rewinds whatever the service is playing and clears the stored progress of the
                // playlist's current item. The seek bar is reset only when that item is the shown
                // one.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem cursor = playlist.getCurrentItem();
                        if (cursor != null)
                            audioCacheService.setProgress(cursor.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, because PendingIntents that differ only in extras are otherwise
                        // treated as the same.
                        final int requestCode = RequestCodes.next();
                        PendingIntent callerIntent = Podcast19743.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // With a bound service the download starts directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY and the play callback starts the cache service to
                        // do the same.
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(getCurrentFileUri(), false, true, callerIntent);
                        else
                        {
                            i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                            i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", callerIntent);
                            startService(i);
                        }
                        break;
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD_ONLY:
                // Download only: AUTOPLAY is false, so playback does not start when it finishes.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(),false);
                    return true;
                }
                else
                {
                    i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(i);
                    return true;
                }
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;
            case CONTEXT_MENU_DELETE:
                // Deletes through the bound service, or by DELETE intent when unbound; the DELETED
                // broadcast then updates this screen.
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                else
                {
                    i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                    startService(i);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast19743");
        return true;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent(intent);
            Playlist playlist = Podcast19743_PlaylistManager.getCurrentPlaylist();
            // A null current playlist keeps the one already held.
            if (playlist != null)
                this.playlist = playlist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra, the shown track stays as it is.
            if (index != -1)
                showTrack(index);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The playlist is loaded only once. After that, the instance kept here is reused or
        // replaced by the service's one in audioConnection.
        if (playlist == null)
            playlist = Podcast19743_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
            int index = -1;
            // A track already shown wins over the launch intent, so returning to the screen keeps
            // the user's track.
            if (trackIndex != -1)
                index = trackIndex;
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                    index = intent.getIntExtra("TRACK_INDEX", -1);
            }

            if (index != -1)
                showTrack(index);
        }

        Context context = getApplicationContext();
        // The preferred play mode is read on every start, so a change made on the preferences
        // screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding without startService; the service itself is started only when playEpisode sends
        // a PLAY intent.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, context, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Starts and binds the cache service on the first start after onStop. If it is somehow
        // still bound, only the cache files are switched and preloaded again, as cacheConnection
        // does on connect.
        if (!cacheServiceBound && !cacheServiceStarted)
        {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, context, AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client while bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast19743_cache.dat");
        }

        // Local broadcasts from the audio service: state, now-playing text, position, track change
        // and error.
        if (audioServiceReceiver == null)
        {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (fileDownloaderReceiver == null)
        {
            // Progress, cancel and error broadcasts from the file downloader for the item being
            // fetched.
            final IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
        }

        if (audioCacheReceiver == null)
        {
            // Cache events: downloaded, status change, already cached, deleted, cancelled and
            // error.
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
        }

        // At this point the service binding has usually not completed, so this often does nothing;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu: this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept so that visibility can be changed later without a Menu reference.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced into the app bar with a share icon only when showShare is set;
        // otherwise it is removed.
        if (showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);

        // The superclass variant takes the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        Intent i;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 shows a no-current-track toast, and a
                // missing playlist shows an error toast.
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                        showTrack(index);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            // Builds the share text from the shown item. For example, title "Ep 1" with artist
            // "A", no album and a parsable date gives "Ep 1 (A, <short date>) <uri>". With only an
            // album it gives "Ep 1 (Album) <uri>". Without a playlist, the screen title is shared
            // instead.
            case R.id.share:
                String title = getTitle().toString();

                if (playlist != null)
                {
                    String contents = "";
                    AudioItem cursor = playlist.getItem(trackIndex);
                    if (cursor != null)
                    {
                        contents = cursor.title;
                        String artist = cursor.artist;
                        String album = cursor.album;
                        String date = cursor.date;
                        final boolean artistValid = artist != null && artist.length() > 0;
                        final boolean albumValid = album != null && album.length() > 0;
                        final boolean dateValid = date != null && date.length() > 0;

                        // append artist, album name, or date if we have any of them
                        if (artistValid || albumValid || dateValid)
                        {
                            contents += " (";
                            if (artistValid)
                            {
                                contents += artist;
                                if (albumValid)
                                    contents += ", " + album;
                                // The date is appended only after a successful parse, so an
                                // unparsable date leaves it out. If the date was the only valid
                                // field, this yields empty parentheses.
                                if (dateValid)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        contents += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (albumValid)
                            {
                                contents += album;
                                if (dateValid)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        contents += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (dateValid)
                            {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    contents += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            contents += ")";
                        }

                        // append uri
                        contents += " ";
                        contents += cursor.uri;
                    }
                    title = contents;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The assembled text is wrapped in the listening_to string and sent as plain text
                // to any app that handles ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                else
                {
                    i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                    startService(i);
                }
                return true;
            case R.id.download:
                // Same as the download-only context entry: no autoplay after the download.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileUri(), false);
                else
                {
                    i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());
                return true;
            case R.id.stop:
                // As in the context menu, stop and rewind act only when this playlist is the one
                // loaded in the service.
                if (isPlaylistActive())
                {
                    i = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem cursor = playlist.getCurrentItem();
                        if (cursor != null)
                            audioCacheService.setProgress(cursor.uri, 0);
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current is shown only when the service holds this playlist and its current index
        // is valid and different from the shown track.
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(currentPlaylist && index != -1 && index != trackIndex);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }

        // update the download menu items
        if (canDownload && audioCacheService != null && playlist != null)
        {
            String currPath = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            final boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(currPath);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && isDownloadable(currPath));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currPath));

            if (deleteItem != null)
                deleteItem.setVisible(downloadable && audioCacheService.isCached(getCurrentFileUri()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Stopping happens in this order: save the cache through the still-bound service, unbind
        // both services, unregister the receivers, then drop the cached views.
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds even while binding is still pending, because bindService was already called and
        // leaving it would leak the connection.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            // Clearing the reference makes every later callback treat the audio service as unbound
            // until the next onStart binds again.
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceStarted)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these makes the next lookup find fresh views, and a null seekBar ends the
        // progressUpdater loop on its next tick.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // finish is called before the superclass handling, so this screen always closes on back.
        finish();
        super.onBackPressed();
    }

    /**
     * Reconciles this screen's playlist with the service's playlist and restores the paused-blink
     * state when the connection arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The service is reached through a weak reference in the binder; if it has already
            // been cleared, the screen stays unbound.
            audioService = (AudioService) ((WeakBinder) serviceBinder).reference.get();
            if (audioService == null)
                return;
            audioBound = true;

            updateSeekBar();

            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist(); // get the current playlist from the service
                // A service with no playlist or an empty one receives this screen's playlist and
                // player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // initialise the playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                    playlist = servicePlaylist;
                else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.state != AudioService.PlaybackState.Playing &&
                                servicePlaylist.state != AudioService.PlaybackState.Paused)
                {
                    // the service is idle: overwrite its playlist with this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // Blinking starts only when the shown track is the playlist's current one, the
                // service is paused and its item is the same as the playlist's current item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
                {
                    AudioItem currPlayerItem = playlist.getCurrentItem();
                    // paused on this track: blink the current time
                    if (currPlayerItem != null && currPlayerItem.isSameAs(audioService.getCurrentItem()))
                        startBlinking();
                }
            }
            else
            {
                // no playlist currently? Retrieve it from the service instead
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0)
                {
                    // The service's playlist is adopted only for player type 2 and when this
                    // class's name equals, or contains, the class name stored with that playlist.
                    // The playlist's current track is then shown.
                    if (audioService.getPlayerType() == 2)
                    {
                        String className = getClass().getName();
                        if (className.equals(servicePlaylist.className) ||
                           className.contains(servicePlaylist.classNameFragment))
                        {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the reference is cleared; audioBinding stays set, so onStop still unbinds.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // cacheServiceBound is set even when the weak reference is empty, which makes onStart
            // skip a new bind until onStop.
            audioCacheService = (AudioCacheService) ((WeakBinder) serviceBinder).reference.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // Selects the general cache file and preloads this podcast's own file, as onStart
                // does for a service that is already bound.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast19743_cache.dat");

                if (playlist != null)
                {
                    AudioItem currItem = playlist.getItem(trackIndex);
                    if (currItem != null)
                    {
                        refreshStatus(currItem.uri);

                        // Stored progress is restored only when the service is not on the shown
                        // item; otherwise updateSeekBar already shows the live position.
                        final boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                        // if we have no audio service or if it isn't playing this item, use the
                        // cached progress (if any)

                        if (audioService == null || !isCurrentItem)
                            restoreProgress(currItem.uri);
                    }

                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Follows playback events from the audio service and applies only those that concern the shown
     * track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
            {
                // we may be getting a playback state change event from
                // another playlist
                String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

                // An event from another player type, another playlist position or another item
                // resets the bar and controls as if stopped, because the shown track is then not
                // the one playing.
                if (playerType != 2 || playlist == null || audioItem == null ||
                    playlist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(playlist.getCurrentItem()))
                {
                    resetProgress();
                    updatePlayControls(false);
                    stopBlinking();
                    return;
                }

                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // accepts nothing else.
                final AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                updatePlayControls(playState == AudioService.PlaybackState.Playing);

                if (playState == AudioService.PlaybackState.Playing)
                {
                    updateSeekBar();
                    stopBlinking();
                    setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                }
                else if (playState == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                    setStatusText(CacheItem.CacheState.PAUSED);
                }
                else if (playState == AudioService.PlaybackState.Preparing)
                {
                    stopBlinking();

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
                else if (playState == AudioService.PlaybackState.Stopped)
                {
                    resetProgress();
                    stopBlinking();
                    setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                }

                // Playing can change the playlist's current index, so the go-to-current item is
                // rechecked.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    updateGotoTrackItem();
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
            {
                // is this the playback position for the current source?
                String file = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                // Positions for other files are ignored, so another track's playback cannot move
                // this bar.
                if (isCurrentSource(file))
                {
                    // update the progress bar's current position
                    int seekPos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(seekPos));
                    }

                    // keep the cached progress in sync
                    if (audioCacheService != null)
                        audioCacheService.setProgress(file, seekPos);
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, so the field is compared through the
                // outer instance. The screen follows the service only if this playlist is the
                // active one.
                if (trackIndex != Podcast19743_Episode.this.trackIndex && isPlaylistActive())
                    showTrack(trackIndex);
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
            {
                // Errors mark the status only while a service is bound.
                if (audioService != null)
                    setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Shows byte progress, cancel and error of a downloader transfer, but only for the shown
     * item's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String path;

            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri()))
                {
                    long bytesDownloaded = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);

                    // A known total shows "x of y" text and a bar. For example, 5,000,000 of
                    // 20,000,000 bytes gives max 20,000,000 and progress 5,000,000 with the bar
                    // visible; at 20,000,000 the bar hides. Values are converted with toIntChecked
                    // for the int-based ProgressBar.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(FormatUtils.formatByteProgress(context,
                                                                        bytesDownloaded,
                                                                        totalBytes,
                                                                        context.getString(R.string.downloading_x_of_y_bytesize)));

                        int intProgress = FormatUtils.toIntChecked(bytesDownloaded);
                        int intProgressMax = FormatUtils.toIntChecked(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(intProgressMax);
                            downloadProgress.setProgress(intProgress);
                            downloadProgress.setVisibility(intProgress < intProgressMax ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusMessage(FormatUtils.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                    // Refreshed on every progress event, so download and cancel items follow the
                    // cache state.
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action))
            {
                path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    // A non-empty message from the sender is shown inside error_message; otherwise
                    // the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Keeps status, download bar and menu items in line with cache events for the shown item.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String path;

            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two cache files this screen uses trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast19743_cache.dat")))
                    refreshMenuItems();
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (path != null && path.length() > 0)
                {
                    if (path.equals(getCurrentFileUri()))
                    {
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri()))
                {
                    hideDownloadProgress();
                    refreshMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // store the downloaded state, with the current playback position if known
                    if (path != null && audioCacheService != null && playlist != null)
                    {
                        // -1 stands for no audio service, or a service not playing this track. Any
                        // reported position, including 0, is stored together with the DOWNLOADED state.
                        int pausedPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (pausedPosition != -1)
                            audioCacheService.setStatusProgress(path, pausedPosition, CacheItem.CacheState.DOWNLOADED);
                        else // no position info: just set the state
                            audioCacheService.setStatus(path, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
            {
                // if it was the current track, update the menu items and status
                path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The deleted message stays for 4500 ms, after which the status shows the
                    // service state, if any, or the cache state, and the menu items are refreshed.
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                else if (audioCacheService != null)
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                refreshMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast19743_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
            {
                path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
            {
                path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheItem.CacheState.ERROR);
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // may or may not have a status state and play file path
                path = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (path != null && path.length() > 0 && path.equals(getCurrentFileUri()))
                {
                    String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                    // STATUS must name a CacheState constant for valueOf to accept it; a missing
                    // STATUS leaves the status line alone.
                    if (state != null)
                    {
                        final CacheItem.CacheState cs = CacheItem.CacheState.valueOf(state);
                        setStatusText(cs);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Bound to the play button and, while not playing, to the control area; it plays in the
     * preferred mode and records the play event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19743");
        }
    }

    /**
     * Bound to the pause button and, while playing, to the control area.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

}
