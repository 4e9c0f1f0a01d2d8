/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download,
 * rewind, share or delete it. The activity binds to two services: an audio service that plays a
 * shared playlist, and a cache service that stores downloaded files, per-uri playback progress and
 * per-uri cache states. onStart binds both services and registers three local broadcast receivers,
 * and onStop tears all of them down again. The service connections and the receivers then call
 * showTrack, updatePlaybackUi, refreshPlaybackState and updateMenuItems to keep the seek bar,
 * play/pause buttons, status text and menu items in step. User actions work on the playlist item
 * at trackIndex, whose uri getCurrentUri returns.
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

import com.mivorio.dev430593.app578365.CacheItem.CacheState;

import java.util.Date;

public class Podcast21918_Episode extends MivorioActivity {
    
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * user and asks it with the key "material".
     */
    private static MivorioActivity.NavigationChecker parentAccessChecker = new MivorioActivity.NavigationChecker();
    
    /**
     * Static flag that onPrepareOptionsMenu and onCreateContextMenu both read; while it is false
     * the download menu item stays hidden and the two download entries are left out of the context
     * menu.
     */
    private static boolean downloadsEnabled;
    
    /**
     * Looked up lazily through getSeekBar and re-fetched on every updatePlaybackUi call. It is
     * nulled in onStop so a later start finds the current view. Its progress is in milliseconds:
     * showTrack sets the max to the item duration times 1000, and the service position is written
     * into it directly.
     */
    private SeekBar seekBar;
    
    /**
     * Found lazily. It is shown only while a downloader PROGRESS broadcast reports fewer bytes
     * than a known total, and hidden on completion, cancel, error or when a track is shown that is
     * not downloading.
     */
    private ProgressBar downloadProgress;
    
    /**
     * updateControls keeps the play and pause buttons mutually exclusive, so exactly one of the
     * two is visible whenever both views exist.
     */
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    /**
     * Container around the buttons; updateControls re-points its click listener at pause while
     * playing and at play otherwise.
     */
    private View buttonsView;
    
    private TextView currentTimeView;
    
    private TextView totalTimeView;
    
    /**
     * Cached by updateStatusText and setStatusText and reset to null in onStop.
     */
    private TextView statusText;
    
    /**
     * The four menu item fields stay null until onCreateOptionsMenu runs, which is why every
     * method that touches them checks for null first.
     */
    private MenuItem downloadItem;
    
    private MenuItem cancelDownloadItem;
    
    private MenuItem deleteItem;
    
    private MenuItem goToCurrentTrackItem;
    
    /**
     * Single listener instances, so updateControls can swap them onto buttonsView without
     * allocating new ones on each state change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Set only once onServiceConnected receives a live service instance. onStop clears it again.
     */
    private boolean audioServiceBound;
    
    /**
     * Set when a bind to the audio service is issued and cleared only in onStop. It keeps onStart
     * from binding twice, and it lets onStop unbind a connection that never completed.
     */
    private boolean audioServiceStartRequested;
    
    /**
     * Null whenever the activity is not connected, so nearly every method tests it before use.
     */
    private AudioService audioService;
    
    /**
     * Set in the cache connection callback even when the weak reference has already been cleared;
     * in that case audioCacheService stays null.
     */
    private boolean audioCacheBound;
    
    /**
     * Same role as audioServiceStartRequested, but for the cache service binding.
     */
    private boolean audioCacheBindRequested;
    
    private AudioCacheService audioCacheService;
    
    /**
     * Normally taken from Podcast21918_PlaylistManager. When the audio service already holds a
     * playlist that isSamePlaylist accepts, the service's instance replaces it, so both sides
     * share one object and one current index.
     */
    private Playlist playlist;
    
    /**
     * Starts as -1, meaning not yet looked up. onCreate fills it from
     * ActivityHelper.findActivityIndex, and showTrack passes it to ActivityHelper.getActivityTitle
     * for the analytics label.
     */
    int accentColor = -1;
    
    /**
     * Index of the shown item, or -1 while nothing is shown. It survives re-creation through the
     * "Track" key in the saved instance state.
     */
    private int trackIndex = -1;
    
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareAvailable = false;
    
    /**
     * Flipped on each run of the blink runnable, so successive runs alternate the time label
     * between visible and invisible.
     */
    private boolean blinkVisible;
    
    /**
     * Defaults to STREAM and is replaced in onStart by the user's default play mode. playEpisode
     * only streams an uncached remote item when this value is STREAM; any other value makes it
     * download the item instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Used to post the delayed status refresh that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    
    /**
     * Default tint, kept whenever applyColors cannot resolve a toolbar text color from the theme.
     */
    private int tintColor = 0xDFFFFFFF;
    
