/*
 * Shows one episode from a podcast playlist and controls its playback and offline caching. On
 * start the activity takes the playlist from Podcast23010_PlaylistManager, renders the track at
 * trackIndex with showTrack, binds AudioService and AudioCacheService through the two
 * ServiceConnection objects, and registers three local broadcast receivers; onStop undoes each of
 * these steps. Buttons, the context menu and the options menu call the bound services directly, or
 * send an Intent to the service when the reference is null. Service broadcasts come back through
 * the receivers, and most branches act only when the broadcast concerns the file currently shown.
 * trackIndex, playlist and the two nullable service references are the shared state that nearly
 * every method reads.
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

import com.mivorio.dev430593.app578365.AudioService.PlaybackState;
import com.mivorio.dev430593.app578365.CacheItem.CacheState;

import java.util.Date;

/**
 * The overrides below plug this screen into MivorioActivity's hooks for analytics, toolbar
 * colouring, content view setup and parent navigation.
 */
public class Podcast23010_Episode extends MivorioActivity
{
    /**
     * 
     * Static variables
     * 
     */
    
    static private NavigationChecker navigationHelper = new NavigationChecker();
    /**
     * Static, so one value is shared by every instance of this screen. When false,
     * onPrepareOptionsMenu hides the download, cancel and delete entries, and onCreateContextMenu
     * leaves out both download entries.
     */
    private static boolean downloadEnabled;

    /**
     * 
     * Member variables
     * 
     */
    
    private AudioCacheService audioCacheService;
    
    // Whether the audio service is bound or being bound
    private boolean audioBound;
    /**
     * Set to true in onStart and startAndBind just before bindService is called. Together with
     * audioBound it stops onStart from binding twice. onStop unbinds when either flag is true.
     */
    private boolean audioBinding;
    /**
     * Null until onServiceConnected resolves the weak binder, and null again after a disconnect or
     * onStop. Most uses are guarded by a null check, or by helpers such as isPlayingCurrent and
     * isPlaylistActive that test it first.
     */
    private AudioService audioService;

    // Whether the audio cache service is bound or being bound
    private boolean cacheServiceBound;
    /**
     * Same protocol as audioBinding, applied to the cache service connection set up in onStart.
     */
    private boolean cacheServiceBinding;
    
    /**
     * These view references are looked up lazily with findViewById the first time a helper needs
     * them, and then reused.
     */
    private TextView currentTimeView;
    private View buttonsView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers one
     * only when the field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * The options menu items are captured in onCreateOptionsMenu and stay null until the menu is
     * first built, so every visibility update checks them first.
     */
    private MenuItem goToCurrentTrackItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Looked up lazily by hideDownloadProgress and by the PROGRESS branch of
     * FileDownloaderReceiver.
     */
    private ProgressBar downloadProgress;
    
    /**
     * Holds the playlist whose item at trackIndex is shown. When isSamePlaylist matches,
     * onServiceConnected replaces it with the playlist object the service returns.
     */
    private Playlist playlist;
    
    /**
     * Cached seek bar, cleared in onStop. updateSeekBar always looks it up again, while getSeekBar
     * and resetProgress fill it only when it is null.
     */
    private SeekBar seekBar;

    /**
     * Flipped on every run of the statusBlinker runnable, so currentTimeView alternates between
     * visible and invisible.
     */
    private boolean stateTextVisible;
    
    /**
     * Cleared in onStop so the next setStatusText or setStatusMessage looks the view up again.
     */
    private TextView statusTextView;

    private MenuItem downloadItem;
    
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    private int toolbarColor;
    
    /**
     * -1 until onCreate looks up the index. showTrack uses it to build the analytics category
     * label.
     */
    int analyticsId = -1;

    /**
     * -1 means no track is shown yet. onCreate sets it from the saved "Track" value, and showTrack
     * sets it only after the playlist returns an item for the requested index.
     */
    private int trackIndex = -1;
    /**
     * Read only in onCreateOptionsMenu. While it stays false, the share item is removed from the
     * menu.
     */
    private boolean shareEnabled = false;
    /**
     * Starts as STREAM and is overwritten in onStart from PodcastPreferences. The play button and
     * context item 15 pass it to playTrack.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * The no-argument Handler is tied to the looper of the thread that builds the activity. It
     * schedules the delayed status restore after a deletion broadcast.
     */
    private final Handler uiHandler = new Handler();
    
    // Color used to tint the playback controls and texts
    private int tintColor = 0xDFFFFFFF;

    // Listener for onClick events on the play button
    private PlayClickListener playClickListener = new PlayClickListener();

