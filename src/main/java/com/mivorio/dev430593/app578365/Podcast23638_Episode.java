/*
 * Displays one episode of a playlist: its title, date, description, track position, a seek bar,
 * play and pause buttons, and a status line for caching and downloads, with options and context
 * menus to play, stream, download, cancel, delete, rewind, stop and share. On each start it binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and on each
 * stop it releases all of them. The playlist and trackIndex fields are the shared state: showTrack
 * sets the shown track, and every receiver, menu and control compares incoming URIs or track
 * indexes against it. Menu visibility and status text are recomputed from the cache state whenever
 * a broadcast reports a change for the shown file.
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
 * Episode screen for the Podcast23638 section; playback and caching are owned by the two bound
 * services, and this activity keeps only view state plus references that are nulled in onStop.
 */
public class Podcast23638_Episode extends MivorioActivity {
    
    // #region Instance fields

    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 when no track is shown. showTrack changes it only
     * for an index where playlist.getItem returns an item, and onSaveInstanceState stores it under
     * "Track" for onCreate to read back.
     */
    private int trackIndex = -1;
    /**
     * Read only in onCreateOptionsMenu: when true the share item is kept and pinned to the
     * toolbar, and when false it is removed from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Play mode used by the play button and the context "play" item. onStart overwrites it on
     * every start with the value from PodcastPreferences.getDefaultPlayMode, so a changed
     * preference takes effect after leaving and returning.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Paired with audioServiceBinding. Binding is set before bindService is called, and bound is
     * set once onServiceConnected gets a usable reference. onStop unbinds when either flag is set,
     * because a connection registered with bindService has to be released even if it never
     * connected.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Same bound and binding pair as for the audio service, guarding the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private View buttonsView;
    /**
     * Created with the activity, so it posts to the thread that created the activity; it is used
     * for the delayed status restore after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every run of the statusBlinker runnable; it selects whether the current-time text
     * is shown or hidden on the next run.
     */
    private boolean statusBlinkVisible;
    
    /**
     * Tint for the play and pause icons and the colour of the time, status, track and date texts,
     * until applyToolbarColor replaces it with a theme or swatch colour.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Stays -1 until onCreate looks up this activity's index with
     * ActivityHelper.findActivityIndex; showTrack passes it to ActivityHelper.getActivityTitle for
     * the analytics label.
     */
    int themeId = -1;

    // #endregion
    
    // #region Static
    
    private static MivorioActivity.NavigationChecker parentChecker = new NavigationChecker();
    /**
     * Static, so it is shared by every instance. It defaults to false and gates the options-menu
     * download, cancel and delete items as well as the two download entries of the context menu.
     */
    private static boolean showDownloadOptions;
    