    /**
     * Background color applied to the controls and the episode header once the toolbar swatch is
     * known.
     */
    private int toolbarColor;
    
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * prevent a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    private FileDownloaderReceiver fileDownloaderReceiver;
    
    private AudioCacheServiceReceiver audioCacheReceiver;
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder carries only a weak reference. If the service is already gone, the method
            // returns early without setting audioServiceBound, so the UI stays in its unbound
            // state.
            WeakBinder weakBinder = (WeakBinder)iBinder;
            audioService = (AudioService)weakBinder.reference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Refreshes the seek bar and buttons before the playlists are reconciled, using
            // whatever playlist this activity already holds.
            updatePlaybackUi();

            // Reconciling playlists: if the service's playlist is the same one, adopt the
            // service's instance. If it differs and is idle, hand it ours. If it differs and is
            // preparing, playing or paused, leave it alone so that playback is not interrupted.
            if (playlist != null) {
                final Playlist theirPlaylist = audioService.getPlaylist();
                if ((theirPlaylist != null) && (theirPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(theirPlaylist)) {
                        // Same playlist: keep the service's instance
                        playlist = theirPlaylist;
                    }
                    else if ((theirPlaylist.state != AudioService.PlaybackState.Preparing)
                            && (theirPlaylist.state != AudioService.PlaybackState.Playing)
                            && (theirPlaylist.state != AudioService.PlaybackState.Paused)) {
                        // The service's playlist is idle, so hand it ours
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value that the STATE_CHANGED receiver and the
                        // no-playlist branch below both require before they treat the service as
                        // playing this screen's content.
                        audioService.playerType = 2;
                    }
                }
                else {
                    // A null or empty service playlist is always replaced by ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu, because the go-to-track item depends on which
                // playlist the service now holds.
                supportInvalidateOptionsMenu();
                // When the service is paused on the track shown here, the blinking time label is
                // stopped so the paused position stays readable.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
                        && (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                    AudioItem theirCurrentItem = playlist.getCurrentItem();
                    if ((theirCurrentItem != null) && theirCurrentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                // Without a local playlist, the activity adopts the service's playlist only if it
                // is non-empty, uses player type 2 and names this class (an exact match or a
                // contained fragment). It then shows the service's current track.
                final Playlist theirPlaylist = audioService.getPlaylist();
                if ((theirPlaylist != null) && (theirPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String ourClassName = Podcast21918_Episode.this.getClass().getName();
                    if (ourClassName.equals(theirPlaylist.className) || ourClassName.contains(theirPlaylist.classNameFragment)) {
                        playlist = theirPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // audioServiceStartRequested is left set here, so onStart does not bind again until
            // onStop has reset both flags.
            audioServiceBound = false;
            audioService = null;
        }
    };
    
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            WeakBinder weakBinder = (WeakBinder)iBinder;
            audioCacheService = (AudioCacheService)weakBinder.reference.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // Selects the main cache file and preloads this podcast's own cache file; onStart
                // repeats the same pair when the cache is already bound.
                audioCacheService.switchFile("audio_cache.dat");

                // Preload files
                audioCacheService.preloadFile("Podcast21918_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The cache may know this uri's state (downloading, downloaded, and so
                        // on), so the status line is refreshed as soon as the cache is reachable.
                        updateCacheStatus(item.uri);

                        // Since we have not been playing this, restore persisted progress (if any)
                        boolean restoreProgress = true;

                        // Persisted progress is skipped when the audio service is on the same
                        // playlist and track, because its live position is newer. For example,
                        // with the service on track 3 of this playlist and trackIndex 3, the seek
                        // bar is left for updatePlaybackUi to fill.
                        if (audioService != null) {
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (samePlaylist && (audioService.trackIndex == trackIndex)) {
                                // Then they are controlling it now
                                restoreProgress = false;
                            }
                        }

                        if (restoreProgress) {
                            restoreCacheProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility all depend on cache state, which is
                    // only known now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    
    @Override
    protected boolean isDetailActivity() {
    
        return true;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    
        return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
    
        return getString(R.string.Podcast21918_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
    
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
    
        return parentAccessChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    
        return true;
    }
    
    @Override
    protected void setContentView() {
    
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    public void onDelayedAdLoad() {
    
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate already fills.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onBackPressed() {
    
        // Finishes explicitly before the default handling runs.
        finish();
        super.onBackPressed();
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    
        return false;
    }
    
    /**
     * A textColor of -1 means derive the tint from the toolbar theme attribute. If that attribute
     * resolves to 0, tintColor keeps its previous value. The tint is then applied as an SRC_IN
     * filter to the play and pause icons and as the text color of five labels.
     */
    private void applyColors(int textColor) {
    
        if (textColor == -1) {
            // Derive the tint from the toolbar theme, if there is one
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
                tintColor = textColor;
            }
        }
        else {
            tintColor = textColor;
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }
    
    private void startAudioService(Intent intent) {

        // startService runs first so the service keeps playing after this activity unbinds in
        // onStop. Binding only happens when no connection exists; otherwise the UI is refreshed at
        // once, because onServiceConnected will not fire again.
        startService(intent);
        if (!audioServiceBound) {
            // Not bound to the AudioService yet, so bind to it
            audioServiceStartRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }
    
    /**
     * Adds a menu item to the specified menu, but skips it if an item
     * with the same id already exists.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }
    
    /**
     * A cache status other than NONE overrides the caller's default. For example, status
     * DOWNLOADED with default PLAYING yields DOWNLOADED, while status NONE yields PLAYING. Without
     * a cache service the default is always returned.
     */
    private CacheState resolveCacheState(String uri, CacheState defaultState) {
        CacheState state;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(uri);
        }
        else {
            state = CacheState.NONE;
        }
        if (state != CacheState.NONE) {
            defaultState = state;
        }
        return defaultState;
    }
    
    private void updateStatusText(CacheState state) {
        
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        // STOPPED and READY clear the status line; every other state shows its localized label.
        if      ((state == CacheState.STOPPED) 
                || (state == CacheState.READY)) {
            if (statusText != null) {
                statusText.setText("");
            }
        }
        else if (statusText != null) {
            statusText.setText(state.getLabel(this));
        }
    }

    /**
     * The parameter shadows the playerType field, so context-menu Stream can force STREAM while
     * Play passes the saved preference. An invalid trackIndex or a null item does nothing. Local
     * and asset items play directly. Remote non-live items play from the cache, stream, or
     * download, depending on the cache state and the player type. An item that is neither local,
     * asset nor remote non-live starts nothing.
     */
    private void playEpisode(final PlayerType playerType) {

        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Installs this playlist on the service before the PLAY intent arrives, so the
                // TRACK_INDEX extra refers to this activity's list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            }

            if      (item.isLocalFile() || item.isAsset()) {
                // If this is a local file, then just play it through the existing service.
                
                // (1) Start AudioService
                Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                // The seek bar position in milliseconds becomes the start offset and is also
                // persisted. Reopening the episode before any broadcast arrives therefore still
                // restores it.
                int startFrom = getSeekProgress();
                intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", startFrom);

                // (2) Persist current progress
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, startFrom);
                }

                // (3) Update status
                updateStatusText(CacheState.PLAYING);

                startAudioService(intent);
            }
            else if (!item.type.isLiveStream() && item.isRemote()) {
                // If this is a remote file, check the cache.
                if (audioCacheService != null) {
                    // A cached remote file is played from local storage even when the preferred
                    // mode is streaming.
                    boolean cached = audioCacheService.isCached(item.uri);
                    if (cached) {
                        // First, start AudioService and play the local file
                        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        int startFrom = getSeekProgress();
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", startFrom);

                        audioCacheService.setProgress(item.uri, startFrom);

                        // Then update the status text for this file.
                        if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreaming()) {
                            updateStatusText(CacheState.STREAMING);
                        }
                        else {
                            updateStatusText(CacheState.PLAYING);
                        }
                        startAudioService(intent);
                    }
                    else if (playerType == PlayerType.STREAM) {
                        // First, start AudioService and stream through it.
                        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        int startFrom = getSeekProgress();
                        intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", startFrom);
                        audioCacheService.setProgress(item.uri, startFrom);

                        // Then update the status text for this file.
                        if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingLocalFile())) {
                            updateStatusText(CacheState.PLAYING);
                        }
                        else {
                            updateStatusText(CacheState.STREAMING);
                        }
                        startAudioService(intent);
                    }
                    else {
                        // Otherwise download (and persist) this file
                        if (canStartDownload(item.uri)) {
                            String uri = item.uri;
                            if ((uri != null) && (uri.length() > 0)) {
                                if (NetworkPolicy.isExternalStorageAvailable()) {
                                    // Progress is stored before the download starts, so playback
                                    // of the finished file can resume at the same point. A false
                                    // return from download is reported with a toast.
                                    audioCacheService.setProgress(item.uri, getSeekProgress());
                                    if (!audioCacheService.download(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                else {
                    // Remote items cannot be checked without the cache service, so the user gets
                    // an error instead of a silent no-op.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    private int getSeekProgress() {
        
        // Returns 0 when the seek bar view is missing, which means playback starts from the
        // beginning.
        if (getSeekBar() != null) {
            int startFrom = seekBar.getProgress();
            return startFrom;
        }
        
        return 0;
    }
    
    private void showTrack(int index) {

        // A null playlist or item leaves trackIndex and the whole screen unchanged.
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        
        trackIndex = index;
        
        String title = item.title; 
        String description = item.description;
        String date = "";
        // Parseable dates become a relative span with minute resolution and abbreviated units and
        // months, so a date a few hours back shows as a short "hours ago" form. Unparseable dates
        // are shown exactly as stored.
        if ((item.date != null) && (item.date.length() > 0)) {
            Date timestamp = DateParser.parse(item.date);
            Date now = new Date();
            if (timestamp != null) {
                date = DateUtils.getRelativeTimeSpanString(timestamp.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                date = item.date;
            }
        }
        
        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if ((trackIndex != -1) && (playlist != null)) {
            // Shown one-based: trackIndex 0 in a 12-item playlist is formatted with 1 and 12.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
            String text = date;
            if (dateTextView != null) {
                dateTextView.setText(text);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description falls back to the no_description string; an empty string is shown
            // as it is.
            descriptionTextView.setText((description == null) ? getString(R.string.no_description) : description);
        }

        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = (View)findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        String artistName = "";
        if (artistName.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.uri);

        CacheState cacheState = getCacheStatus(item.uri);

        // The download bar stays visible only if this track is mid-download; otherwise a bar left
        // over from another track is hidden.
        if (cacheState != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // item.duration is multiplied by 1000 to match the millisecond positions used elsewhere. A
        // duration of 95 gives a seek bar max of 95000, while the total label is formatted from
        // the unscaled value.
        if (item.duration > 0) {
            String totalDuration = FormatUtils.formatDuration(item.duration);
            setTotalTime(totalDuration);

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Persisted progress is applied first; refreshPlaybackState may then overwrite it with the
        // live position if the service is playing this track.
        restoreCacheProgress(item.uri);

        updateGotoTrackItem();
        updateMenuItems();

        refreshPlaybackState();
        
        getActivityTitleForAnalytics();
        // The event label combines the activity title for accentColor with the episode title.
        Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, accentColor) + ")", "Show Track", title);
    }
    
    // Whether the audio service holds this activity's playlist.
    private boolean isPlayingPlaylist() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean canStartDownload(String uri) {
        // Without a cache service no state is known, so every download action is refused.
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(uri);
        return (status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING)
                && (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING);
    }
    
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(uri);
        return (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
    }
    
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(uri);
        return (status == CacheState.DOWNLOADING);
    }
    
    /**
     * Compares against the playlist's own current index without asking the service.
     * isCurrentTrackActive additionally requires the service to hold this playlist and to be on
     * trackIndex.
     */
    private boolean isCurrentTrack() {

        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }
    
    private boolean isCurrentTrackActive() {

        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
    }
    
    private boolean isCurrentFile(String uri) {
        // Null or empty uris never match, which keeps broadcasts without a file extra from
        // touching the UI.
        if ((uri != null) && (uri.length() > 0)) {
            String currentUri = getCurrentUri();
            boolean equals = uri.equals(currentUri);
            return equals;
        }
        return false;
    }
    
    private CacheState getCacheStatus(String uri) {
        
        // NONE stands in for unknown while the cache service is unbound.
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(uri);
            return status;
        }
        return CacheState.NONE;
    }
    
    private void pausePlayback() {
        
        // Pausing only applies when the service is on this playlist and on the shown track. The
        // cache is marked PAUSED first, then the PAUSE action goes to the service through
        // startService.
        if (audioService != null) {
            boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean sameTrack = (audioService.trackIndex == trackIndex);
            if (samePlaylist && sameTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }
    
    /**
     * Free text such as buffering or byte progress, as opposed to updateStatusText, which shows a
     * CacheState label.
     */
    private void setStatusText(String statusMessage) {
        
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    private String getCurrentUri() {
        // When there is no playlist or no item at trackIndex, the initial value is returned
        // unchanged.
        String currentUri = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                currentUri = currentItem.uri;
            }
        }
        return currentUri;
    }
    
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only positive progress is applied; 0 leaves the seek bar and time label as they are.
     */
    private void restoreCacheProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                }
            }
        }
    }
    
    private void updateCacheStatus(String uri) {
        
        // Does nothing while the cache is unbound; the cache connection callback calls it again
        // once bound.
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(uri);
            updateStatusText(cacheState);
        }
    }
    
    /**
     * Menu items change only when their visibility actually differs, and the menu is invalidated
     * at most once per call. downloadable means remote and not yet cached. Cancel is tied to
     * DOWNLOADING alone here, while onPrepareOptionsMenu also accepts QUEUED. Without a cache
     * service or playlist, all three download items are hidden.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if ((audioCacheService != null) && (playlist != null)) {
            // Download menu items
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isCached(uri);
            boolean visible;
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                boolean canStartDownload = downloadable && canStartDownload(uri);
                if (visible != canStartDownload) {
                    downloadItem.setVisible(canStartDownload);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                boolean enabled = downloadable && isDownloading(uri);
                if (visible != enabled) {
                    cancelDownloadItem.setVisible(enabled);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                boolean enabled = downloadable && (audioCacheService.isCached(getCurrentUri()));
                if (visible != enabled) {
                    deleteItem.setVisible(enabled);
                    invalidate = true;
                }
            }
        }
        else {
            // Remove all the download menu items
            boolean visible;
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                if (visible) { 
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                if (visible) { 
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                if (visible) { 
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    
    private void updateGotoTrackItem() {
        
        if (goToCurrentTrackItem != null) {
            boolean oldValue = goToCurrentTrackItem.isVisible();
            boolean newValue = false;

            // Visible when the service holds this playlist and the playlist's current index
            // differs from the track shown here. For example, playing track 2 while viewing track
            // 5 shows the item.
            if ((audioService != null) && (trackIndex != -1) && isPlayingPlaylist() && !isCurrentTrack()) {
                newValue = true;
            }
            if (oldValue != newValue) {
                goToCurrentTrackItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setCurrentTime(String duration) {
        
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }
    
    private void setTotalTime(String duration) {
        
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }
    
    /**
     * playing=true shows pause and makes a tap on the buttons container pause; false shows play
     * and makes the container start playback. Views are looked up lazily because the controls come
     * from an inflated ViewStub.
     */
    private void updateControls(boolean playing) {
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            View.OnClickListener onClickListener = playing ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(onClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    
    private void updatePlaybackUi() {
        
        // Always re-fetched rather than going through getSeekBar, so a view swapped after
        // re-creation is picked up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean sameTrack = (audioService.trackIndex == trackIndex);
            // Live values are used only when the service is prepared and on this playlist and
            // track. For any other track, the progress persisted in the cache is shown instead, or
            // 0.
            if (audioService.isPrepared() && samePlaylist && sameTrack) {
                seekBar.setMax(audioService.getDuration());

                String text = "0:00";
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    text = FormatUtils.formatDurationMillis(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(text);

                int duration = audioService.getDuration();
                String duration_string = "0:00";
                if (duration > 0) {
                    duration_string = FormatUtils.formatDurationMillis(duration);
                }
                setTotalTime(duration_string);

                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop in progressRunnable; the loop stops by
                    // itself once the service is no longer playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                // Try to restore cached progress
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (item != null)) {
                    String uri = item.uri;
                    int progress = audioCacheService.getProgress(uri);
                    String durationString = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        durationString = FormatUtils.formatDurationMillis(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(durationString);
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. User drags seek the service only when it is
            // on this track, but the time label and the persisted progress are updated either way,
            // so the next play starts at the dragged position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser) {
                        if (audioService != null) {
                            boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean sameTrack = (audioService.trackIndex == trackIndex);
                            if (samePlaylist && sameTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatDurationMillis(progress));

                            // Store the progress to the persistent cache
                            if (audioCacheService != null) {
                                String currentUri = getCurrentUri();
                                audioCacheService.setProgress(currentUri, progress);
                            }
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
            
            // The controls show pause only while the service is playing this playlist's shown
            // track; any mismatch counts as paused.
            boolean paused = !audioService.isPlaying() || !samePlaylist || !sameTrack;
            updateControls(!paused);
        }
    }
    
    /**
     * Each run flips the current time label between visible and invisible using blinkVisible;
     * nothing changes while the label view has not been looked up.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                int newState;
                if (blinkVisible) {
                    newState = View.VISIBLE;
                }
                else {
                    newState = View.INVISIBLE;
                }
                currentTimeView.setVisibility(newState);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service once per second. The seek bar is updated only for this playlist and track.
     * The next run is scheduled only while the service is playing, so after a pause the loop ends
     * after one more update.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (seekBar != null) {
                if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean samePlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean sameTrack = (audioService.trackIndex == trackIndex);
                    if (samePlaylist && sameTrack) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    private void startBlink() {

        // The label is forced visible when blinking starts, so it does not start out hidden.
        if ((blinkRunnable != null) && (currentTimeView != null)) {
            blinkRunnable.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void stopBlink() {
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
    }
    
    /**
     * Pulls the current state from the service and applies the same per-state handling as the
     * STATE_CHANGED branch of AudioServiceReceiver, so a freshly shown track matches the service
     * without waiting for a broadcast.
     */
    private void refreshPlaybackState() {
        
        if (audioService != null) {
            updateControls(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updatePlaybackUi();
                startBlink();
                updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlink();
                updateStatusText(CacheState.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Buffering text only makes sense for a remote item that has no cached
                        // copy; local and cached items keep their current status.
                        if (item.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Used when playback stops or another track plays, so the time label reads 0:00 again.
     */
    private void resetSeekBar() {
        
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // TRACK_INDEX.
            setIntent(intent);

            // The manager's playlist replaces the current one only when it exists. A missing
            // TRACK_INDEX extra leaves the shown track unchanged.
            Playlist playlist = Podcast21918_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assigned here, before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21918_activity_title);

        // The episode controls layout is inflated into the stub, and the stub is hidden if
        // inflation yields no view.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (accentColor == -1) {
            String componentName = Podcast21918.class.getName();
            accentColor = ActivityHelper.findActivityIndex(this, componentName);
        }

        if (savedInstanceState != null) {
            // The restored index is kept even when no playlist is loaded yet; onStart then shows
            // it, because it prefers a non -1 trackIndex over the intent extra.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex); 
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast21918_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }   
        }

        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAd);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tints with the theme color first; onToolbarSwatchReady may re-apply a color derived from
        // the swatch later.
        applyColors(-1);
    }
    
    private LocalBroadcastManager localBroadcastManager;
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    
        // A swatch of -1 leaves the backgrounds untouched, but the text color is still applied,
        // and a -1 text color falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored so that re-creation can show the same episode again through onCreate and onStart.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    
        super.onRestoreInstanceState(savedInstanceState);
        
    }
    
    @Override
    public void onStart() {

        super.onStart();

        // Binding is asynchronous, so showTrack here runs before either service is connected. The
        // connection callbacks then refresh status, progress and menus.
        if (playlist == null) {
            playlist = Podcast21918_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndex;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;

                // (Re-)bind the data
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }   
            }
        }
		
        // Re-read on every start, so a change made on the preferences screen applies as soon as
        // the user returns.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!audioServiceBound && !audioServiceStartRequested) {

            audioServiceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            // This bind alone does not start the service; playEpisode later calls startService, so
            // playback can outlive the binding.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Ensure that the audio cache is bound
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, which keeps it running when this
            // activity unbinds in onStop. BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound) {
            // Already bound: only the cache file selection and preload are repeated.
            if (audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");

                // Preload files
                audioCacheService.preloadFile("Podcast21918_cache.dat");
            }
        }

        // Register for AudioService changes
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register for file downloader changes
        if (fileDownloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        // Register for AudioCacheService changes
        if (audioCacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        
        // Refreshes from whatever is bound at this point; when the service is not bound yet, the
        // method returns at once and onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Asks the cache to persist its progress and states before the connection is dropped
        // below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinds when a bind was only requested and never connected, too. Resetting both flags
        // lets the next onStart bind again.
        if (audioServiceBound || audioServiceStartRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStartRequested = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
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
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        // Cached views are dropped so that lookups after a restart find the current layout.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keeps references so that updateMenuItems and updateGotoTrackItem can toggle visibility
        // without searching the menu.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is available, the share item is pinned to the action bar with a share icon;
        // otherwise it is removed entirely.
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Give the share item an icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Delegates to the base class's three-argument variant with the inflater and true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                Playlist theirPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(theirPlaylist);
                int theirIndex = playlist.getCurrentIndex();

                // The target is the playlist's current index, which is valid only when the service
                // holds this same playlist. It is offered when that index exists and differs from
                // the shown track.
                boolean canGoToTrack = samePlaylist && (theirIndex != -1) && (theirIndex != trackIndex);
                goToCurrentTrackItem.setVisible(canGoToTrack);
            }
            else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        
        // Same downloadable rule as updateMenuItems; here the cancel item also covers QUEUED uris.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            // Download menu items
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean visible = downloadable && canStartDownload(uri);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                boolean visible = downloadable && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = downloadable && (audioCacheService.isCached(getCurrentUri()));
                deleteItem.setVisible(visible);
            }
        }
        else {
            // Remove all the download menu items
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
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            case R.id.download: {

                // With the cache bound the call is direct. Otherwise a DOWNLOAD intent with
                // autoplay off starts the cache service to do the same.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            case R.id.cancel_download: {

                if (audioCacheService != null) {
                    // Cancel has no intent fallback, so it does nothing while the cache is
                    // unbound.
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;
            }

            case R.id.delete: {

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            }

            case R.id.goto_current_track: {

                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which is reported with a toast
                    // instead of a call to showTrack.
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            }

            case R.id.rewind: {
                // Rewinds the service and persists 0 for the playlist's current item, which may
                // not be the shown track. The seek bar is reset only when the shown track is the
                // active one.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Store the progress to the persistent cache
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.stop: {
                // Stop goes through startService, so the service receives the STOP action whether
                // or not this activity is bound.
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case R.id.share: {

                String toShare = "";
                String heardOnText = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String timestamp = currentItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasTimestamp = (timestamp != null) && (timestamp.length() > 0);

                        // Builds "title (details) uri". For example, artist A, album B and a
                        // parseable date give "T (A, B, date) uri", while album B alone gives "T
                        // (B) uri". A date that fails to parse is dropped, and an artist-less
                        // timestamp gets no leading comma.
                        if (hasArtist || hasAlbum || hasTimestamp) {
                            String extraInfo = title + " (";
                            if (hasArtist) {
                                extraInfo += artist;
                                if (hasAlbum) extraInfo += ", " + album;
                                if (hasTimestamp) {
                                    Date parsedTimestamp = DateParser.parse(timestamp);
                                    if (parsedTimestamp != null) {
                                        String formatDateTime = DateUtils.formatDateTime(this, parsedTimestamp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        extraInfo += ", " + formatDateTime;
                                    }
                                }
                            } else if (hasAlbum) {
                                extraInfo += album;
                                if (hasTimestamp) {
                                    Date parsedTimestamp = DateParser.parse(timestamp);
                                    if (parsedTimestamp != null) {
                                        String formatDateTime = DateUtils.formatDateTime(this, parsedTimestamp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        extraInfo += ", " + formatDateTime;
                                    }
                                }
                            } else if (hasTimestamp) {
                                Date parsedTimestamp = DateParser.parse(timestamp);
                                if (parsedTimestamp != null) {
                                    String formatDateTime = DateUtils.formatDateTime(this, parsedTimestamp.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    extraInfo += formatDateTime;
                                }
                            }
                            extraInfo += ")";
                            title = extraInfo;
                        }

                        toShare = title + " ";
                        toShare += currentItem.uri;
                    }
                    // With a playlist present, the activity title is always replaced, even by an
                    // empty string when no item exists at trackIndex.
                    heardOnText = toShare;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to string and offered to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, heardOnText));
                startActivity(intent);
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Item ids 11 to 19 are the ones added through addMenuItem in onCreateContextMenu.
        switch (item.getItemId()) {
            case 11: { // Download and play

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps each autoplay PendingIntent separate from
                        // earlier ones.
                        int requestId = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast21918.createPlayPendingIntent(this,
                                playlist, trackIndex, currentItem.title, requestId);

                        if (audioCacheService != null) {
                            // The PendingIntent is handed to the cache so it can start playback of
                            // this track once the download finishes; when unbound, the same intent
                            // travels as an extra on a DOWNLOAD request.
                            audioCacheService.downloadFile(getCurrentUri(), false, true, autoplayIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21918");
                        return true;
                    }
                }

                // The event counts as handled even when there is no playlist or item.
                return true;
            }
            case 12: { // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: { // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case 14: { // Stream
                // Stream forces STREAM regardless of the saved preference, while Play below uses
                // the preference.
                PlayerType playerType2 = PlayerType.STREAM;

                playEpisode(playerType2);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast21918");
                return true;
            }
            case 15: { // Play
                PlayerType playerType1 = playerType;

                playEpisode(playerType1);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast21918");
                return true;
            }
            case 16: { // Pause
                // The active-track check here repeats the one inside pausePlayback.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: { // Stop
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: { // Rewind
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Store the progress to the persistent cache
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case 19: { // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Entries depend on state. Without a cache service or playlist, only the header is set. Local
     * or cached items get play, pause and stop as they apply. Uncached remote items get download,
     * cancel, stream, pause and stop as they apply. Rewind is added when the seek bar is past 0,
     * and delete when the file is cached. addMenuItem skips ids already in the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && (item.isRemote());
            if (!isDownloadable || audioCacheService.isCached(getCurrentUri())) {
                // This is a local file
                if (audioService == null) {
                    // We're not playing or paused, so add the play item
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            else {
                if (downloadsEnabled && canStartDownload(getCurrentUri())) {
                    // Immediately download this podcast and then play it
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                    // Download this episode
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // This is a remote file that has not been cached
                boolean canPlayDownload = false;
                String uri = getCurrentUri();
                if (audioCacheService != null) {
                    CacheState status = audioCacheService.getStatus(uri);
                    // Stream is offered only when the uri is not already streaming, downloading,
                    // downloaded, playing or paused.
                    canPlayDownload = (status != CacheState.STREAMING) && (status != CacheState.DOWNLOADING)
                            && (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING)
                            && (status != CacheState.PAUSED);
                }

                if (canPlayDownload) {
                    // Play this immediately
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackActive is false while audioService is null, so the short-circuit
                // keeps isPlaying from being called on a null service.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only once some progress exists, whether live or restored from the
            // cache.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete it, but only if it has already been cached
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Uses the playerType field, that is, the user's default play mode read in onStart.
            playEpisode(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast21918");
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            pausePlayback();
        }
    }
    
    /**
     * Handles the broadcasts registered in onStart for state, position, track and error changes,
     * and applies each one only when it concerns the track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
                // Only broadcasts for player type 2 are applied, and only when the playlist's
                // current index is the shown track and the broadcast item matches that playlist
                // item. Anything else means another item is playing, so the seek bar resets, play
                // is shown and the time label blinks.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the state extra is null or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updateControls(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updatePlaybackUi();
                        startBlink();
                        updateStatusText(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                        updateGotoTrackItem();
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        updateStatusText(CacheState.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        updateStatusText(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(item.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                else {
                    resetSeekBar();
                    updateControls(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates for other files are ignored. For this file, the position moves
                // the seek bar and is persisted, so progress survives leaving the screen.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
                    }

                    // Store the progress to the persistent cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
    		
                int competingTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays this activity's
                // playlist.
                if (competingTrackIndex != trackIndex && isPlayingPlaylist()) {
                    showTrack(competingTrackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // The error is shown only while a service is bound.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }
    
    /**
     * Handles cache broadcasts. Each branch first checks that the broadcast uri is the shown
     * track's uri, then updates the status line and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                // We may have just loaded the main cache, so update our menu items.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast21918_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already cached file are handled alike: the progress
                // bar hides, the menus update and the line reads DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    hideDownloadProgress();
                    updateMenuItems();

                    updateStatusText(CacheState.DOWNLOADED);
                    // Notify the cache that we are done downloading.
                    if ((audioCacheService != null) && (playlist != null)) {
                        // -1 marks that no service is on this track. In that case only the status is set.
                        // Otherwise the service's current position is saved together with the
                        // DOWNLOADED status.
                        int position = -1;
                        // -1 stands for "service not on this track". In that case only the status
                        // is written; otherwise the live position is stored together with it.
                        if (isCurrentTrackActive()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setStatusProgress(fromUri, position, CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    // The deleted message stays up for 4500 ms, then the status is rebuilt from
                    // playback state, or from the cache state when nothing is playing or paused.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        final int delayMillis = 4500;
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        updateStatusText(CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, delayMillis);
                    }
                    Toast.makeText(Podcast21918_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    // A non-empty message from the broadcast is shown verbatim inside
                    // error_message; otherwise the generic ERROR label is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        updateStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentUri()))) {
                    String status = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                    if (status != null) {
                        // Enum.valueOf throws if the status extra is not a CacheState name.
                        CacheState cacheState = CacheState.valueOf(status);
                        updateStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    
    /**
     * Reflects raw downloader progress, cancels and errors for the shown uri in the status line
     * and the progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    long downloadedBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                    // With a known total the byte counts drive the bar. For example, 2500000 of
                    // 10000000 bytes sets max 10000000 and progress 2500000 and keeps the bar
                    // visible; when progress reaches the total, the bar hides. An unknown total of
                    // 0 shows only the downloaded size.
                    if (totalBytes > 0) {
                        String progressString = FormatUtils.formatByteProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressString);
                        // ProgressBar takes int values, so the long byte counts go through
                        // toIntChecked first.
                        int progress = FormatUtils.toIntChecked(downloadedBytes);
                        int total = FormatUtils.toIntChecked(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String sizeString = FormatUtils.formatBytes(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(sizeString);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    updateStatusText(CacheState.CANCELLED);
                    // A cancel hides the bar at once instead of waiting for another progress
                    // broadcast.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        updateStatusText(CacheState.ERROR);
                    }
                    // After an error the bar is hidden and the menus are recomputed, so download
                    // can be offered again if the cache allows it.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