    // Listener for onClick events on the pause button
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Object for intercepting and handling incoming AudioService messages.
    private ServiceConnection audioServiceConnection = new ServiceConnection() 
    {
        // Handle notification of a service connection
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // Get a reference to the service itself so that we can talk to it
            audioService = (AudioService)((WeakBinder)service).reference.get();
            // The binder holds only a weak reference. If the service object is already gone, the
            // screen is not marked bound and keeps running without audio controls until a later
            // bind.
            if(audioService == null)
                return;
            
            // The screen is marked bound before updateSeekBar runs, so the seek bar shows the
            // service's position at once.
            audioBound = true;
            updateSeekBar();
            // Reconciles this screen's playlist with the service's playlist. An empty service
            // takes ours. A matching playlist replaces ours so changes made in the service are
            // seen. A different idle playlist is overwritten. A different playlist that is
            // preparing, playing or paused is left alone.
            if(playlist != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                if(newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // The value 2 is the same one this screen sends as PLAYER_TYPE in its Intents
                    // and checks for in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                }
                else if(playlist.isSamePlaylist(newPlaylist))
                {
                    // It's the same playlist.
                    // We're fine, but there may have
                    // been some changes to the playlist.
                    playlist = newPlaylist;
                }
                else if(newPlaylist.state != PlaybackState.Preparing && newPlaylist.state != PlaybackState.Playing && newPlaylist.state != PlaybackState.Paused)
                {
                    // There is a playlist, but it's not ours and it is
                    // not playing.  Overwrite the existing playlist
                    // with our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can show the
                // go-to-current-track item now that the service is known.
                supportInvalidateOptionsMenu();
                if(audioService != null)
                {
                    // When the service is paused on the very track shown here and the items match,
                    // this takes the same stopBlink path as a Paused state broadcast.
                    if(playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlink();
                        }
                    }
                }
            }
            else
            {
                // With no playlist of its own, the screen adopts the service's playlist only when
                // the player type is 2 and the playlist's className equals this class name, or the
                // name contains classNameFragment. It then shows the service's current track.
                Playlist newPlaylist = audioService.getPlaylist();
                if(newPlaylist != null && newPlaylist.size() > 0)
                {
                    int state = audioService.getPlayerType();
                    if(state == 2)
                    {
                        String name = getClass().getName();
                        if(name.equals(newPlaylist.className) || name.contains(newPlaylist.classNameFragment))
                        {
                            playlist = newPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Handle notification of a service disconnection. This should only happen if the service crashes.
        public void onServiceDisconnected(ComponentName arg0) 
        {
            audioBound = false;
            audioService = null;
        }
    };
    
    // Object for intercepting and handling incoming AudioCacheService messages.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() 
    {
        // Handle notification of a service connection
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // Get a reference to the service itself so that we can talk to it
            audioCacheService = (AudioCacheService)((WeakBinder)service).reference.get();
            // Marked bound even when the weak reference resolves to null, so onStart does not bind
            // again. Only onStop or a disconnect resets the flag.
            cacheServiceBound = true;
            if(audioCacheService != null)
            {
                // The same two data file names are used again in onStart when the service is
                // already bound, and are matched in the LOADED branch of
                // AudioCacheServiceReceiver.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast23010_cache.dat");
                if(playlist != null)
                {
                    // The status text for the shown track can only be filled in once the cache
                    // service can report that file's CacheState.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null)
                    {
                        updateStatusFor(currentItem.uri);
                        
                        // There's a very low chance that a song started
                        // streaming (or playing from cache) without
                        // an audioService.
                        boolean isPlayingCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        // When the service is already on this track, its POSITION_CHANGED
                        // broadcasts and updateSeekBar drive the seek bar. The stored cache
                        // progress is applied only in the other case.
                        if(!isPlayingCurrent)
                        {
                            // Restore the progress
                            restoreProgress(currentItem.uri);
                        }
                    }
                    
                    // Download, cancel and delete visibility depend on cache state, which can only
                    // be queried from this point on.
                    updateMenuItems();
                }
            }
        }

        // Handle notification of a service disconnection. This should only happen if the service crashes.
        public void onServiceDisconnected(ComponentName arg0) 
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    
    
    /**
     * 
     * Private partial classes
     * 
     */
    
    // UI listener for play button onClick events.
    final private class PlayClickListener implements View.OnClickListener
    {
        // Handle click events
        public void onClick(View v) 
        {
            // Uses the play mode read from preferences in onStart, so a remote, uncached item is
            // streamed or downloaded according to that setting.
            playTrack(playerType);
            
    		getActivityTitleForAnalytics();
    		// The first call's return value is discarded. Only the "Play" event under category
    		// "Podcast Episode" is recorded.
    		Analytics.trackEvent("Podcast Episode", "Play", "Podcast23010");
        }
    }

    // UI listener for pause button onClick events.
    final private class PauseClickListener implements View.OnClickListener
    {
        // Handle click events
        public void onClick(View v) 
        {
            // pausePlayback does nothing unless the service is playing this screen's playlist at
            // the shown index.
            pausePlayback();
        }
    }

    /**
     * Receives the AudioService broadcasts whose actions onStart adds to the filter, and mirrors
     * them onto the seek bar, status text and buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
            {
                // This is how the service notifies us of any changes in its state.
                String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem intentCurrentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
                // The state is applied only when the broadcast has player type 2, the playlist is
                // positioned on the shown track, and the broadcast's item matches that position.
                // For example, if track 3 is shown but the playlist's current index is 4, control
                // drops to the reset at the end of this branch.
                if(playerType == 2 && playlist != null && intentCurrentItem != null && playlist.getCurrentIndex() == trackIndex && intentCurrentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // valueOf needs the exact name of a PlaybackState constant. A null or unknown
                    // STATE extra throws instead of reaching the final else.
                    PlaybackState trackState = PlaybackState.valueOf(state);
                    setPlayingControls(trackState == PlaybackState.Playing);
                    if(trackState == PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlink();
                        // resolveCacheStatus gives priority to the cache's own state, such as
                        // DOWNLOADED or STREAMING. PLAYING is shown only when the cache reports
                        // NONE or the cache service is unbound.
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
                    }
                    else if(trackState == PlaybackState.Paused)
                    {
                        stopBlink();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if(trackState == PlaybackState.Stopped)
                    {
                        // After a stop, the seek bar and current time go back to zero before the
                        // status is updated.
                        resetProgress();
                        
                        startBlink();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
                    }
                    else if(trackState == PlaybackState.Preparing)
                    {
                        startBlink();
                        
                        // The buffering message appears only for remote items that are not already
                        // cached. The early return skips the go-to-track menu update below.
                        AudioItem item = playlist.getItem(trackIndex);
                        if(item != null && item.isRemote())
                        {
                            if(audioCacheService == null || !audioCacheService.isCached(item.uri))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    }
                    else
                    {
                        // Nothing to do
                        return;
                    }
                    
                    // Only the Playing path reaches this point with a reason to update the
                    // go-to-track menu. Paused and Stopped arrive here too, but the check leaves
                    // the menu alone for them.
                    if(PlaybackState.valueOf(state) == PlaybackState.Playing)
                    {
                        updateGoToTrackMenu();
                    }
                    return;
                }
            	
                // A state change about any other item or player type means the shown track is not
                // playing. The seek bar returns to zero and the play button is shown.
                resetProgress();
                setPlayingControls(false);
                startBlink();
            }
            else if("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
            {
                // This is how the service notifies us of a progress update.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                // Is this for us?
                if(isCurrentFile(filename))
                {
                    // The position is formatted with formatDurationMillis, like the other seek bar
                    // positions in this class, so seek bar progress is kept in milliseconds.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    
                    // Handle the updated time
                    SeekBar seekBar = getSeekBar();
                    if(seekBar != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
                    }
                    
                    // If we're caching this track, update the cache service, too.
                    if(audioCacheService != null)
                    {
                        // Storing the position lets restoreProgress and updateSeekBar put the seek
                        // bar back at this point when the screen returns after playback has moved
                        // on.
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now playing text is not shown on this screen
            }
            else if("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
            {
                // This is how the service notifies us of a change in the track it is playing.
                // Handle the track change
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, so the field is qualified. The view
                // follows the service only when the service plays this screen's playlist and has
                // moved to a different index.
                if(trackIndex != Podcast23010_Episode.this.trackIndex && isPlaylistActive())
                {
                    showTrack(trackIndex);
                }
            }
            else if("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
            {
                if(audioService != null)	// Only errors from the AudioService are handled here.
                {
                    // The same ERROR action name from the cache service goes to
                    // AudioCacheServiceReceiver, because these receivers listen on different
                    // action prefixes.
                    setStatusText(CacheState.ERROR);
                }
            }
		};
	}
    
    /**
     * 
     * Static Methods
     * 
     */

    private static void addMenuItem(ContextMenu menu, int id, int resId)
    {
    	// Skips adding an item whose id is already present, so repeated calls for the same id
    	// leave a single entry. For example, two calls with id 16 produce one Pause item.
    	MenuItem item = menu.findItem(id);
    	if(item == null)
    	{
    		menu.add(Menu.NONE, id, Menu.NONE, resId);
    	}
	}
    
    
    /**
     * 
     * Protected methods
     * 
     */

    @Override
    protected String getActivityTitleForAnalytics()
    {
    	// The same string resource is used as the toolbar title in onCreate.
    	return getString(R.string.Podcast23010_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() 
    {
    	// Matches the category used by the Play analytics events sent from this screen.
    	return "Podcast Episode";
    }
    
    @Override // MivorioActivity
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
    	// The activity class names are read from the activity_000_classes array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
  
    
    @Override
    protected boolean isDetailActivity() 
    {
    	return true;
    }

    @Override
    protected boolean isParentReachable()
    {
    	// Delegates to the shared static NavigationChecker, passing the key "material" as given.
    	return navigationHelper.isReachable(this, "material"); 
    }
    
    @Override
    protected boolean isToolbarEnabled() 
    {
    	return true;
    }
    
    @Override
    public void onBackPressed()
    {
    	// finish is called before the superclass handles back, so the screen is always closed
    	// here.
    	finish();
    	super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The ids are the ones onCreateContextMenu passes to addMenuItem. Ids 14 and 15, and id 11
        // when an item exists, break out to the analytics event after the switch. Every other
        // handled id returns directly.
        switch(item.getItemId())
        {
			case 14:  // Stream
				// Streams even when the preferred play mode is download, which is why this entry
				// is offered separately from Play.
				playTrack(PlayerType.STREAM);
				break;
			case 15:  // Play (Stream, File)
				playTrack(playerType);
				break;
			case 16:  // Pause
			{
				// The pause request is ignored unless the service is on this playlist at the shown
				// index. The item counts as handled either way.
				if(isPlayingCurrent())
				{
					pausePlayback();
				}
				return true;
			}
			case 17:  // Stop
			{
				if(isPlaylistActive())
				{
					// The stop goes through an Intent to the service, not a bound call.
					// isPlaylistActive has already confirmed the service is bound to this
					// playlist.
					Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			        startService(serviceIntent);
				}
				return true;
			}
			case 18:  // Rewind
			{
				if(isPlaylistActive())
				{
					// isPlaylistActive guarantees audioService is not null here. The saved
					// progress of the playlist's current item is cleared as well, and the visible
					// seek bar is reset only when the service is on the shown track.
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
					}
	                SeekBar seekBar = getSeekBar();
	                if(seekBar != null && isPlayingCurrent())
	                {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                }
				}
				return true;
			}
			case 11:  // Download and Play
			{
				if(playlist != null)
				{
	                AudioItem currentItem = playlist.getItem(trackIndex);
	                if(currentItem != null)
	                {
		                // The request code from RequestCodes.next() goes into the autoplay
		                // PendingIntent. Android treats PendingIntents with different request
		                // codes as distinct even when their Intents are equal.
		                int next = RequestCodes.next();
	                    PendingIntent autoplayIntent = Podcast23010.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, next);
	
			            // When bound, the service is asked to download with autoplay. Otherwise a
			            // DOWNLOAD Intent carries the same file, autoplay flag and PendingIntent,
			            // and starts the cache service if needed.
			            if(audioCacheService != null)
			            {
			                audioCacheService.downloadFile(getCurrentFile(), false, true, autoplayIntent);
			            }
			            else
			            {
				            Intent autoplayIntent2 = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            autoplayIntent2.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
				            autoplayIntent2.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
	                        autoplayIntent2.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoplayIntent);
				            startService(autoplayIntent2);
			            }
			            break;
	                }
				}
	            // Reached when there is no playlist or no item at trackIndex. It returns without
	            // an analytics event.
	            return true;
			}
	        case 12:  // Download
	        {
	            if(audioCacheService != null)
	            {
	                // A download without autoplay. The Intent fallback sets AUTOPLAY to false to
	                // match.
	                audioCacheService.download(getCurrentFile(), false);
	            }
	            else
	            {
		            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
		            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
		            startService(intent);
	            }
	            return true;
	        }
	        case 13:  // Cancel Download
	        {
	            if(audioCacheService != null)
	            {
	                // Cancelling has no Intent fallback, so it does nothing while the cache
	                // service is unbound.
	                audioCacheService.cancelDownload(getCurrentFile());
	            }
	            return true;
			}
	        case 19:  // Delete
	        {
	            if(audioCacheService != null)
	            {
	                // Deletion falls back to a DELETE Intent when unbound. The DELETED broadcast
	                // then updates this screen.
	                audioCacheService.deleteCachedFile(getCurrentFile());
	            }
	            else
	            {
		            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
		            startService(intent);
	            }
	            return true;
			}
			default:
	            return super.onContextItemSelected(item);
        }
        
		// The first call's result is discarded. Only the "Play" event is recorded.
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast23010");
		return true;
	}

    /**
     * Initialization of the Activity after it is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {        
        // Be sure to call the super class.
        super.onCreate(savedInstanceState);
        
        // Must run before onStart, which registers the three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast23010_activity_title);
        
        // Get the audio controls element from the layout
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if(controls != null)
        {
        	// setInflatedId(View.NO_ID) makes the inflated view keep the id from the
        	// episode_controls layout instead of taking one from the stub.
        	controls.setLayoutResource(R.layout.episode_controls);
        	controls.setInflatedId(View.NO_ID);
        	View inflated = controls.inflate();
        	// If nothing is inflated, the stub is hidden so it takes no space.
        	if(inflated == null)
        	{
        		controls.setVisibility(View.GONE);
        	}
        }
        
        // Find the play button
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
        	// Set up a listener for play button onClick messages
            playButton.setOnClickListener(playClickListener);
            
            // Long-pressing the play button, pause button or button area opens the menu built by
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        
        // Find the pause button
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	// Set up a listener for pause button onClick messages
        	pauseButton.setOnClickListener(pauseClickListener);
        	
        	registerForContextMenu(pauseButton);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            // Its click listener is set later by setPlayingControls, so a tap on the whole area
            // either plays or pauses.
            registerForContextMenu(buttonsView);
        }
        
        if(analyticsId == -1)
        {
            // Looked up only once, because the field starts at -1.
            analyticsId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast23010");
        }
        
        // Handle any saved data
        if (savedInstanceState != null)
        {
        	// On a fresh activity the playlist is still null here. The restored index is shown
        	// later by onStart, which checks trackIndex before it looks at the launch Intent.
        	trackIndex = savedInstanceState.getInt("Track");
        	if(playlist != null && trackIndex != -1)
        	{
        		showTrack(trackIndex);
        	}
        }
        // Handle any incoming data
        if(playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                
                playlist = Podcast23010_PlaylistManager.getCurrentPlaylist();
                
                showTrack(trackIndex);
            }
        }

	    LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    // The banner goes into the contentAdLayout view. onDelayedAdLoad loads it again later.
	    AdHelper.loadBanner(this, bannerLayout);
	    
        // Handle volume keys by controlling the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
	    // -1 makes applyToolbarColor derive the tint from the toolbar theme until
	    // onToolbarSwatchReady provides colours.
	    applyToolbarColor(-1);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// The header is set whenever a menu exists. Items are added only when both the cache
    	// service and the playlist are available.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if(menu == null)
    	{
    		return;
    	}
    	
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	if(audioCacheService == null || playlist == null)
    	{
    		return;
    	}
    	
		AudioItem currentItem = playlist.getItem(trackIndex);
    	// An item is treated as playable without the network when it is not remote or is already
    	// cached. Otherwise the download and stream entries below apply.
    	boolean isDownloadable = currentItem != null && currentItem.isRemote();
        if(!isDownloadable || audioCacheService.isCached(getCurrentFile()))
        {
        	// Play
        	if(audioService == null)	// Playlist is not active; always show the "play" menu item
        	{
        		// With no service, isPlayingCurrent is false, so the condition short-circuits
        		// before audioService is touched and Play is always added.
        		if(!isPlayingCurrent() || !audioService.isPlaying())
                {
        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
        	}
        	else
        	{
        		// Play is shown unless this track is playing, Pause only while it plays, and Stop
        		// while it plays or is paused.
        		if(!isPlayingCurrent() || !audioService.isPlaying())
                {
        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if(isPlayingCurrent() && audioService.isPlaying())
                {
        			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
            	
                if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
                {
        			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
        	}
        }
        else
        {
            // The download entries need the static flag, and a cache state that canDownload
            // allows, meaning not queued, downloading, downloaded or playing.
            if(downloadEnabled && canDownload(getCurrentFile()))
            {
        		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        		addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            
            if(isQueuedOrDownloading(getCurrentFile()))
        	{
        		addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        	}
            
        	// audioCacheService was checked above, so canStream is decided by the cache state.
        	// Stream is offered unless the file is already streaming, downloading, downloaded,
        	// playing or paused.
        	boolean canStream = true;
            if(audioCacheService != null)
            {
                CacheState status = audioCacheService.getStatus(getCurrentFile());
                canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
            }
            
            if(canStream)
            {
    			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause and Stop follow the same rules as in the cached branch.
            if(isPlayingCurrent() && audioService.isPlaying())
            {
    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            
            if(isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
            {
    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind
        if(seekBar != null && seekBar.getProgress() > 0)
        {
			// Rewind appears only when the seek bar has moved off zero.
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if(audioCacheService.isCached(getCurrentFile()))
        {
			// Delete is offered for any cached file, whichever branch above ran.
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // Kept so onPrepareOptionsMenu, updateMenuItems and updateGoToTrackMenu can change
        // visibility later without searching the menu again.
        goToCurrentTrackItem = (MenuItem)menu.findItem(R.id.goto_current_track);

        downloadItem = (MenuItem)menu.findItem(R.id.download); 
        cancelDownloadItem = menu.findItem(R.id.cancel_download); 
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is always shown in the action bar with its share
        // icon. When it is disabled, the item is removed from the inflated menu.
        if(shareEnabled)
        {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        
				if(shareItem != null)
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
        
    	return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
    	
        // Loads the banner into the same layout that onCreate uses once a delayed ad load is
        // signalled.
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, bannerLayout);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    @Override
    public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            // setIntent ensures that later getIntent calls, such as the one in onStart, see the
            // new extras.
            setIntent(intent);
            
            // The playlist is replaced only when the manager has one, and an index of -1 keeps the
            // current track. For example, an Intent without TRACK_INDEX changes nothing on screen.
            Playlist playlist = Podcast23010_PlaylistManager.getCurrentPlaylist();
            if(playlist != null)
            {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1)
            {
            	showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle visual part of menu item selection.
    	// The audio service portion is handled by the activity.
    	Intent i;
    	String url;
        switch(item.getItemId())
        {
	    	// Opens PodcastPreferences. The preferred play mode from there is read again on the
	    	// next onStart.
	    	case R.id.preferences:
		    	i = new Intent(this, PodcastPreferences.class);
		    	startActivity(i);
		    	return true;
	        case R.id.goto_current_track:
	        {
	        	String error = null;
				if(playlist != null)
				{
					// Jumps to the playlist's current index. A playlist with no current track, or
					// no playlist at all, produces a long toast instead.
					int trackIndex = playlist.getCurrentIndex();
					if(trackIndex != -1)
					{
						showTrack(trackIndex);
						return true;
					}
					else
					{
						error = getString(R.string.no_current_track);
					}
				}
				else
				{
					error = getString(R.string.error_no_playlist);
				}
				
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				return true;
			}
	        case R.id.share:
            {
            	String subject = getTitle().toString();
	    		String link = subject;
	    		// With a playlist, link starts empty and becomes "title (suffix) uri" when the
	    		// item exists. Without a playlist, the window title is shared.
	    		if(playlist != null)
	    		{
	    			link = "";
	    			AudioItem item2 = playlist.getItem(trackIndex);
	    	        if(item2 != null)
	    	        {
	    	            String title = item2.title;
	    	            String artist = item2.artist;
	    	            String album = item2.album;
	    	            String pubDate = item2.date;

	    	            boolean hasArtist = artist != null && artist.length() > 0;
	    	            boolean hasAlbum = album != null && album.length() > 0;
	    	            boolean hasPubDate = pubDate != null && pubDate.length() > 0;
	    	            
	    	            // For example, title "Ep", artist "Ann", album "Show" and no date give "Ep
	    	            // (Ann, Show)". With only album "Show" and a date that parses, the result
	    	            // is "Ep (Show, " plus the abbreviated formatted date and ")". A date that
	    	            // fails to parse is left out.
	    	            if(hasArtist || hasAlbum || hasPubDate)
	    	            {
	    	                String suffix = "";
	    	                if(hasArtist)
	    	                {
	    	                    suffix += artist;
	    	                    if(hasAlbum)
	    	                    {
	    	                        suffix += ", " + album;
	    	                    }
	    	                    
	    	                    if(hasPubDate)
	    	                    {
	    	                        Date date = DateParser.parse(pubDate);
	    	                        if(date != null)
	    	                        {
	    	                            suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    	                        }
	    	                    }
	    	                }
	    	                else if(hasAlbum)
	    	                {
	    	                    suffix += album;
	    	                    if(hasPubDate)
	    	                    {
	    	                        Date date = DateParser.parse(pubDate);
	    	                        if(date != null)
	    	                        {
	    	                            suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    	                        }
	    	                    }
	    	                }
	    	                else if(hasPubDate)
	    	                {
	    	                    Date date = DateParser.parse(pubDate);
	    	                    if(date != null)
	    	                    {
	    	                        suffix += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    	                    }
	    	                }
	    	                
	    	                title += " (" + suffix + ")";
	    	            }
	    	            
	    	            // The item's uri follows the title after a space, so the shared text
	    	            // contains a link to the audio.
	    	            url = title + " " + item2.uri;
	    	            link = url;
	    	        }
	    		}
	    		
	        	i = new Intent(android.content.Intent.ACTION_SEND);
	        	i.setType("text/plain");
	        	// The composed link is inserted into the listening_to string and sent as plain
	        	// text to any app that handles ACTION_SEND.
	        	i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, link));
            	startActivity(i);
            	return true;
            }
	        case R.id.rewind:
			{
				// Performs the same rewind as context item 18: service back to 0, saved progress
				// cleared, seek bar reset only on the playing track.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
					}
	                SeekBar seekBar = getSeekBar();
	                if(seekBar != null && isPlayingCurrent())
	                {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                }
				}
				return true;
			}
	        case R.id.stop:
			{
				if(isPlaylistActive())
				{
					// Performs the same stop as context item 17, sent through an Intent.
					Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			        startService(serviceIntent);
				}
				return true;
			}
	        case R.id.download:
	        {
	            if(audioCacheService != null)
	            {
	                // Performs the same download as context item 12, without autoplay.
	                audioCacheService.download(getCurrentFile(), false);
	            }
	            else
	            {
		            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
		            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
		            startService(intent);
	            }
	            return true;
	        }
	        case R.id.cancel_download:
	        {
	            if(audioCacheService != null)
	            {
	                // Performs the same cancel as context item 13. It does nothing while the cache
	                // service is unbound.
	                audioCacheService.cancelDownload(getCurrentFile());
	            }
				return true;
	        }
	        case R.id.delete:
	        {
	            if(audioCacheService != null)
	            {
	                audioCacheService.deleteCachedFile(getCurrentFile());
	            }
	            else
	            {
		            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
		            startService(intent);
	            }
				return true;
	        }
        }

        // Ids not handled here, such as toolbar navigation, go to the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
    	if(goToCurrentTrackItem != null)
    	{
	    	// The item is visible only when the service plays this playlist, the playlist has a
	    	// current index, and that index differs from the shown one. For example, shown track 2
	    	// while track 5 plays makes it visible.
	    	if(playlist != null && audioService != null)
	    	{
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isPlayingPlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
	    	}
	    	else
	    	{
	    		goToCurrentTrackItem.setVisible(false);
	    	}
    	}
    	
        // Without the download flag, a playlist or the cache service, all three cache entries are
        // hidden.
        if(!downloadEnabled || playlist == null || audioCacheService == null)
        {
            if(downloadItem != null)
            {
        		downloadItem.setVisible(false); 
            }
            if(cancelDownloadItem != null)
            {
        		cancelDownloadItem.setVisible(false); 
        	}
            if(deleteItem != null)
            {
        		deleteItem.setVisible(false); 
        	}
        	return super.onPrepareOptionsMenu(menu);
        }
    	
        String filename = getCurrentFile();
		AudioItem item = playlist.getItem(trackIndex);
    	boolean isDownloadable = item != null && item.isRemote();
        // Local or already cached items need none of the three entries. Remote, uncached items get
        // Download when canDownload allows it and Cancel while queued or downloading. Delete is
        // hidden on every path of this method.
        if(!isDownloadable || audioCacheService.isCached(filename))
        {
            if(downloadItem != null)
            {
        		downloadItem.setVisible(false); 
            }
            if(cancelDownloadItem != null)
            {
        		cancelDownloadItem.setVisible(false); 
            }
            
            if(deleteItem != null)
            {
	    		deleteItem.setVisible(false);
            }
        }
        else
        {
            if(downloadItem != null)
            {
	        	downloadItem.setVisible(isDownloadable && canDownload(filename)); 
            }
            if(cancelDownloadItem != null)
            {
            	cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            }
            
            if(deleteItem != null)
            {
	    		deleteItem.setVisible(false); 
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

  @Override
    public void onResume()
    {
        super.onResume();
    }

  @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        
        // Saved under the key "Track", which onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
    	super.onStart();
        
        // Fetched here rather than in onCreate, so a screen that returns from the background picks
        // up the manager's playlist.
        if(playlist == null)
        {
            playlist = Podcast23010_PlaylistManager.getCurrentPlaylist();	// Use this song list for skip previous/next
        }
        
        // Grab the track data that's supposed to be here
        if(playlist != null)
        {
            // Check for the index first so we don't totally throw out
            // whatever we have if we can prevent it.
            if(trackIndex != -1)
            {
            	// The retained or restored index wins over the launch Intent's TRACK_INDEX.
            	showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1)
                    {
                    	showTrack(index);
                    }
                }
            }
        }
        
        // Re-read on every start so a preference change made in PodcastPreferences takes effect on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind the AudioService service.
        if(!audioBound && !audioBinding)
        {
        	// The flag is set before bindService, so a second onStart before the connection
        	// arrives does not bind again.
        	audioBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed.
            // PLAYER_TYPE 2 matches the value this screen checks elsewhere.
            serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            
            // Now bind so that we have access to methods in the service
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if(!cacheServiceBound && !cacheServiceBinding)
        {
        	cacheServiceBinding = true;
        	
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            
            // Now bind so that we have access to methods in the service
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound && audioCacheService != null)
        {
            // When the connection survived, the data files are selected again, just as
            // onServiceConnected does.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast23010_cache.dat");
        }
        
        // The receivers are created and registered only when null. onStop sets them back to null,
        // so each start registers exactly one instance.
        if(audioServiceReceiver == null)
        {
	        // Register a receiver to be notified of what is happening in the audioService.
	        IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
	        audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
	        audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
	        audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
	        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
		        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
	    
        if(fileDownloaderReceiver == null)
        {
	        // Register a receiver to be notified of what is happening with downloads
	        IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
	        fileDownloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
	        fileDownloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
	        fileDownloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
	        fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
        		localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if(audioCacheServiceReceiver == null)
        {
	        // Register a receiver to be notified of what is happening with downloads from the cache service
	        IntentFilter audioCacheServiceFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
	        audioCacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
	        audioCacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
	        audioCacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
	        audioCacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
	        audioCacheServiceFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
	        audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if(audioCacheServiceReceiver != null)
	        {
        		localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
	        }
        }

        // Refreshes the seek bar from the service when it is already bound. A first bind does this
        // again in onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        // Saving happens before unbinding, because audioCacheService is set to null a few steps
        // later.
        AudioCacheService.requestSave(this, audioCacheService);
        
        // Now unbind the audio service.
        if(audioBound || audioBinding)
        {
            // Unbinding happens even while a bind is still pending, and all three fields are reset
            // so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        
        // Now unbind the audio cache service.
        if(cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        
        if(audioServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if(fileDownloaderReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
        }
        
        if(audioCacheServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        	audioCacheServiceReceiver = null;
        }
        
        // The cached views are dropped so they are looked up again on return.
        statusTextView = null;
        seekBar = null;
    }
    
    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyTextColor)
    {
        // -1 means no bar colour is available. The controls and header keep their background, and
        // only the text tint is applied.
        if(barColor != -1)
        {
            toolbarColor = barColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
            
            LinearLayout details = (LinearLayout)findViewById(R.id.episode_header);
            if(details != null)
            {
                details.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarColor(bodyTextColor);
    }
    
    
    
    @Override
    protected void setContentView() 
    {
    	// Supplies the layout that holds the music_controls stub, the seek bar and the episode
    	// header used by onCreate.
    	setContentView(R.layout.audio_episode_main);
    }
    
    
    
    /**
     * 
     * Private methods
     * 
     */
    
    private SeekBar getSeekBar()
    {
        // Fills the cache only when it is empty. updateSeekBar replaces it on every call.
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    private void applyToolbarColor(int bodyTextColor)
    {
        // -1 asks for the tint to be taken from the toolbar theme. If that attribute resolves to
        // 0, tintColor keeps its previous value, which starts at the 0xDFFFFFFF default.
        if(bodyTextColor == -1)
        {
            // Derive the text color from the toolbar theme for the best contrast
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                bodyTextColor = ThemeUtils.getToolbarTextColor(this, toolbarTheme);
                tintColor = bodyTextColor;
            }
        }
        else
        {
            tintColor = bodyTextColor;
        }
        
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
        {
            // SRC_IN repaints the button icons in the tint colour and keeps their transparency.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.time_current);
        if(text != null)
        {
            text.setTextColor(tintColor);
        }
        
        text = (TextView)findViewById(R.id.status_text);
        if(text != null)
        {
            text.setTextColor(tintColor);
        }
        
        text = (TextView)findViewById(R.id.time_total);
        if(text != null)
        {
            text.setTextColor(tintColor);
        }
        
        text = (TextView)findViewById(R.id.track_text);
        if(text != null)
        {
            text.setTextColor(tintColor);
        }
        
        text = (TextView)findViewById(R.id.date_text);
        if(text != null)
        {
            text.setTextColor(tintColor);
        }
    }
    
    
    private void startAndBind(Intent intent)
    {
    	// The PLAY Intent is delivered through startService whether or not the service is bound.
    	startService(intent);
    	
    	// When the service is already bound, no connection callback will follow, so the seek bar
    	// is refreshed directly.
    	if(!audioBound)
    	{
        	audioBinding = true;

        	// Now bind so that we have access to methods in the service
    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	else
    	{
            updateSeekBar();
    	}
    }
    
    private void setStatusText(CacheState status)
    {
    	if(statusTextView == null)
    	{
    		statusTextView = (TextView) findViewById(R.id.status_text);
    	}
    	
    	if(statusTextView != null)
    	{
            // STOPPED and READY clear the status line. Every other state shows its label from
            // getLabel.
            if(status == CacheState.STOPPED || status == CacheState.READY)
            {
                statusTextView.setText("");
            }
            else
            {
                statusTextView.setText(status.getLabel(this));
            }
    	}
    }
    
    private void setPlayingControls(boolean playing) 
    {
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if(buttonsView != null)
        {
            // The tap action on the whole button area follows the state: pause while playing, play
            // otherwise.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if(playButton != null)
        {
            // Exactly one of the play and pause buttons is visible at a time.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean canDownload(String filename)
    {
        // With no cache service the answer is always false, so download entries stay hidden.
        if (audioCacheService == null)
        {
            return false;
        }

        CacheState status = audioCacheService.getStatus(filename);
        return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
    }

    private void playTrack(PlayerType type)
    {
        // An invalid index or a missing playlist leaves playback untouched.
        if(playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        if(audioService != null)
        {
            // The service takes this playlist and is activated before any PLAY Intent, because
            // those Intents carry trackIndex, which is an index into this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if(item == null)
        {
            return;
        }

        // Local files and assets play directly. The seek bar position goes both into SEEK_TO and
        // into the cache progress, so a seek bar at 30000 resumes at 30000.
        if(item.isLocalFile() || item.isAsset())
        {
            // Play the file directly
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
            if(audioCacheService != null)
            {
                audioCacheService.setProgress(item.uri, position);
            }
            setStatusText(CacheState.PLAYING);
            startAndBind(intent);
            return;
        }

        // Live streams and items that are neither local nor remote return without any feedback.
        if(item.type.isLiveStream() || !item.isRemote())
        {
            return;
        }

        // Remote items need the cache service to decide between cache, stream and download.
        if(audioCacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A cached file plays from the cache. The status shows STREAMING only when the service's
        // current item is this file and it reports streaming.
        if(audioCacheService.isCached(item.uri))
        {
            // Play from the cache
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
            startAndBind(intent);
            return;
        }

        // In stream mode the status shows PLAYING only when the service is already playing this
        // file from a local copy.
        if(type == PlayerType.STREAM)
        {
            // Stream the file
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
            startAndBind(intent);
            return;
        }

        // In download mode the file is downloaded with autoplay, provided its state allows a
        // download, the uri is not empty and external storage is available. A failed start or
        // missing storage shows a toast.
        if(canDownload(item.uri))
        {
            // Download the file and play it once it is there
            String uri = item.uri;
            if(uri != null && uri.length() > 0)
            {
                if(NetworkPolicy.isExternalStorageAvailable())
                {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if(!audioCacheService.download(uri, true))
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showTrack(int track)
    {
    	if(playlist == null)
    	{
    		return;
    	}
    	
        // An index without an item returns before trackIndex changes, so the previous track stays
        // shown.
        AudioItem currentItem = playlist.getItem(track);
        if(currentItem == null)
        {
            return;
        }
        
        trackIndex = track;

        // Get all of the necessary passed data
        String title = currentItem.title;
        String description = currentItem.description;
        String artist = "";
        String pubDate = currentItem.date;
        String date = "";
        
        // A parsable date is shown relative to now at minute resolution in abbreviated form. A
        // date that fails to parse is shown as the raw string.
        if(pubDate != null && pubDate.length() > 0)
        {
            Date d = DateParser.parse(pubDate);
            Date currentDate = new Date(); 
            if(d != null)
            {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                date = pubDate;
            }
        }

        // Set the title text
        TextView text = (TextView)findViewById(R.id.title_text);
        if(text != null)
        {
            text.setText(title);
        }
        
        // Set the track position
        text = (TextView)findViewById(R.id.track_text);
        if(this.trackIndex != -1 && playlist != null)
        {
            // The display is 1-based. For example, index 2 in a playlist of 7 formats x_of_y with
            // 3 and 7.
            String trackText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
            if(text != null)
            {
                text.setText(trackText);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(text != null)
            {
                text.setVisibility(View.GONE);
            }
        }

        // Set the date
        text = (TextView)findViewById(R.id.date_text);
        if(date != null && date.length() > 0)
        {
            if(text != null)
            {
                text.setText(date);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(text != null)
            {
                text.setVisibility(View.GONE);
            }
        }

        // Set the description
        text = (TextView)findViewById(R.id.description_text);
        if(text != null)
        {
            // Only a null description is replaced with the placeholder. An empty string is shown
            // as empty.
            if(description == null)
            {
                // If no description is specified, don't let the view be empty.
                description = getString(R.string.no_description);
            }
            text.setText(description);
        }

        // Set the artist (if present)
        TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        // artist is assigned an empty string above, so the else branch runs and all three artist
        // views are hidden.
        if(artist != null && artist.length() > 0)
        {
            if(artistHeader != null)
            {
                artistHeader.setVisibility(View.VISIBLE);
            }
            if(artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }
            if(artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(artistHeader != null)
            {
                artistHeader.setVisibility(View.GONE);
            }
            if(artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }
            if(artistText != null)
            {
                artistText.setVisibility(View.GONE);
            }
        }

        // Update the status text
        updateStatusFor(currentItem.uri);

        // See if we are downloading this item.  If we are, don't hide the progress
        CacheState status = getCacheStatus(currentItem.uri);
        // The download progress bar is kept only while the cache reports DOWNLOADING for this
        // file.
        if(status != CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // duration is multiplied by 1000 so the seek bar maximum uses the same milliseconds as the
        // positions. For example, 125 becomes a maximum of 125000, and formatDuration(125) is
        // shown as the total.
        if(currentItem.duration > 0)
        {
	        // Restore the total time's value
        	setTotalTime(FormatUtils.formatDuration(currentItem.duration));
	
            if(getSeekBar() != null)
	        {
		        seekBar.setMax(currentItem.duration * 1000);
	        }
        }

        // Restore the seekbar to its previous position
        restoreProgress(currentItem.uri);
        
        // Both menus and the playback controls are refreshed for the new track before the "Show
        // Track" analytics event is sent.
        updateGoToTrackMenu();
        updateMenuItems();
        
        // Are we currently playing this item?
        refreshPlaybackUi();
        
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, analyticsId) + ")", "Show Track", title);
    }
    
    private boolean isPlaylistActive()
    {
        // True only when the service is bound and holds the same playlist, whichever track it is
        // on.
        boolean isPlayingPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingPlaylist;
    }

    private boolean isDownloading(String filename)
    {
        if(audioCacheService == null)
        {
            return false;
        }
        
        CacheState status = audioCacheService.getStatus(filename);
        return status == CacheState.DOWNLOADING;
    }

    private boolean isOnCurrentTrack()
    {
        // Compares the playlist's current index with the shown index. Without a playlist the
        // result is false.
        boolean onCurrentTrack = false;
        if(playlist != null)
        {
            int currentIndex = playlist.getCurrentIndex();
            onCurrentTrack = currentIndex == trackIndex;
        }
        return onCurrentTrack;
    }

    private boolean isQueuedOrDownloading(String filename)
    {
        if(audioCacheService == null)
        {
            return false;
        }
        CacheState status = audioCacheService.getStatus(filename);
        // Used for the Cancel entries. Both the queued and the active download can be cancelled.
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    private boolean isPlayingCurrent()
    {
        // Unlike isOnCurrentTrack, this checks the service's trackIndex, so it is true only when
        // the service itself is on the shown track.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentFile(String filename)
    {
        // Null or empty names never match. getCurrentFile returns "" when no item is shown, so
        // that case never matches a broadcast.
        if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
        {
            return true;
        }
        
        return false;
    }
    
    private CacheState getCacheStatus(String filename)
    {
        if(audioCacheService != null)
        {
            return audioCacheService.getStatus(filename);
        }
        // NONE stands for an unbound cache service. showTrack then hides the download progress
        // bar.
        return CacheState.NONE;
    }

    private void pausePlayback()
    {
        if(audioService != null && playlist != null)
        {
            boolean isPlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
            if (isPlayingPlaylist && audioService.trackIndex == trackIndex)
            {
                if(audioCacheService != null)
                {
                    // The cache entry is marked PAUSED before the PAUSE Intent is sent, so the
                    // cache state already matches when the Paused broadcast arrives.
                    audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }

                Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private int getSeekPosition()
    {
        if(getSeekBar() != null)
        {
            // The position is whatever the seek bar shows. With no seek bar, playback starts from
            // 0.
            return seekBar.getProgress();
        }

        return 0;
    }

    private void setStatusMessage(String message)
    {
        if(statusTextView == null)
        {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }

        if(statusTextView != null)
        {
            statusTextView.setText(message);
        }
    }

    private String getCurrentFile()
    {
    	// Returns "" when there is no playlist or no item at trackIndex, which callers treat as no
    	// current file.
    	String uri = "";
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
            	uri = item.uri;
            }
        }
        return uri;
    }

    private void updateStatusFor(String filename)
    {
        // While the cache service is unbound, the status text is left unchanged.
        if(audioCacheService != null)
        {
            CacheState status = audioCacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if(downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreProgress(String filename)
    {
        // Restore the progress
        if(audioCacheService != null)
        {
            // Only a positive stored progress is applied. A progress of 0 leaves the seek bar
            // where it was.
            int progress = audioCacheService.getProgress(filename);
            if(progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatDurationMillis(progress));
            }
        }
    }

    private void updateGoToTrackMenu()
    {
        if(goToCurrentTrackItem != null)
        {
            boolean currentVisibility = goToCurrentTrackItem.isVisible();
            boolean visibility = false;
                
            // Visible when the service plays this playlist and the shown track is not the
            // playlist's current one.
            if(audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack())
            {
                visibility = true;
            }
            
            // The menu is invalidated only when the visibility really changes, so repeated calls
            // do not rebuild it.
            if(currentVisibility != visibility)
            {
            	goToCurrentTrackItem.setVisible(visibility);
            	supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }
    
    private void updateMenuItems()
    {
		// Each item's current visibility is compared with its target, and the menu is invalidated
		// once at the end if anything changed.
		boolean shouldRefresh = false;
        if(audioCacheService != null && playlist != null)
        {
            String current = getCurrentFile();
    		AudioItem currentItem = playlist.getItem(trackIndex);
        	boolean isDownloadable = currentItem != null && currentItem.isRemote();
            // notCached is true only for remote items the cache does not hold.
            boolean notCached = isDownloadable && !audioCacheService.isCached(current);
            boolean isDownloading = false;
            
            if(downloadItem != null)
            {
                boolean downloadVisibility = downloadItem.isVisible();
                boolean visibility = notCached && canDownload(current);
        		
        		if(downloadVisibility != visibility)
        		{
        			shouldRefresh = true;
            		downloadItem.setVisible(visibility);
        		}
            }
            
            if(cancelDownloadItem != null)
            {
                // Here isDownloading holds the Cancel item's current visibility.
                // isDownloading(current) supplies the target value.
                isDownloading = cancelDownloadItem.isVisible();
                boolean visibility = notCached && isDownloading(current);

        		if(isDownloading != visibility)
        		{
        			shouldRefresh = true;
            		cancelDownloadItem.setVisible(visibility);
        		}
            }
            
            if(deleteItem != null)
            {
                boolean deleteVisibility = deleteItem.isVisible();
        		boolean visibility = notCached && audioCacheService.isCached(getCurrentFile());

        		if(deleteVisibility != visibility)
        		{
        			shouldRefresh = true;
            		deleteItem.setVisible(visibility);
        		}
            }
        }
        else
        {
            // Without the cache service or a playlist, visible cache entries are hidden.
            if(downloadItem != null && downloadItem.isVisible())
            {
            	downloadItem.setVisible(false);
            	shouldRefresh = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
            	cancelDownloadItem.setVisible(false);
            	shouldRefresh = true;
            }

            if(deleteItem != null && deleteItem.isVisible())
            {
            	deleteItem.setVisible(false);
            	shouldRefresh = true;
            }
        }
        
        if(shouldRefresh)
        {
        	supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }
    
    private CacheState resolveCacheStatus(String filename, CacheState defaultState)
    {
        CacheState cacheStatus;
        if(audioCacheService != null)
        {
            cacheStatus = audioCacheService.getStatus(filename);
        }
        else
        {
            cacheStatus = CacheState.NONE;
        }
        
        // A known cache state takes precedence. For example, DOWNLOADED is returned as is, while
        // NONE, or an unbound service, yields defaultState such as PLAYING.
        if(cacheStatus == CacheState.NONE)
        {
            cacheStatus = defaultState;
        }
        
        return cacheStatus;
    }

    private void refreshPlaybackUi()
    {
    	
    	// Applies the service's current state the same way the STATE_CHANGED branch does. Without
    	// a service the UI is left unchanged.
    	if(audioService != null)
    	{
    		// Set the buttons appropriately
    		setPlayingControls(audioService.isPlaying());
    		
    		PlaybackState state = audioService.getPlaybackState();
    		if(state == PlaybackState.Playing)
    		{
                updateSeekBar();

                startBlink();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
    		}
    		else if(state == PlaybackState.Paused)
    		{
    			stopBlink();
    			setStatusText(CacheState.PAUSED);
    		}
    		else if(state == PlaybackState.Stopped)
    		{
    			resetProgress();
    			
    			startBlink();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
    		}
            else if(state == PlaybackState.Preparing)
    		{
    			// As in the receiver, buffering is shown only for remote items that are not
    			// cached.
    			startBlink();
    			
                if(playlist != null)
    			{
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null && item.isRemote())
                    {
                        if(audioCacheService == null || !audioCacheService.isCached(item.uri))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    
                    return;
    			}
    		}
    	}
    }

    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        // Resets the seek bar to zero and shows "0:00" without contacting the service.
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }
    
    private void updateSeekBar()
    {
        // Always looks the view up again, replacing the cached seekBar field, so the view is
        // current after onStop cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null)
        {
	        boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	        // isSameTrack needs both the same playlist and the same index in the service.
	        boolean isSameTrack = isPlayingPlaylist && audioService.trackIndex == trackIndex;
	        
	        boolean isPlaying = false;
	        // A prepared service on this track supplies the maximum and the position. Otherwise
	        // the progress stored in the cache is shown, and the maximum set by showTrack stays.
	        if(audioService.isPrepared() && isSameTrack) 
	        {
                // Initialize the seek bar's state.
	            seekBar.setMax(audioService.getDuration());

	            int position = audioService.getPosition();
	            String timeString;
	            if(position > 0)
	            {
	                seekBar.setProgress(position);
	                timeString = FormatUtils.formatDurationMillis(position);
	            }
	            else
	            {
	                seekBar.setProgress(0);
	                timeString = "0:00";
	            }
	            setCurrentTime(timeString);
	            
	            int duration = audioService.getDuration();
	            String totalTime;
	            if(duration > 0)
	            {
	                totalTime = FormatUtils.formatDurationMillis(duration);
	            }
	            else
	            {
	                totalTime = "0:00";
	            }
	            setTotalTime(totalTime);
	            
	            isPlaying = audioService.isPlaying();
	            // While playing, the one-second progressUpdater loop is started through the seek
	            // bar's post queue.
	            if(isPlaying)
	            {
	                // The seekbar is active
	                seekBar.postDelayed(progressUpdater, 1000);
	            }
	        }
	        else
	        {
	            AudioItem currentItem = null;
	            if(playlist != null)
	            {
	                currentItem = playlist.getItem(trackIndex);
	            }

	            if(audioCacheService != null && currentItem != null)
	            {
	            	int progress = audioCacheService.getProgress(currentItem.uri);
	                String timeString;
	            	if(progress > 0)
	            	{
	                    seekBar.setProgress(progress);
	                    timeString = FormatUtils.formatDurationMillis(progress);
	            	}
	            	else
	            	{
		                seekBar.setProgress(0);
		                timeString = "0:00";
	            	}
	                setCurrentTime(timeString);
	            }
	            else
	            {
	                seekBar.setProgress(0);	// Set the position to zero and leave the maximum alone.
	            }
	        }
	
	        // Listen for user modification of the progress
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	        {
	            // Look for changes in the progress
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
	            {
	                // Only user drags are handled. The service seeks only when it is on this
	                // track, but the label and cached progress always change, so a later play
	                // starts from the dragged point through getSeekPosition.
	                if(fromTouch && audioService != null)    // Changed by user, not this app
	                {
	    	            boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	    	            boolean isSameTrack = isPlayingPlaylist && audioService.trackIndex == trackIndex;
	                    if(isSameTrack)
	                    {
	                        audioService.seekTo(progress);
	                    }
	                    
	                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
	                    if(audioCacheService != null)
	                    {
	                        audioCacheService.setProgress(getCurrentFile(), progress);
	                    }
	                }
	            }

	            // When the user first touches the scroll bar
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar)
	            {
	            }

	            // When the user lets go and the change is committed
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar)
	            {
	            }
	        });
	
	        // Set the play/pause button appropriately
	        boolean playing = audioService.isPlaying();
	        // The pause button appears only when the service is playing this very track.
	        setPlayingControls(playing && isSameTrack);
        }
    }

    private void stopBlink()
    {
        if(statusBlinker != null)
        {
            // Does nothing when the blinker is null.
            statusBlinker.start();
        }
    }

    private void startBlink()
    {
        // Requires both the blinker and currentTimeView. On return currentTimeView is made visible
        // again.
        if(statusBlinker != null && currentTimeView != null)
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private Runnable progressUpdater = new Runnable() 
    {
        // Called by the handler as scheduled to update
        // the current progress through the current activePlaylist in the audioService.
        public void run() 
        {
            // Runs on the seek bar's thread. It stops rescheduling once the service is neither
            // playing nor paused, or when the seek bar or service is gone.
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSameTrack = isPlayingPlaylist && audioService.trackIndex == trackIndex;
                
                // The shown position changes only when the service is on this track. Other tracks
                // keep their stored progress.
                if(isSameTrack)
                {
                    // Update the seek bar and time
                    int position = audioService.getPosition();
                    if(position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                
                // Reschedules every 1000 ms only while playing. A paused service gets one last
                // update and the loop ends.
                if(audioService.isPlaying())
                {
	                // Repeat and reschedule itself a second from now.
	                seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private Blinker statusBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// Each run shows or hides the current time and flips the flag, so successive runs
				// alternate.
				currentTimeView.setVisibility(stateTextVisible ? View.VISIBLE : View.INVISIBLE);
				stateTextVisible = !stateTextVisible;
			}
		}
	});
	
	
	
	
    /**
     * Handles the cache service broadcasts for the shown file. Each branch compares the
     * broadcast's file name with getCurrentFile before acting.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
            {
                // What is loaded?
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the two data file names used in switchFile and preloadFile trigger a menu
                // refresh.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast23010_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
			}
            else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Some file was either downloaded or it was in the cache
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                // A fresh download and an item already in the cache are handled the same way: the
                // progress bar is hidden, the menus are refreshed and the status is set to
                // DOWNLOADED.
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    
                    updateMenuItems();
                    
                    setStatusText(CacheState.DOWNLOADED);

                    // Save playback progress to the audioCacheService
                    if(filename != null && audioCacheService != null && playlist != null)
                    {
                        // A position of -1 means no audio service is on this track. Then only the status
                        // is stored, and no position.
                        int position = -1;
                        // The service's live position is saved only when the service is on this
                        // track.
                        if(isPlayingCurrent())
                        {
                            position = audioService.getPosition();
                        }
                        
                        if(position != -1)
                        {
                            audioCacheService.setStatusProgress(filename, position, CacheState.DOWNLOADED);
                        }
                        else
                        {
                            audioCacheService.setStatus(filename, CacheState.DOWNLOADED);
                        }
                    }
                }
			}
            else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
            {
                // Some file was deleted
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                	// The deletion message stays for 4500 ms, then the status is recomputed. For
                	// example, a playing service shows PLAYING again, and an idle screen shows the
                	// cache's state for the file.
                	setStatusMessage(context.getString(R.string.status_deleted));
                    if(uiHandler != null)
                    {
                        uiHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(audioService != null)
                                {
                                    if(audioService.isPlaying())
                                    {
                                    	setStatusText(CacheState.PLAYING);
                                    }
                                    else if(audioService.isPaused())
                                    {
                                    	setStatusText(CacheState.PAUSED);
                                    }
                                    else if(audioCacheService != null)
                                    {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if(audioCacheService != null)
                                {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                	Toast.makeText(Podcast23010_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
			}
            else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Some file was cancelled
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    // A cancelled download shows CANCELLED and refreshes the menu so Download
                    // returns.
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
			}
            else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
            {
                // Some file got the error message
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    // Get the error message if one is provided
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown in the error_message format. Otherwise
                    // the generic ERROR label is used.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheState.ERROR);
                    }

                    updateMenuItems();
                }
			}
            else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Some file was told to update the status
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                    if(statusString != null)
                    {
                        // The STATUS extra must be the exact name of a CacheState constant,
                        // because valueOf throws on anything else.
                        CacheState status = CacheState.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
			}
        } 
    }

    /**
     * Handles the FileDownloader broadcasts about the shown file: byte progress, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Grab the download progress
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);
                    int resId;
                    // A total of 0 means the size is unknown. In that case only the bytes received
                    // so far are shown, and the progress bar is left untouched.
                    if(size > 0)
                    {
                        resId = R.string.downloading_x_of_y_bytesize;
                    }
                    else
                    {
                        resId = R.string.downloading_x_bytesize;
                    }
                    
                    String message; 
                    if(size > 0)
                    {
                        message = FormatUtils.formatByteProgress(context, progress, size, context.getString(resId));
                    }
                    else
                    {
                        message = FormatUtils.formatBytes(context, progress, context.getString(resId));
                    }
                    setStatusMessage(message);
                    
                    if(size > 0)
                    {
	                    // The long byte counts go through FormatUtils.toIntChecked before the
	                    // int-based ProgressBar uses them.
	                    int intProgress = FormatUtils.toIntChecked(progress);
	                    int intSize = FormatUtils.toIntChecked(size);
	                    
	                    if(downloadProgress == null)
	                    {
	                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                    }
	                    
	                    if(downloadProgress != null)
	                    {
	                        downloadProgress.setMax(intSize);
	                        downloadProgress.setProgress(intProgress);
	                        // The bar stays visible until progress reaches the total. For example,
	                        // 500 of 1000 shows it, and 1000 of 1000 hides it.
	                        downloadProgress.setVisibility(intProgress < intSize ? View.VISIBLE : View.GONE);
	                    }
                    }
                    
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Some file was cancelled
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    // Mirrors the cache receiver's CANCELLED branch and also hides the download
                    // progress bar.
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Some file got the error message
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
                {
                    // Get the error message if one is provided
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown as text. Otherwise ERROR is shown, and in
                    // both cases the progress bar is hidden.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        } 
    }
}