    // #endregion

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23638_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    // #region Overrides
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the static NavigationChecker shared by all instances of
        // this activity.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // Menu item references are kept so updateGotoTrackItem and updateMenuItems can toggle
        // visibility without the Menu. They stay null until the menu has been created, which is
        // why every user of them checks for null first.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share is forced onto the toolbar as an action and given the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // No point showing a disabled option, just get rid of it
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    /**
     * Called again after each supportInvalidateOptionsMenu call made by the update helpers, so it
     * recomputes every item from the current service and playlist state rather than trusting
     * earlier visibility.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is shown only when the audio service is on this same playlist, the
        // playlist has a current index, and that index is not the shown track. For example, with
        // the service on track 4 and track 2 shown the item is visible; with track 4 shown it is
        // hidden.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean enableGotoMenu = (playingThisPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
                gotoCurrentTrackItem.setVisible(enableGotoMenu);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The download group needs the static flag plus both the cache service and a playlist;
        // otherwise all three cache items are hidden in the else branch.
        if (showDownloadOptions && audioCacheService != null && playlist != null) {
            String audioUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // canDownload holds only for a remote item that is not yet in the cache, so local
            // files and cached files never offer a download.
            boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isCached(audioUri));
            
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && isDownloadable(audioUri));
            }
            if (cancelDownloadItem != null) {
                // Cancel is offered while the cache reports the file as QUEUED or DOWNLOADING.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(audioUri));
            }
            if (deleteItem != null) {
                boolean enableDelete = canDownload && audioCacheService.isCached(getCurrentFile());
                deleteItem.setVisible(enableDelete);
            }
        }
        else {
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
        // Cases that act directly return true. Share and preferences only build an Intent and
        // break out of the switch to the shared startActivity call after it.
        int menuId = item.getItemId();

        Intent i = null;
        switch (menuId) {
            case R.id.rewind: {
                // Rewind acts only when the service holds this playlist. It seeks the service to 0
                // and zeroes the stored progress of the playlist's current item. The seek bar and
                // time text are reset only when the service's track is the shown one, so a rewind
                // of another track leaves this screen's position as it is.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()){
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.stop: {
                if (isPlayingThisPlaylist()) {
                    // Stop is sent through startService with the STOP action instead of calling a
                    // method on the bound service, so it does not depend on the binding.
                    Intent stop = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stop);
                }
                return true;
            }

            case R.id.share: {
                // Builds the share text from the shown item. For title "Ep 5" with artist "A",
                // album "B" and a parseable date the result is "Ep 5 (A, B, <short date>) <uri>".
                // With only an album it is "Ep 5 (B) <uri>". With no artist, album or date the
                // parentheses are left out.
                String title = "";
                String trackTitle = getTitle().toString();
    
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        trackTitle = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDateString = currentItem.date;
                        
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDateString != null && pubDateString.length() > 0;
                        
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                
                                if (hasDate) {
                                    // The date is added only when DateParser returns a date; the
                                    // FORMAT_ABBREV_ALL and FORMAT_SHOW_DATE flags give an
                                    // abbreviated date without a time.
                                    Date pubDate = DateParser.parse(pubDateString);
                                    if (pubDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(pubDateString);
                                    if (pubDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date pubDate = DateParser.parse(pubDateString);
                                if (pubDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            
                            trackTitle += ")";
                        }
                        
                        trackTitle += " ";
                        trackTitle += currentItem.uri;
                        title = trackTitle;
                    }
                    // With a playlist but no item at trackIndex, title is still "", so the shared
                    // text gets an empty track part. Without a playlist, the activity title read
                    // above is used instead.
                    trackTitle = title;
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The track text is the argument of the listening_to format string, sent as plain
                // text through ACTION_SEND.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
                break;
            }

            case R.id.preferences: {
                i = new Intent(this, PodcastPreferences.class);
                break;
            }

            // Jumps the screen to the track the playlist marks as current, or shows a toast when
            // there is no current index or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }

            case R.id.download: {
                if (audioCacheService != null) {
                    // The second argument is false here, and the fallback intent below carries
                    // AUTOPLAY false as well, so both paths download without starting playback.
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    // Service not bound yet, hand the request over by intent
                    Intent service = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    service.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(service);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    // When the cache service is not bound, cancelling is silently skipped, unlike
                    // download and delete, which fall back to an intent.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    // Service not bound yet, hand the request over by intent
                    Intent service = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    startService(service);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(i);
        return true;
    }
    
    /**
     * Builds the menu shown on a long press of the play button, the pause button or the buttons
     * view, which onCreate registers. Item ids 11 to 19 are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A null menu returns before the header is set; after the header, items are added only
        // when both the cache service and a playlist are present.
        if (menu == null){
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // The first branch covers remote files that are not cached, and the else branch covers
            // local or already cached files, which can only be played, paused or stopped.
            boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile()));

            if (canDownload) {
                if (showDownloadOptions && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                
                String audioFile = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getStatus(audioFile);
                    // Streaming is offered unless the cache reports the file as STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
                    canStream = (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED);
                }
                
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause and stop are offered in the not-cached branch too, so a file that is being
                // streamed can be paused or stopped from this menu.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))  {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    // Offer to play while we bind to service
                    boolean playingCurrentTrack = isPlayingCurrentTrack();
                    if (!playingCurrentTrack || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    boolean playingCurrentTrack = isPlayingCurrentTrack();
                    if (!playingCurrentTrack || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (playingCurrentTrack && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (playingCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))  {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Show rewind option if we have an active file
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind is offered whenever the seek bar is past 0, whether that position came
                // from the service or from progress restored from the cache.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Show delete option if we have a cached file
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    
    /**
     * Ids match those added in onCreateContextMenu. Play, stream and download-and-play break out
     * of the switch and reach the analytics event at the end; every other handled id returns true
     * right away.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 15: // play
            case 14: // stream
            {
                // Play (15) uses the preferred player type, while stream (14) forces
                // PlayerType.STREAM whatever the preference is.
                PlayerType playerType = item.getItemId() == 15 ? this.playerType : PlayerType.STREAM;
                startPlayback(playerType);
                break;
            }
            case 16: { // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case 18: { // rewind
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()){
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 17: { // stop
                if (isPlayingThisPlaylist()) {
                    Intent stop = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stop);
                }
                return true;
            }
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // The pending intent built by Podcast23638.getPlayPendingIntent for this
                        // playlist and track is given to the cache service, so the track can be
                        // played when the download completes. The request code comes from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast23638.getPlayPendingIntent(this, playlist, trackIndex, item2.title, requestCode);
                        if (audioCacheService != null) {
                            // Arguments are the URI, false, true and the play intent. The fallback
                            // intent carries AUTOPLAY true and the same pending intent, so both
                            // paths request playback after the download.
                            audioCacheService.downloadFile(getCurrentFile(), false, true, intent);
                        }
                        else {
                            // Service not bound yet, hand the request over by intent
                            Intent service = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                            service.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", intent);
                            startService(service);
                        }
                    }
                    else {
                        // Returning here skips the analytics event when there is no item to
                        // download.
                        return true;
                    }
                }
                else {
                    return true;
                }
                break;
            }
            case 12: { // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    // Service not bound yet, hand the request over by intent
                    Intent service = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    service.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    startService(service);
                }
                return true;
            }
            case 13: { // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 19: { // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    // Service not bound yet, hand the request over by intent
                    Intent service = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                    startService(service);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // The "Play" event is recorded for play, stream and download-and-play alike.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast23638");
        return true;
    }
    
    //endregion
    
    // #region Events

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One LocalBroadcastManager instance is used to register and unregister all three
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast23638_activity_title);

        // Inflates the episode controls into the stub. Because the inflated id is set to
        // View.NO_ID, the inflated root keeps the id from its own layout. A ViewStub can be
        // inflated only once, which holds since onCreate runs once per instance.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons get the shared click listeners and are registered for the context menu, so a
        // long press opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeId == -1) {
            themeId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast23638");
        }

        // On a new instance the playlist field is still null here, so this showTrack call only
        // runs if a playlist is already set. Otherwise the restored index is shown by onStart once
        // it loads the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast23638_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyToolbarColor resolve the tint from the theme attribute instead of
        // taking an explicit colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The playlist is fetched from Podcast23638_PlaylistManager only when none is held;
        // onNewIntent and onServiceConnected can replace it.
        if (playlist == null) {
            playlist = Podcast23638_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
            // A track index already set (restored or shown before) takes priority over the
            // TRACK_INDEX extra of the launching intent.
            if (trackIndex != -1){
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The binding flag is set before bindService, so a second onStart before the connection
        // arrives does not bind twice. The START intent carries player type 2, the same value that
        // onServiceConnected writes and that the STATE_CHANGED handling checks for.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent service = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it stays running after onStop unbinds.
        // When it is already bound, only the cache file selection is repeated.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent service = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(service);
            bindService(service, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23638_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each start and stop pair registers it exactly once.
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
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Returns early while the audio service is not yet bound; onServiceConnected calls it
        // again once the service arrives.
        updateSeekBar();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores trackIndex under "Track"; onCreate reads it back with getInt.
        super.onSaveInstanceState(savedInstanceState);
        
        // Save state
        savedInstanceState.putInt("Track", trackIndex);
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

        // Asks AudioCacheService to save through its static helper before the binding, and with it
        // the service reference, is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding when only the binding flag is set releases a connection that never completed.
        // Nulling the reference makes every helper treat the service as absent until the next
        // onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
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
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these views makes getSeekBar, updateSeekBar and the status setters look them up
        // again with findViewById on the next use.
        statusText = null;
        seekBar = null;
    }
    
    /**
     * setIntent makes the new extras visible to later getIntent calls such as the one in onStart.
     * The playlist is replaced only when the manager returns one, and the track changes only when
     * the intent has a TRACK_INDEX extra.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist pl = Podcast23638_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                playlist = pl;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    
    // #endregion

    // #region Receivers and services

    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder is cast to WeakBinder and its weak reference is read. If the reference is
        // already cleared, the method returns with audioServiceBound false and audioServiceBinding
        // still true, so onStop still unbinds.
        public void onServiceConnected(ComponentName cn, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            audioService = (AudioService) binder.reference.get();
            if (audioService == null) {
                return; // ignore errors
            }
            audioServiceBound = true;
            
            updateSeekBar();
            
            if (playlist != null) {
                // Hand our playlist to the service unless it is busy with another one
                Playlist serviceList = audioService.getPlaylist();
                boolean start = false;
                // The service is handed this playlist when it has none or an empty one, or when
                // its own list is in a state other than Preparing, Playing or Paused. When both
                // lists are the same playlist, the service's instance is adopted instead, so both
                // sides share one current index and state. When the service is busy with another
                // list, that list is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    // We need to start fresh, use current playlist
                    start = true;
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // still the same playlist
                    playlist = serviceList;
                }
                else if (serviceList.state != AudioService.PlaybackState.Preparing &&
                    serviceList.state != AudioService.PlaybackState.Playing &&
                    serviceList.state != AudioService.PlaybackState.Paused) {
                    // Nothing else is active, take over
                    start = true;
                }
                
                if (start) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The menu is invalidated so onPrepareOptionsMenu recomputes the goto item now
                // that the service is known. Just after this, if the service is paused on the
                // shown track and on the same item, the status blinker is stopped.
                supportInvalidateOptionsMenu();

                // Service has our track paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                // With no playlist of its own, the activity adopts the service's list when the
                // service uses player type 2 and the list's className equals this class name or
                // classNameFragment occurs in it. It then shows that list's current track.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    String cls = getClass().getName();
                    if (cls.equals(serviceList.className) || cls.contains(serviceList.classNameFragment)) {
                        // Use the list the service already has
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the bound flag and the reference are cleared; audioServiceBinding keeps its value,
        // so onStop still unbinds the connection.
        public void onServiceDisconnected(ComponentName cn) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // cacheServiceBound is set even when the weak reference is empty, and all further work
        // happens only when a service instance was obtained.
        public void onServiceConnected(ComponentName cn, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The same two cache files are selected here and in onStart when the service is
                // already bound, so both paths leave the service on the same files.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast23638_cache.dat");
                
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        
                        // Seek progress is restored from the cache unless the audio service is on
                        // this playlist and this track; in that case the service's live position
                        // shown by updateSeekBar is the one used.
                        boolean restore = true;
                        if (audioService != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(serviceList) && audioService.trackIndex == trackIndex) {
                                restore = false;
                            }
                        }

                        if (restore) {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName cn) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    
    /**
     * True when the bound service holds the same playlist as this screen, whichever track it is
     * on.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = audioService != null
            && playlist != null && playlist.isSamePlaylist((audioService.getPlaylist()));
        return playingThisPlaylist;
    }
    
    /**
     * Narrower than isPlayingThisPlaylist: the service's trackIndex must also equal the shown
     * track. The play state is not checked, so a paused or stopped service on this track also
     * counts.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null
            && playlist != null && playlist.isSamePlaylist((audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
    }
    
    /**
     * Compares the playlist's own current index with the shown track and needs no service at all.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    
    /**
     * Empty or null URIs never match, so a broadcast without a file cannot be taken for the shown
     * track even though getCurrentFile returns "" when nothing is shown.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }
    
    /**
     * Listens for the audio service broadcasts registered in onStart and maps each one onto the
     * controls, status line and seek bar for the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * STATE_CHANGED is only applied in full when it reports player type 2 with a current item,
         * and the playlist's current index is the shown track holding that same item. Any other
         * state broadcast resets this screen to its idle look.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");

                int playerTypeNumeric = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
                
                if (playerTypeNumeric != 2 || playlist == null || currentItem == null
                    || (playlist.getCurrentIndex() != trackIndex) || !currentItem.isSameAs(playlist.getCurrentItem()) )
                {
                    // A broadcast about another track or player type returns the screen to zero
                    // progress, shows the play button and starts the blinker.
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    startBlink();
                    return;
                }
                
                // stateString must name a PlaybackState constant; Enum.valueOf throws
                // NullPointerException for null and IllegalArgumentException for any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();

                    startBlink();
                    // The cache state is shown when it is not NONE, and otherwise PLAYING is
                    // shown; getCacheStatusOr makes that choice.
                    setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
                }
                else if (state == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    setStatusText(CacheItem.CacheState.PAUSED);
                }
                else if (state == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();
                    setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
                }
                else if (state == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // "Buffering" is shown only for a remote item that is not in the cache, or
                        // for any remote item while the cache service is unbound.
                        if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                
                // The goto-current-track item is refreshed only for the Playing state.
                if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                // Position updates for other files are dropped, so a track playing elsewhere does
                // not move this seek bar.
                if (!isCurrentFile(audioUri)) {
                    return;
                }

                int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
                }
                if (audioCacheService != null) {
                    // Each reported position is also stored in the cache service, so
                    // restoreSeekProgress can bring the bar back to it later.
                    audioCacheService.setProgress(audioUri, seekPosition);
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrack = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);

                // The view follows the service to its new track only when the service is on this
                // playlist and the index actually differs.
                if (newTrack != trackIndex && isPlayingThisPlaylist()) {
                    // Track was changed globally in the service
                    showTrack(newTrack);
                }
            }
            else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Every branch that carries a URI first returns when the URI
     * is null, empty or not the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two cache files selected in the connection callback trigger a menu
                // refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast23638_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 || !audioUri.equals(getCurrentFile())) {
                    return;
                }
                
                updateMenuItems();
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 || !audioUri.equals(getCurrentFile())) {
                    return;
                }
    
                // The progress bar is hidden and the menu refreshed before the status is set, so
                // the download items disappear together with the bar.
                hideDownloadProgress();
                updateMenuItems();
                
                setStatusText(CacheItem.CacheState.DOWNLOADED);
    
                // Record the download as complete. When the audio service is on this track its current
                // position is stored with the state; without it only the state changes.
                if (audioUri != null && audioCacheService != null && playlist != null) {
                    // -1 marks that no position is known. When the service is on this track, its
                    // position is stored together with the DOWNLOADED state, and otherwise only
                    // the state is updated.
                    int progress = -1;
                    if (isPlayingCurrentTrack()) {
                        progress = audioService.getPosition();
                    }
                    if (progress != -1) {
                        audioCacheService.setStatusProgress(audioUri, progress, CacheItem.CacheState.DOWNLOADED);
                    }
                    else {
                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    
                    if (handler != null) {
                        // "Deleted" stays visible for 4500 ms, then the status returns to PLAYING
                        // or PAUSED from the service or, failing that, to the cache's state for
                        // the current file, and the menu is refreshed.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    
                    Toast.makeText(Podcast23638_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 || !audioUri.equals(getCurrentFile())) {
                    return;
                }
                
                setStatusText(CacheItem.CacheState.CANCELLED);
                
                updateMenuItems();
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 || !audioUri.equals(getCurrentFile())) {
                    return;
                }
                
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
                
                updateMenuItems();
            }
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if (audioUri == null || audioUri.length() <= 0 || !audioUri.equals(getCurrentFile())) {
                    return;
                }
                
                String stateString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                if (stateString != null) {
                    // The STATUS extra has to name a CacheState constant for valueOf; a missing
                    // extra leaves the status and menu untouched.
                    CacheItem.CacheState status = CacheItem.CacheState.valueOf(stateString);
                    
                    setStatusText(status);
                    
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into status text and the download progress bar for the shown
     * file. Broadcasts for any other URI are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 || !audioUri.equals(getCurrentFile())) {
                    return;
                }
                
                long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                // With a known total the bar is determinate, for example 500 of 2000 bytes sets
                // max 2000 and progress 500 and keeps the bar visible, while 2000 of 2000 hides
                // it. With a total of 0, only the byte count is shown and the bar is left as it
                // is.
                if (total > 0) {
                    setStatusMessage(FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    
                    // Both byte counts go through FormatUtils.toIntChecked before use, because
                    // ProgressBar takes int values for max and progress.
                    int tempProgress = FormatUtils.toIntChecked(progress);
                    int tempTotal = FormatUtils.toIntChecked(total);
    
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
        
                    if (downloadProgress != null) {
                        downloadProgress.setMax(tempTotal);
                        downloadProgress.setProgress(tempProgress);
                        downloadProgress.setVisibility(tempProgress < tempTotal ? View.VISIBLE : View.GONE);
                    }
                }
                else {
                    setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                }
                updateMenuItems();
            }
            else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 || !audioUri.equals(getCurrentFile())) {
                    return;
                }
                
                setStatusText(CacheItem.CacheState.CANCELLED);
                
                hideDownloadProgress();
                updateMenuItems();
            }
            else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (audioUri == null || audioUri.length() <= 0 || !audioUri.equals(getCurrentFile())) {
                    return;
                }
                
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
                
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // #endregion
    
    // #region UI
    
    private boolean isDownloadable(String audioUri) {
        // Without the cache service nothing counts as downloadable. Otherwise any state except
        // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING qualifies, for example NONE, CANCELLED or
        // ERROR.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService == null) {
            return false;
        }

        status = audioCacheService.getStatus(audioUri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
            && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }
    
    /**
     * True only for the DOWNLOADING state, so a file that is merely QUEUED does not count.
     */
    private boolean isDownloading(String audioUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(audioUri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }
    
    /**
     * Used by both menus to decide whether a cancel entry makes sense.
     */
    private boolean isQueuedOrDownloading(String audioUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(audioUri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }
    
    /**
     * Adds an item only when the id is not already in the menu, so the super call or a repeated
     * condition cannot produce duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }
    
    /**
     * Looks the seek bar up lazily, because onStop nulls the field. Callers check the returned
     * value for null and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Returns the URI of the item at trackIndex, or "" when there is no playlist or no such item.
     * URI comparisons against an empty result never match, because each check requires a non-empty
     * URI.
     */
    private String getCurrentFile() {
        if (playlist != null){
            AudioItem podcastItem = playlist.getItem(trackIndex);
            if (podcastItem != null) {
                return podcastItem.uri;
            }
        }
        return "";
    }

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Last swatch background colour from onToolbarSwatchReady, applied to the controls and header
     * layouts.
     */
    private int toolbarColorValue;
    
    /**
     * Unlike onPrepareOptionsMenu, this checks the playlist's current index through
     * isCurrentTrack. The menu is invalidated only when visibility actually changes, which avoids
     * a rebuild on every Playing broadcast.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && trackIndex != -1 && isPlayingThisPlaylist()) {
                if (!isCurrentTrack()) {
                    newVisible = true;
                }
            }
            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Called from many broadcasts. The changed flag lets it skip supportInvalidateOptionsMenu when
     * nothing flipped, and when it does invalidate, onPrepareOptionsMenu recomputes the same items
     * again.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) { downloadItem.setVisible(false); changed = true; }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) { cancelDownloadItem.setVisible(false); changed = true; }
            if (deleteItem != null && deleteItem.isVisible()) { deleteItem.setVisible(false); changed = true; }
        }
        else {
            String audioUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isCached(audioUri));
            
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (canDownload && isDownloadable(audioUri));
                if (visible != newVisible) { downloadItem.setVisible(newVisible); changed = true; }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here follows isDownloading, so it appears only while the cache reports
                // DOWNLOADING.
                boolean newVisible = (canDownload && isDownloading(audioUri));
                if (visible != newVisible) { cancelDownloadItem.setVisible(newVisible); changed = true; }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = (canDownload && audioCacheService.isCached(getCurrentFile()));
                if (visible != newVisible) { deleteItem.setVisible(newVisible); changed = true; }
            }
        }
        
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }
    
    private void setTotalTime (String time){
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeText != null){
            totalTimeText.setText(time);
        }
    }
    
    private void setCurrentTime (String time){
        if (currentTimeText == null){
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeText != null){
            currentTimeText.setText(time);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its label from getLabel, so
     * status must not be null.
     */
    private void setStatusText (CacheItem.CacheState status){
        if (statusText == null){
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    
    /**
     * Used for free text such as byte progress, errors and "deleted" that has no CacheState label.
     */
    private void setStatusMessage (String message){
        if (statusText == null){
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusText != null){
            statusText.setText(message);
        }
    }
    
    /**
     * Sets the controls from the service's current state instead of waiting for a broadcast, with
     * the same per-state handling as the STATE_CHANGED branch. showTrack calls it after switching
     * tracks.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        boolean isPlaying = audioService.isPlaying();
        setPlayPauseVisibility(isPlaying);
        
        AudioService.PlaybackState activeState = audioService.getPlaybackState();
        if (activeState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            
            startBlink();
            setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.PLAYING));
        }
        else if (activeState == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (activeState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            setStatusText(getCacheStatusOr(getCurrentFile(), CacheItem.CacheState.STOPPED));
        }
        else if (activeState == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }
    
    /**
     * Stops the blinker while paused, so the current-time text stays in whatever visibility the
     * last toggle left.
     */
    private void stopBlink() {
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
    }
    
    /**
     * The blinker is started only once currentTimeText has been looked up, and the text is made
     * visible at once so each cycle begins from a shown state.
     */
    private void startBlink() {
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Zeroes the bar and shows "0:00"; the maximum and the total time are left unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        String timeText = "0:00";
        setCurrentTime(timeText);
    }
    
    /**
     * Always re-finds the seek bar and returns early without a bar or a service. When the prepared
     * service is on the shown track, the bar uses the service's duration and position and the
     * progressUpdater is scheduled if playing. Otherwise the bar shows the position saved in the
     * cache service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null){
            return;
        }
        
        if (audioService == null) {
            return;
        }
        
        boolean isCurrent = false;
        if (playlist != null && playlist.isSamePlaylist((audioService.getPlaylist())) && audioService.trackIndex == trackIndex) {
            isCurrent = true;
        }
        boolean hasService = audioService == null ? false : audioService.isPrepared();
        
        String timeText = "0:00";
        if (hasService && isCurrent) {
            // The service's duration sets the bar's maximum here; in the cache path the maximum
            // stays as showTrack set it from the item duration.
            seekBar.setMax(audioService.getDuration());

            int progress = audioService.getPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                timeText = FormatUtils.formatDurationMillis(progress);
            }
            else {
                seekBar.setProgress(0);
            }
            setCurrentTime(timeText);

            // Load and update total duration
            int duration = audioService.getDuration();
            timeText = "0:00";
            if (duration > 0) {
                timeText = FormatUtils.formatDurationMillis(duration);
            }
            setTotalTime(timeText);
    
            if (audioService.isPlaying()) {
                // Starts the once-a-second refresh; progressUpdater re-posts itself for as long as
                // the service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            
            if (audioCacheService != null && item != null) {
               int progress = audioCacheService.getProgress(item.uri);
               if (progress > 0) {
                   seekBar.setProgress(progress);
                   timeText = FormatUtils.formatDurationMillis(progress);
               }
               else {
                   seekBar.setProgress(0);
               }
                setCurrentTime(timeText);
            }
            else {
               seekBar.setProgress(0);
            }
        }
        
        // The listener is replaced on every call. Only changes made by the user move the service,
        // and only when it is on this track, while the time text and the cached progress follow
        // the drag in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist((audioService.getPlaylist())) && audioService.trackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
    
                    String timeText = FormatUtils.formatDurationMillis(progress);
                    setCurrentTime(timeText);
                    
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }
        });

        // The pause button is shown only when the service is playing the shown track.
        setPlayPauseVisibility(audioService != null && audioService.isPlaying() && isCurrent);
    }
    
    /**
     * Runs on the seek bar's thread through postDelayed. While the service is on the shown track
     * it copies the position into the bar, and it posts itself again 1000 ms later only while
     * playing, so pausing ends the chain after one more run.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrent = false;
                if (playlist != null && playlist.isSamePlaylist((audioService.getPlaylist())) && audioService.trackIndex == trackIndex) {
                    isCurrent = true;
                }

                if (isCurrent) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String timeText = FormatUtils.formatDurationMillis(progress);
                        setCurrentTime(timeText);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
    
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * The buttons view click target is swapped with the visible button, so tapping the row pauses
     * while playing and plays otherwise.
     */
    private void setPlayPauseVisibility(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns at once without a playlist or a valid index. A bound service is given this playlist
     * and made active whatever it was playing, and the player type 2 is set before the PLAY intent
     * goes out.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() || (audioItem.isAsset())) {
            // Local files can be played directly
            Intent play = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            // Local files and assets are sent to the service with the track index, player type 2
            // and the seek bar position, and that position is also stored in the cache.
            play.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            play.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            play.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, seekPosition);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(play);
        }
        else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
            // Playing across network
            if (audioCacheService != null) {
                // Remote files are played straight away when cached. Otherwise they are streamed
                // when the player type is STREAM, skipped when isDownloadable is false, and in
                // every other case downloaded with playback on completion.
                if (audioCacheService.isCached(audioItem.uri)) {
                    // In cache - always fine to play
                    Intent play = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    play.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    play.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(audioItem.uri, seekPosition);

                    // The status shows STREAMING when the service is already streaming this file
                    // and PLAYING otherwise.
                    boolean isCurrentFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                    setStatusText(isCurrentFile && (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    startAudioService(play);
                }
                else if (playerType == PlayerType.STREAM) {
                    // Stream from the network
                    Intent play = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    play.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    play.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(audioItem.uri, seekPosition);

                    boolean isCurrentFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                    // For a stream request the status is STREAMING unless the service is already
                    // playing this file from a local copy.
                    setStatusText(isCurrentFile && (audioService.isPlayingLocalFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAudioService(play);
                }
                else if (!isDownloadable(audioItem.uri)) {
                    return;
                }
                else {
                    // Start downloading and play when ready
                    String audioUri = audioItem.uri;
                    // Before the download starts, the seek position is stored, so playback that
                    // begins after the download can use it; download(uri, true) reports whether
                    // the download could be started.
                    if (audioUri != null && audioUri.length() > 0) {
                        if (NetworkPolicy.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                            boolean started = audioCacheService.download(audioUri, true);
                            if(!started) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // No storage for the download
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * The intent is started first so the service runs on its own, then bound when not yet bound.
     * Otherwise the seek bar is refreshed right away because the service is already connected.
     */
    private void startAudioService(final Intent play) {
        startService(play);
        
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }
    
    /**
     * Returns NONE while the cache service is unbound, so callers treat the file as unknown to the
     * cache.
     */
    private CacheItem.CacheState getCacheStatus(String audioUri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(audioUri);
        }
        else {
            status = CacheItem.CacheState.NONE;
        }
        return status;
    }
    
    /**
     * A NONE state is replaced by defaultState. For example, an uncached file during playback
     * reports NONE, so the status shows PLAYING, while a DOWNLOADED file shows DOWNLOADED.
     */
    private CacheItem.CacheState getCacheStatusOr(String audioUri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(audioUri);
        }
        CacheItem.CacheState state = cacheState;
        if (state == CacheItem.CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Reads the position from the seek bar, or 0 when there is no seek bar, and uses it as the
     * start position for playback.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Pauses only when the service is on this playlist and track. The cache is marked PAUSED
     * before the PAUSE intent is sent through startService.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        
        if (playlist.isSamePlaylist((audioService.getPlaylist())) && audioService.trackIndex == trackIndex) {
            // Currently playing, pause
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent pause = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(),
                AudioService.class);
            startService(pause);
        }
    }
    
    /**
     * Sets the status from the cache state; while the cache service is unbound, the status line
     * keeps its old text.
     */
    private void updateStatusFor(String audioUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(audioUri);
            setStatusText(state);
        }
    }
    
    /**
     * An index with no item leaves trackIndex and every view unchanged. Otherwise the header views
     * are filled, progress and total time are taken from the item and the cache, and the menus and
     * playback controls are refreshed.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }
        
        trackIndex = newTrackIndex;

        String title = item.title;
        String description = item.description;
        
        String pubDate = "";
        if (item.date != null && item.date.length() > 0) {
            
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (parsedDate != null) {
                // A parsed date is shown relative to now at minute resolution with abbreviated
                // units and months. A date that fails to parse is shown as the raw string.
                pubDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                pubDate = item.date;
            }
        }
        
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The display is 1-based: index 2 in a playlist of 10 items shows the x_of_y string
            // with 3 and 10.
            String trackName = getString(R.string.x_of_y, trackIndex + 1,
                playlist.size());
            if (trackText != null) {
                trackText.setText(trackName);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView pubDateText = (TextView) findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (pubDateText != null) {
                pubDateText.setText(pubDate);
                pubDateText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (pubDateText != null) {
                pubDateText.setVisibility(View.GONE);
            }
        }
        
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            String text = description;
            // A null description is replaced with the no_description string; an empty one is shown
            // as it is.
            if (text == null){
                text = getString(R.string.no_description);
            }
            descriptionText.setText(text);
        }
        
        String artist = "";
        TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
        View artistLine = (View) findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist != null && artist.length() > 0) {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        
        String audioUri = item.uri;
        updateStatusFor(audioUri);
        CacheItem.CacheState state = getCacheStatus(audioUri);

        // The progress bar stays visible only while the cache reports DOWNLOADING for this file.
        if (state != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatDuration(item.duration));
            if (getSeekBar() != null) {
                // The item duration is multiplied by 1000 before it becomes the bar's maximum: a
                // duration of 90 gives a maximum of 90000, the same scale as the positions passed
                // to formatDurationMillis.
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restore progress from cache if possible
        restoreSeekProgress(audioUri);
        
        updateGotoTrackItem();
        updateMenuItems();
        // Called after the views are filled, so the service's live state can override the status
        // and progress restored from the cache.
        syncPlaybackState();
        
        // The analytics label combines the activity title looked up by themeId with the episode
        // title.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, themeId) + ")", "Show Track", title);
    }
    
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only a positive cached position is applied; 0 or less leaves the bar and time text as they
     * were.
     */
    private void restoreSeekProgress(String audioUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(audioUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                
                String timeText = FormatUtils.formatDurationMillis(progress);
                setCurrentTime(timeText);
            }
        }
    }

    // #endregion

    //region StatusBlinker
    
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time text between visible and invisible, using the flag
            // that the previous run set.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    
    //endregion
    
    //region Click listeners
    
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts playback with the current preferred player type and records the "Play" analytics
         * event.
         */
        public void onClick(View v) {
            startPlayback(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast23638");
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Both listeners are created with the instance fields, before onCreate attaches them to the
     * buttons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    //endregion

    //region Toolbar color
    
    private void applyToolbarColor(int intColor) {
        
        // With -1 the colour comes from the toolbar_theme attribute; if that attribute resolves to
        // 0, the current iconColor is kept. Any other value is used directly as the tint.
        if(intColor == -1) {
            int colorResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            int color;
            if ( colorResId != 0 )
            {
                Context context = this;
                color = ThemeUtils.getToolbarTextColor(context, colorResId);
                iconColor = color;
            }
        }
        else {
            iconColor = intColor;
        }
        // The play and pause icons are tinted with SRC_IN, so only their shape takes iconColor;
        // the time, status, track and date texts get it as their text colour.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(iconColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(iconColor);
        }
        
        TextView titleText = (TextView)findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }
    
    /**
     * A swatch colour other than -1 becomes the background of the controls and header layouts. The
     * icon colour is applied afterwards either way, and a value of -1 falls back to the theme
     * lookup in applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int intColor, int iconIntColor) {
        if(intColor != -1) {
            toolbarColorValue = intColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColorValue);
            }
            
            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColorValue);
            }
        }
        
        applyToolbarColor(iconIntColor);
    }
    
    //endregion
}
