/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel or delete it. Each start takes the playlist from the playlist manager and picks the track
 * from saved state or the TRACK_INDEX extra. It then binds to the audio service and the cache
 * service, whose connection callbacks reconcile the playlist with the service's copy and restore
 * the saved position. Three local broadcast receivers are registered in onStart and removed in
 * onStop. They keep the seek bar, play/pause buttons, status text and download bar in step with
 * events for the current track's URI. Menu choices call the bound services directly, or send
 * startService intents when a service is not bound.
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

public class Podcast20408_Episode extends MivorioActivity {
	/**
	 * Index of this podcast's source activity, used to build the analytics category in showTrack;
	 * -1 until onCreate resolves it through ActivityHelper.findActivityIndex.
	 */
	int sourceId = -1;

	/**
	 * Cached view reference, set to null in onStop; updateSeekBar looks the view up again on every
	 * call, and getSeekBar does so whenever this is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Cached lazily by setStatus and setStatusMessage; set to null in onStop so the next status
	 * update finds the view again.
	 */
	private TextView statusText;
	
	/**
	 * Play and pause are two separate buttons whose visibility setPlayPauseVisible swaps, so only
	 * one is shown at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container of the two buttons; its click listener is switched between play and pause so a tap
	 * anywhere in it matches the visible button.
	 */
	private View buttonsView;

    /**
     * Posts the delayed status restore that follows a cache DELETED broadcast.
     */
    private final Handler handler = new Handler();

	/**
	 * Index into playlist of the episode on screen; -1 means none. showTrack sets it only after
	 * the item lookup succeeds, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	private int toolbarColor;
	/**
	 * Starting tint for the control icons and texts; applyTint replaces it with the theme's
	 * toolbar text colour or a swatch tint, and keeps it when the theme lookup returns 0.
	 */
	private int toolbarTint = -536870913;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Playlist the episode belongs to. It comes from Podcast20408_PlaylistManager, or from the
	 * audio service when that service holds the same playlist or one started from this class.
	 */
	private Playlist playlist;
	
	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * every method that updates them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Download bar, looked up lazily by hideDownloadProgress and by the PROGRESS broadcast
	 * handler.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static MivorioActivity.NavigationChecker parentReachability = new MivorioActivity.NavigationChecker();

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected boolean isParentReachable() { return parentReachability.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		// The base class runs its delayed work first, then the banner is loaded into the content
		// ad container.
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast20408_activity_title); }

	private LocalBroadcastManager localBroadcastManager;

    /**
     * Each listener is created once, so setPlayPauseVisible can give buttonsView whichever one
     * matches the current state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Mode used by the play button and the MENU_PLAY context item; onStart reloads it from
     * PodcastPreferences on every start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	localBroadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Podcast20408_activity_title);

    	ViewStub appControlsStub = (ViewStub)findViewById(R.id.music_controls);
    	if( appControlsStub != null ) {
    		// Fills the stub with the episode controls; NO_ID keeps the inflated root's own layout
    		// id instead of replacing it with the stub's id.
    		appControlsStub.setLayoutResource(R.layout.episode_controls);
    		appControlsStub.setInflatedId(ViewStub.NO_ID);
			// If inflation yields no view, the stub is hidden so it takes no space.
			if( appControlsStub.inflate() == null ) {
				appControlsStub.setVisibility(View.GONE);
			}
    	}

    	// Each control is registered for a context menu, so a long press on play, pause or the
    	// button area opens the menu built in onCreateContextMenu.
    	if( playButton == null ) playButton = (ImageButton)findViewById(R.id.play);
		if( playButton != null ) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
    	
    	if( pauseButton == null ) pauseButton = (ImageButton)findViewById(R.id.pause);
		if( pauseButton != null ) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

    	if( buttonsView == null ) buttonsView = findViewById(R.id.buttons);
		if( buttonsView != null ) {
			registerForContextMenu(buttonsView);
		}

		// Resolved once per instance; the -1 check skips the lookup when the value is already set.
		if( sourceId == -1 )
			sourceId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast20408");

    	if( savedInstanceState != null ) {
			// Restores the track saved by onSaveInstanceState. The track is only shown here if a
			// playlist already exists; otherwise onStart shows it after loading the playlist.
			this.trackIndex = savedInstanceState.getInt("Track");
			if( playlist != null  && trackIndex != -1 ) {
				showTrack(trackIndex);
			}
    	}
		
		// If not restored from saved state, use the data passed to this activity.
		if( playlist != null && trackIndex == -1 ) {
			int index = -1;
			Intent intent = getIntent();
			if( intent != null ) {
				index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast20408_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
    		}
		}

		// Loads the banner straight away, besides the later load in onDelayedAdLoad.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyTint take the colour from the toolbar theme until
		// onToolbarSwatchReady supplies a palette tint.
		applyTint(-1);
    }

    @Override
    public void onBackPressed() {
    	// Finishes the activity before the default back handling runs.
    	finish();
		super.onBackPressed();
    }
 
	/**
	 * Reconciles this screen's playlist with the one held by the audio service once the bind
	 * completes. Example: if the service is already playing a different podcast's list, none of
	 * the three branches applies. The activity keeps its own playlist, isPlaylistActive stays
	 * false, and the controls act only on the local track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the service instance from the binder
			WeakBinder binder = (WeakBinder)service;
			// The binder holds only a reference to the service; if that reference is already
			// cleared, audioBound stays false and nothing else is touched.
			audioService = (AudioService)binder.reference.get();
			if( audioService == null )
				return;
			
			audioBound = true;
			// Now that the service can report position and duration, the seek bar is refreshed
			// from it.
			updateSeekBar();
			
			if( playlist != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					// There's no playlist, so I'll send mine to the service.
					audioService.setPlaylist(playlist);
					// The same player type value 2 is sent in the START and PLAY intents and
					// checked in STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				}
				else if( playlist.isSamePlaylist(servicePlaylist) ) {
					// The two playlists are the same, so use the service's copy.
					playlist = servicePlaylist;
				}
				else if( servicePlaylist.state != AudioService.PlaybackState.Preparing 
						&& servicePlaylist.state != AudioService.PlaybackState.Playing
						&& servicePlaylist.state != AudioService.PlaybackState.Paused ) {
					// The service's playlist is idle, so replace it without starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Which menu items are visible depends on the service and its playlist, so the
				// options menu is rebuilt.
				supportInvalidateOptionsMenu();
				
				// If the service is paused on the track shown here, the elapsed time starts
				// blinking, the same signal used for a paused state elsewhere.
				if( audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused ) {
					AudioItem trackItem = playlist.getCurrentItem();
					if( trackItem != null && trackItem.isSameAs(audioService.getCurrentItem()) )
						startBlinking();
				}
			}
			else {
				// If I have no playlist but the service is playing
				// episodes of this podcast, then use the service's copy.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Adopts the service's playlist only when it is non-empty, was started with player
				// type 2, and names this class either exactly or through its class name fragment.
				// Then it shows the service's current track.
				if( servicePlaylist != null 
						&& servicePlaylist.size() > 0 
						&& audioService.getPlayerType() == 2 ) {
					String className = Podcast20408_Episode.this.getClass().getName();
					if( className.equals(servicePlaylist.className)
							|| className.contains(servicePlaylist.classNameFragment) ) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Once the cache service is bound, it loads this podcast's cache data and shows the cached
	 * status and position of the episode on screen.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service instance from the binder
			WeakBinder binder = (WeakBinder)service;
			cacheService = (AudioCacheService)binder.reference.get();
			cacheBound = true;

			if( cacheService != null ) {
				// Makes the shared cache file current and preloads this podcast's cache file;
				// onStart repeats both calls when the service is already bound.
				cacheService.switchFile("audio_cache.dat");
				cacheService.preloadFile("Podcast20408_cache.dat");
				if( playlist != null ) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if( trackItem != null ) {
						updateStatus(trackItem.uri);
						// If we're already playing the current track, then I should let
						// the audioService provide the current time, otherwise I need
						// the information from the cache.
						boolean providesTime = audioService != null 
								&& playlist.isSamePlaylist(audioService.getPlaylist()) 
								&& audioService.trackIndex == trackIndex;
						if( !providesTime ) {
							restoreProgress(trackItem.uri);
						}
					}
					// Download, cancel and delete visibility depends on the cache service, which
					// has just become available.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
		}
	};
	
	private boolean audioBound;
	/**
	 * True from bindService until onStop unbinds, even before the connection callback arrives, so
	 * onStart does not bind a second time.
	 */
	private boolean audioBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	private boolean cacheBound;
	/**
	 * Same role as audioBinding for the cache service: set when bindService is called and cleared
	 * in onStop.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Visibility applied by the next blink tick; flipped after each tick, so the elapsed time
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	/**
	 * Blinker repeatedly runs this toggle while started; it is started for a paused state and
	 * stopped for playing, stopped and preparing states.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override public void run() {
			if( currentTimeText != null ) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		} });


	@Override
	public void onStart() {
		super.onStart();

		// The playlist is taken from the manager only if none is held yet, so a playlist adopted
		// from the audio service survives a restart.
		if( playlist == null ) 
			playlist = Podcast20408_PlaylistManager.getCurrentPlaylist();
		
		if( playlist != null ) {
			// A restored or already shown index wins over the intent extra; the extra is read only
			// while trackIndex is -1.
			if( trackIndex != -1 ) {
				showTrack(trackIndex);
			}
			else {
				// If not restored from saved state, use the data passed to this activity.
				Intent intent = getIntent();
				if( intent != null ) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if( index != -1 ) {
						showTrack(index);
					}
				}
			}
		}
		
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds with a START intent carrying player type 2 but does not start the audio service
		// here; it is started later by the PLAY, PAUSE and STOP intents.
		if( !audioBound && !audioBinding ) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, 
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if( !cacheBound && !cacheBindRequested ) {
			// The cache service is started as well as bound, and a started service keeps running
			// after onStop unbinds. BIND_IMPORTANT raises the bound service's priority while this
			// screen holds the binding.
			cacheBindRequested = true;
	    	Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
	        startService(intent);
			bindService(intent, cacheConnection, 
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if( cacheBound && cacheService != null ) {
			// Already bound across a stop and start, so only the cache files are made current
			// again.
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast20408_cache.dat");
		}
    	
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so every start registers it again exactly once.
		if( audioServiceReceiver == null ) {
			// Set up a listener for playback state change broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}
		
		if( fileDownloaderReceiver == null ) {
			// Set up a listener for download progress broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver();
	        if( fileDownloaderReceiver != null ) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
	        }
		}

		if( cacheServiceReceiver == null ) {
			// Set up a listener for cache item status broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheServiceReceiver = new AudioCacheServiceReceiver();
	        if( cacheServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
	        }
		}
		
		// Brings the seek bar up to date with the service, or with the saved cache position if the
		// service is not yet connected.
		updateSeekBar();
    }
 
    @Override
    public void onStop() {
        super.onStop();

    	// Asks the cache service to save before the reference is dropped below; the call receives
    	// null if the cache service never connected.
    	AudioCacheService.requestSave(this, cacheService);

        // Unbind from the service
        if (audioBound || audioBinding) {
        	unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        
        if( cacheBound || cacheBindRequested ) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        	cacheBindRequested = false;
        	cacheService = null;
        }
        
        if( audioServiceReceiver != null ) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if( fileDownloaderReceiver != null ) {
        	localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
        }

        if( cacheServiceReceiver != null ) {
        	localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
        	cacheServiceReceiver = null;
        }

        // Drops cached views so later lookups go through findViewById again. A progressUpdater
        // tick that finds seekBar null returns without posting itself again.
        statusText = null;
        seekBar = null;
    }
    
    @Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if( intent != null ) {
			// Replaces the stored intent so a later onStart reading TRACK_INDEX sees the new
			// request and not the launch intent.
			setIntent(intent);
			// A non-null playlist from the manager replaces the current one; a missing one leaves
			// the existing playlist in place.
			Playlist newPlaylist = Podcast20408_PlaylistManager.getCurrentPlaylist();
			if( newPlaylist != null ) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if( index != -1 ) {
				showTrack(index);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate under the same key; -1 is stored when no track is shown.
		outState.putInt("Track", trackIndex);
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
	public void onPause() {
    	super.onPause();
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Keeps references to the items that updateMenuItems and updateGotoTrackItem toggle later
		// without rebuilding the menu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if( shareEnabled ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareItem != null ) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	    
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
    	// Hands the inflater to the base class's three-argument variant with true, so the base
    	// class can add its own entries.
    	return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
	    switch (item.getItemId()) {
	    case R.id.share: {
	    	String detail = "";
	    	// Falls back to the activity title when there is no playlist. With a playlist but no
	    	// item at trackIndex, message becomes the empty detail string.
	    	String message = getTitle().toString();
	    	if( playlist != null ) {
		    	AudioItem trackItem = playlist.getItem(trackIndex);
		    	if( trackItem != null ) {
		    		String trackTitle = trackItem.title;
		    		String trackArtist = trackItem.artist;
		    		String trackAlbum = trackItem.album;
		    		String trackPubDate = trackItem.date;
		    		
		    		// Parentheses are added only if at least one of artist, album or date is
		    		// non-empty; addComma puts ", " between the parts that follow. Example: title
		    		// "Ep 5", artist "Host", no album and a parseable date give "Ep 5 (Host,
		    		// <abbreviated date>) <uri>".
		    		boolean anyDetails = (trackArtist != null && trackArtist.length() > 0);
		    		anyDetails |= (trackAlbum != null && trackAlbum.length() > 0);
		    		anyDetails |= (trackPubDate != null && trackPubDate.length() > 0);
		    		
		    		detail = trackTitle;
		    		if( anyDetails ) {
						detail += " (";
	    				boolean addComma = false;
	    				
			    		if( trackArtist != null && trackArtist.length() > 0 ) {
		    				detail += trackArtist;
					    	addComma = true;
			    		}
			    		
			    		if( trackAlbum != null && trackAlbum.length() > 0 ) {
			    			if( addComma ) detail += ", ";
		    				detail += trackAlbum;
					    	addComma = true;
			    		}
			    		
	    				if( trackPubDate != null && trackPubDate.length() > 0 ) {
	    					// A date that DateParser cannot parse is left out of the text.
	    					Date releaseDate = DateParser.parse(trackPubDate);
	    					if( releaseDate != null ) {
		    					if( addComma ) detail += ", ";
			    				detail += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    				}
	    				}
	    				
	    				detail += ")";
		    		}
		    		
		    		detail += " " + trackItem.uri;
		    	}
		    	message = detail;
	    	}

			intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	// The built text is put into the listening_to string and sent as plain text to any app
	    	// that handles ACTION_SEND.
	    	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
		    startActivity(intent);
		    return true;
	    }
			
	    case R.id.goto_current_track: {
	    	// Shows the playlist's current track; the toast tells apart having no playlist from
	    	// having a playlist with no current index (-1).
	    	if( playlist != null ) {
	    		int index = playlist.getCurrentIndex(); 
	    		if( index != -1 ) {
		    		showTrack(index);
		    		return true;
	    		}
	    	}
	    	String message;
	    	if( playlist == null )
	    		message = getString(R.string.error_no_playlist);
	    	else
	        	message = getString(R.string.no_current_track);
	    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    	return true;
	    }
	    	
	    case R.id.download:
        	// When bound, the cache service is called directly; otherwise a DOWNLOAD intent with
        	// AUTOPLAY false starts the service to fetch the file without playing it.
        	if( cacheService != null ) {
    			cacheService.download(getCurrentUri(), false);
        	}
        	else {
        		intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, 
        				getApplicationContext(), AudioCacheService.class); 
	    		intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
	            startService(intent);
	    	}
	    	return true;

	    case R.id.cancel_download:
        	// Cancelling needs the bound service; without it the item does nothing but still
        	// counts as handled.
        	if( cacheService != null ) {
    			cacheService.cancelDownload(getCurrentUri());
        	}
	    	return true;

	    case R.id.delete:
        	if( cacheService != null ) {
        		cacheService.deleteCachedFile(getCurrentUri());
        	}
        	else {
        		intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, 
        				getApplicationContext(), AudioCacheService.class); 
	    		intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
	            startService(intent);
	    	}
	    	return true;
	    
	    case R.id.preferences:
	    	intent = new Intent(this, PodcastPreferences.class);
	        startActivity(intent);
    	    return true;

	    case R.id.rewind:
	    	// Works only while the service holds this playlist. It seeks the service to 0 and
	    	// resets the saved position of the service's current item. The on-screen bar and time
	    	// are reset only if this screen shows the playing track.
	    	if( isPlaylistActive() ) {
	    		audioService.seekTo(0);
	        	if( cacheService != null && playlist != null ) {
	        		AudioItem trackItem = playlist.getCurrentItem();
	        		if( trackItem != null )
	        			cacheService.setProgress(trackItem.uri, 0);
	        	}
	    		if( getSeekBar() != null && isCurrentPlaying() ) {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	    		}
	    	}
		    return true;
	    	
	    case R.id.stop:
	    	// Stops through a STOP intent to the audio service instead of a direct call, still
	    	// only when this playlist is the active one.
	    	if( isPlaylistActive() ) {
	            Intent stop = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, 
	            		getApplicationContext(), AudioService.class);
	            startService(stop);
	    	}
    	    return true;

	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    if( gotoTrackItem != null ) {
	    	// Go-to-current is shown only if the service holds this playlist, has a current index,
	    	// and that index differs from the track on screen. Example: playing track 3 while
	    	// track 5 is shown makes it visible.
	    	if( playlist == null || audioService == null ) {
	    		gotoTrackItem.setVisible(false);
	    	}
	    	else {
	    		boolean activePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		    	int currentTrack = playlist.getCurrentIndex();
	    		gotoTrackItem.setVisible(activePlaylist 
	    				&& currentTrack != -1
	    				&& currentTrack != trackIndex);
	    	}
	    }
	    
	    // Download entries need the static canDownload flag, a bound cache service and a playlist;
	    // in every other case all three are hidden.
	    if( canDownload && cacheService != null && playlist != null ) {
        	String uri = getCurrentUri();
        	AudioItem trackItem = playlist.getItem(trackIndex);
        	// Downloading applies only to remote items not yet in the cache; downloadable is the
        	// common precondition for the three items.
        	boolean downloadable = trackItem != null 
					&& trackItem.isRemote()
					&& !cacheService.isCached(uri);

    	    if( downloadItem != null ) {
    	    	downloadItem.setVisible(downloadable && isDownloadable(uri));
    	    }

    	    if( cancelDownloadItem != null ) {
    	    	// Cancel appears while the file is queued or downloading, which is broader than
    	    	// the DOWNLOADING-only check used in updateMenuItems.
    	    	cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));	    	
    	    }

    	    if( deleteItem != null ) {
    	    	deleteItem.setVisible(downloadable && cacheService.isCached(getCurrentUri()));	    	
    	    }
	    }
	    else {
    	    if( downloadItem != null ) {
    	    	downloadItem.setVisible(false);
    	    }

    	    if( cancelDownloadItem != null ) {
    	    	cancelDownloadItem.setVisible(false);	    	
    	    }

    	    if( deleteItem != null ) {
    	    	deleteItem.setVisible(false);	    	
    	    }
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}
    
	/**
	 * Static, so it is shared by every instance; at its default false, neither menu offers
	 * download entries.
	 */
	private static boolean canDownload;
	
	/**
	 * Adds the item only when no item with that id is present yet, so repeated calls do not create
	 * duplicate entries.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int menuItemId, int titleResourceId) {
		if( contextMenu.findItem(menuItemId) == null ) {
            contextMenu.add(0, menuItemId, 0, titleResourceId);
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, v, menuInfo);

        if( contextMenu == null )
        	return;
        
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        
        // Without a bound cache service and a playlist, the menu holds only its header and
        // whatever the base class added.
        if( cacheService != null && playlist != null ) {
        	AudioItem trackItem = playlist.getItem(trackIndex);
	    	// First branch: a remote episode not in the cache, which can be downloaded, streamed
	    	// or cancelled. The else branch covers local, asset and cached items, which can only
	    	// be played directly.
	    	if( trackItem != null && trackItem.isRemote() && !cacheService.isCached(getCurrentUri()) ) {
			    if( canDownload && isDownloadable(getCurrentUri()) ) {
		        	addMenuItem(contextMenu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		        	addMenuItem(contextMenu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
			    }
			    
		    	if( isQueuedOrDownloading(getCurrentUri()) ) {
		    		addMenuItem(contextMenu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
		    	}
	        	
		    	String uri = getCurrentUri();
		    	boolean isStreamable = false;
		    	if( cacheService != null ) {
		    		// Streaming is offered only when the file is not already streaming,
		    		// downloading, downloaded, playing or paused. For example, NONE or QUEUED
		    		// allow it.
		    		CacheItem.CacheState status = cacheService.getStatus(uri);
		    		isStreamable = status != CacheItem.CacheState.STREAMING
		    				&& status != CacheItem.CacheState.DOWNLOADING
		            		&& status != CacheItem.CacheState.DOWNLOADED
		            		&& status != CacheItem.CacheState.PLAYING
		            		&& status != CacheItem.CacheState.PAUSED;
		        }
	        	if( isStreamable ) {
		        	addMenuItem(contextMenu, MENU_STREAM_ONLY, R.string.audio_context_menu_stream);
	        	}
	        	
	        	// Pause is offered only when the service is on this track and playing, stop when
	        	// it is playing or paused.
	        	if( isCurrentPlaying() && audioService.isPlaying() ) {
	        		addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
	        	}
	        	
	        	if( isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()) ) {
	        		addMenuItem(contextMenu, MENU_CONTROL_STOP, R.string.audio_context_menu_stop);
	        	}
	        }
	    	else {
	    		if( audioService == null ) {
		        	if( !isCurrentPlaying() || !audioService.isPlaying() ) {
			        	addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
		        	}
		    	}
	    		else {
		        	// Play is offered unless the service is already playing this very track.
		        	if( !isCurrentPlaying() || !audioService.isPlaying() ) {
			        	addMenuItem(contextMenu, MENU_PLAY, R.string.audio_context_menu_play);
		        	}

		        	if( isCurrentPlaying() && audioService.isPlaying() ) {
		        		addMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
		        	}
		        	
		        	if( isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()) ) {
		        		addMenuItem(contextMenu, MENU_CONTROL_STOP, R.string.audio_context_menu_stop);
		        	}
		    	}
	    	}

	    	// Rewind appears only once playback has moved past position 0.
	    	if( seekBar != null && seekBar.getProgress() > 0 ) {
	    		addMenuItem(contextMenu, MENU_CONTROL_REWIND, R.string.audio_context_menu_rewind);
	    	}

	    	// Delete is offered whenever the file is in the cache, whichever branch above was
	    	// taken.
	    	if( cacheService.isCached(getCurrentUri()) ) {
		    	addMenuItem(contextMenu, MENU_DELETE_PART_OR_ALL, R.string.audio_context_menu_delete);
	    	}
        }
    }

	/**
	 * Ids for items added at runtime in onCreateContextMenu; onContextItemSelected dispatches on
	 * them.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM_ONLY = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_CONTROL_STOP = 17;
    private static final int MENU_CONTROL_REWIND = 18;
    private static final int MENU_DELETE_PART_OR_ALL = 19;
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
	    switch (item.getItemId()) {
	    case MENU_DOWNLOAD_AND_PLAY: {
	    	if( playlist != null ) {
	    		AudioItem trackItem = playlist.getItem(trackIndex);
	    		if( trackItem != null ) {
	    			// A fresh request code keeps this PendingIntent from matching an earlier one
	    			// for a different track, since PendingIntents with equal intents and request
	    			// codes are shared. The intent is passed to the cache service as the autoplay
	    			// intent.
	    			int requestId = RequestCodes.next();
	    			PendingIntent playIntent = Podcast20408.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestId);
		        	if( cacheService != null ) {
		       			cacheService.downloadFile(getCurrentUri(), false, true, playIntent);
		        	}
		        	else {
		        		intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, 
		        				getApplicationContext(), AudioCacheService.class); 
			    		intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
			    		intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
			    		intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
			            startService(intent);
			    	}

		        	getActivityTitleForAnalytics();
		        	Analytics.trackEvent("Podcast Episode", "Play", "Podcast20408");
	    		}
	    	}
	    	break; }

    	// Same path as the download options item: a direct call when bound, otherwise a DOWNLOAD
    	// intent with AUTOPLAY false.
    	case MENU_DOWNLOAD_ONLY: {
        	if( cacheService != null ) {
    			cacheService.download(getCurrentUri(), false);
        	}
        	else {
        		intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, 
        				getApplicationContext(), AudioCacheService.class); 
	    		intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
	            startService(intent);
	    	}
	    	break; }

	    case MENU_CANCEL_DOWNLOAD:
        	if( cacheService != null ) {
    			cacheService.cancelDownload(getCurrentUri());
        	}
	    	break;

	    case MENU_CONTROL_STOP:
	    	if( isPlaylistActive() ) {
            	intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, 
            			getApplicationContext(), AudioService.class);
            	startService(intent);
	    	}
	    	break;
	    
	    case MENU_CONTROL_REWIND:
	    	// Same rewind logic as the options menu: the service seeks to 0, saved progress is
	    	// reset, and the bar is cleared only for the playing track.
	    	if( isPlaylistActive() ) {
	    		audioService.seekTo(0);
	        	if( cacheService != null && playlist != null ) {
	        		AudioItem trackItem = playlist.getCurrentItem();
	        		if( trackItem != null )
	        			cacheService.setProgress(trackItem.uri, 0);
	        	}
	    		if( getSeekBar() != null && isCurrentPlaying() ) {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	    		}
	    	}
	    	break;
	    
	    case MENU_PLAY:
        	// Uses the preferred mode from PodcastPreferences, whereas MENU_STREAM_ONLY below
        	// forces streaming.
        	startPlayback(playbackMode);
        	
        	getActivityTitleForAnalytics();
        	Analytics.trackEvent("Podcast Episode", "Play", "Podcast20408");
        	break;
	    
	    case MENU_STREAM_ONLY:
        	startPlayback(PlayerType.STREAM);
        	
        	getActivityTitleForAnalytics();
        	Analytics.trackEvent("Podcast Episode", "Play", "Podcast20408");
        	break;
	    
	    case MENU_PAUSE:
	    	// Pauses only when the service is on this track; pausePlayback checks the same
	    	// conditions again.
	    	if( isCurrentPlaying() ) {
        		pausePlayback();
	    	}
	    	break;
	    
    	case MENU_DELETE_PART_OR_ALL:
        	if( cacheService != null ) {
        		cacheService.deleteCachedFile(getCurrentUri());
        	}
        	else {
        		intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, 
        				getApplicationContext(), AudioCacheService.class); 
	    		intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentUri());
	            startService(intent);
	    	}
	    	break;
	    	
	    default:
	        return super.onContextItemSelected(item);
		}
	    // Every context item handled above reports true, even when its guard skipped the action.
	    return true;
	}

	/**
	 * True only while the cache service is bound and the file is not queued, downloading,
	 * downloaded or playing. Example: NONE or PAUSED returns true, QUEUED returns false. With no
	 * cache service, the result is false.
	 */
	private boolean isDownloadable(String uri) {
        boolean downloadable = false;
		if( cacheService != null ) {
    		CacheItem.CacheState fileStatus = cacheService.getStatus(uri);
    		downloadable = fileStatus != CacheItem.CacheState.QUEUED
    				&& fileStatus != CacheItem.CacheState.DOWNLOADING
    				&& fileStatus != CacheItem.CacheState.DOWNLOADED
    				&& fileStatus != CacheItem.CacheState.PLAYING;
		}
		return downloadable;
	}

	/**
	 * False when the cache service is not bound; otherwise true for the QUEUED and DOWNLOADING
	 * states.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if( cacheService == null )
			return false;
		
		CacheItem.CacheState fileStatus = cacheService.getStatus(uri);
		return fileStatus == CacheItem.CacheState.QUEUED
				|| fileStatus == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Narrower than isQueuedOrDownloading: a queued file returns false here, so updateMenuItems
	 * shows cancel only once the transfer has begun.
	 */
	private boolean isDownloading(String uri) {
		if( cacheService == null )
			return false;
		return cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Switches the screen to the item at trackIndex. If there is no playlist or no item at that
	 * index, it returns early and leaves the previous track and field untouched.
	 */
	private void showTrack(int trackIndex) {
		if( playlist == null )
			return;
		
	    AudioItem trackItem = playlist.getItem(trackIndex);
	    if( trackItem == null )
	    	return;
	    
	    // The field is set before any view or menu update, because getCurrentUri and the isCurrent
	    // checks read it.
	    this.trackIndex = trackIndex;
			    
	    String title = trackItem.title;
	    String description = trackItem.description;
	    String released = "";
	    
		if( trackItem.date != null && trackItem.date.length() > 0 ) {
			Date releaseDate = DateParser.parse(trackItem.date);
			Date today = new Date();
			if( releaseDate != null ) {
				// A parseable date is shown as a relative span with minute resolution and
				// abbreviated units; an unparseable one is shown as its raw string.
				released = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				released = trackItem.date;
			}
		}
		
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if( titleText != null )
            titleText.setText(title);
        
        TextView trackNumberText = (TextView)findViewById(R.id.track_text);
        if( trackIndex != -1 && playlist != null ) {
        	// The track number is 1-based for display. Example: index 0 in a 12-item playlist
        	// gives x_of_y with 1 and 12.
        	String trackDetail = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
        	if( trackNumberText != null ) {
	            trackNumberText.setText(trackDetail);
	            trackNumberText.setVisibility(View.VISIBLE);
        	}
        }
        else {
            if( trackNumberText != null ) {
	            trackNumberText.setVisibility(View.GONE);
        	}
        }

		TextView releasedText = (TextView)findViewById(R.id.date_text);
		if( released != null && released.length() > 0 ) {
			if( releasedText != null ) {
				releasedText.setText(released);
				releasedText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if( releasedText != null ) {
				releasedText.setVisibility(View.GONE);
			}
		}
        
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if( descriptionText != null )
            descriptionText.setText(description != null ? description : getString(R.string.no_description));
        
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if( artist.length() > 0 ) {
			if( artistHeading != null )
        		artistHeading.setVisibility(View.VISIBLE);
			if( artistLine != null )
        		artistLine.setVisibility(View.VISIBLE);
			if( artistText != null ) {
 	            artistText.setText(artist);
	            artistText.setVisibility(View.VISIBLE);
			}
        }
        else {
			if( artistHeading != null )
        		artistHeading.setVisibility(View.GONE);
			if( artistLine != null )
				artistLine.setVisibility(View.GONE);
			if( artistText != null )
	            artistText.setVisibility(View.GONE);
        }
        
    	updateStatus(trackItem.uri);
    	
    	// The download bar stays visible only while the cache reports DOWNLOADING; with no cache
    	// service the status is NONE, so the bar is hidden.
    	CacheItem.CacheState status = getCacheStatus(trackItem.uri);
    	if( status != CacheItem.CacheState.DOWNLOADING ) {
    		hideDownloadProgress();
    	}

        // The item duration is in seconds and the seek bar works in milliseconds. Example: 95 s
        // shows the formatted duration and sets the max to 95000.
        if( trackItem.duration > 0 ) {
        	setTotalTime(FormatUtils.formatDuration(trackItem.duration));
			if( getSeekBar() != null ) {
				seekBar.setMax(trackItem.duration * 1000);
			}
        }

        // Runs after setMax so a saved position larger than the old maximum is not clamped by the
        // SeekBar.
        restoreProgress(trackItem.uri);

        updateGotoTrackItem();
        
        updateMenuItems();
        
        // Brings the play/pause buttons, blink state and status in line with the service after the
        // track switch.
        syncPlayerState();
        
        getActivityTitleForAnalytics();
        // Event category is "Podcast (" plus the source activity's title, with the episode title
        // as the label.
        Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, sourceId) + ")", "Show Track", title);
    }

	/**
	 * True when the service is bound and holds the same playlist as this screen, whichever track
	 * it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows go-to-current only when the service holds this playlist and its current index is not
	 * the track on screen; the menu is rebuilt only if the visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if( gotoTrackItem != null ) {
        	boolean visible = gotoTrackItem.isVisible();
			boolean enabled = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& !isCurrentTrack();
			if( visible != enabled ) {
	            gotoTrackItem.setVisible(enabled);
	            supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * An empty or null URI never matches, so the "" that getCurrentUri returns with no track
	 * cannot match either.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0	&& uri.equals(getCurrentUri());
	}

	/**
	 * True when the service holds this playlist and its own trackIndex equals the track on screen.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Uses the playlist's own current index rather than the service's trackIndex, so it can be
	 * true even with no service bound.
	 */
	private boolean isCurrentTrack() {
		return playlist != null 
				&& playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * NONE stands for an unbound cache service, the same value resolveStatus treats as "no cache
	 * information".
	 */
	private CacheItem.CacheState getCacheStatus(String uri) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if( cacheService != null ) {
    		status = cacheService.getStatus(uri);
		}
		return status;
	}

	/**
	 * With no cache service bound, the status text is left as it is.
	 */
	private void updateStatus(String uri) {
    	if( cacheService != null ) {
    		CacheItem.CacheState fileStatus = cacheService.getStatus(uri);
    		setStatus(fileStatus);
    	}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the already created items, and
	 * rebuilds the menu only when at least one item changed. Broadcast handlers call it after
	 * every cache or download event.
	 */
	private void updateMenuItems() {
		if( cacheService != null && playlist != null ) {
        	String uri = getCurrentUri();
        	AudioItem trackItem = playlist.getItem(trackIndex);
        	boolean downloadable = trackItem != null 
					&& trackItem.isRemote()
					&& !cacheService.isCached(uri);
    	    	    
    	    boolean invalidate = false;
    	    
    	    if( downloadItem != null ) {
            	// Example: a remote, uncached file whose status is NONE shows download, while one
            	// with status DOWNLOADING hides download and shows cancel.
            	boolean enabled = downloadable
        				&& isDownloadable(uri);
            	boolean visible = downloadItem.isVisible();
            	if( visible != enabled ) {
	    	    	downloadItem.setVisible(enabled);
	    	    	invalidate = true;
            	}
			}

    	    if( cancelDownloadItem != null  ) {
            	boolean enabled = downloadable
        				&& isDownloading(uri);
            	boolean visible = cancelDownloadItem.isVisible();
            	if( visible != enabled ) {
	    	    	cancelDownloadItem.setVisible(enabled);
	    	    	invalidate = true;
            	}
    	    }

    	    if( deleteItem != null  ) {
            	boolean enabled = downloadable
            				&& cacheService.isCached(getCurrentUri());	    	    
            	boolean visible = deleteItem.isVisible();
            	if( visible != enabled ) {
	            	deleteItem.setVisible(enabled);
	    	    	invalidate = true;
            	}
	    	}
    	    
    	    if( invalidate )
    	    	supportInvalidateOptionsMenu();
    	}
	    else {
	    	// Without the cache service or a playlist, every download item that is still visible
	    	// is hidden.
	    	boolean invalidate = false;
	    	
    	    if( downloadItem != null && downloadItem.isVisible() ) {
    	    	downloadItem.setVisible(false);
    	    	invalidate = true;
    	    }

    	    if( cancelDownloadItem != null && cancelDownloadItem.isVisible() ) {
    	    	cancelDownloadItem.setVisible(false);
    	    	invalidate = true;
    	    }

    	    if( deleteItem != null && deleteItem.isVisible() ) {
    	    	deleteItem.setVisible(false);
    	    	invalidate = true;
    	    }
    	    
    	    if( invalidate )
    	    	supportInvalidateOptionsMenu();
		}
	}

	private void pausePlayback() {
		if( audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex ) {
			// The cache entry is marked PAUSED before the PAUSE intent is sent, so status reads
			// agree with the service's new state.
			if( cacheService != null ) {
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
	    	Intent pause = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, 
	    			getApplicationContext(), AudioService.class);
	    	startService(pause);
	    }
	}

	/**
	 * Starts the shown track by one of three paths. Local files and assets play at once, and
	 * remote non-live items play from the cache when cached. An uncached remote item is streamed
	 * in STREAM mode, or downloaded with autoplay when it can be downloaded. Live streams and
	 * other types start nothing.
	 */
	private void startPlayback(PlayerType playerType) {
		
		// Returns without effect unless a playlist exists and trackIndex is a valid index into it.
		if( playlist == null || !playlist.isValidIndex(trackIndex) )
			return;
			
		// The service is given this playlist, replacing whatever it held, before the PLAY intent
		// names an index inside it.
		if( audioService != null ) {
        	audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        	audioService.setActive(true);
		}
		
		AudioItem trackItem = playlist.getItem(trackIndex);
		if( trackItem == null )
			return;
		
		if( trackItem.isLocalFile() || trackItem.isAsset() ) {
	    	Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, 
	    			getApplicationContext(), AudioService.class);
	    	intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        	intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			// The start position is the seek bar's value in milliseconds, so a position dragged
			// before playback is honoured. It is also saved as the cache progress.
			int position = getSeekPosition();
	        intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
	        if( cacheService != null )
	        	cacheService.setProgress(trackItem.uri, position);
        	setStatus(CacheItem.CacheState.PLAYING);
	    	startPlaybackService(intent);
		}
		else if( !trackItem.type.isLiveStream() && trackItem.isRemote() ) {
			// A remote item cannot be played or fetched without the cache service, so the user
			// only sees a toast.
			if( cacheService == null ) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
			else if( cacheService.isCached(trackItem.uri) ) {
		    	Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, 
		    			getApplicationContext(), AudioService.class);
		    	intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
	        	intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
	            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
	        	cacheService.setProgress(trackItem.uri, position);
	        	// The status reads STREAMING when the service is already streaming this same file,
	        	// otherwise PLAYING.
	        	setStatus(audioService != null
	        			&& isCurrentFile(audioService.getCurrentItem().uri)
	        			&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
		    	startPlaybackService(intent);
			}
			else {
                if( playerType == PlayerType.STREAM ) {
			    	Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, 
			    			getApplicationContext(), AudioService.class);
			    	intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		        	intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
		            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
		        	cacheService.setProgress(trackItem.uri, position);
		        	// The reverse of the cached case: PLAYING only if the service is already
		        	// playing this file from local storage, otherwise STREAMING.
		        	setStatus(audioService != null
		        			&& isCurrentFile(audioService.getCurrentItem().uri)
		        			&& audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			    	startPlaybackService(intent);
                }
                else if( isDownloadable(trackItem.uri) ) {
                	String uri = trackItem.uri;
                	if( uri != null && uri.length() > 0 ) {
                	    // Downloads need external storage. The position is saved before the
                	    // download starts, and download returning false is reported by toast.
                	    if( NetworkPolicy.isExternalStorageAvailable() ) {
		                	cacheService.setProgress(trackItem.uri, getSeekPosition());
			            	if( !cacheService.download(uri, true) ) {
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
	}
	
	/**
	 * Starts the service with the play intent. If it is not bound yet, it also binds, so
	 * connection callbacks and broadcasts reach this screen. If it is already bound, only the seek
	 * bar is refreshed.
	 */
	private void startPlaybackService(Intent intent) {
    	// Start playback service
		startService(intent);
		if( !audioBound ) {
	    	audioBinding = true;
	    	// Bind so I get state updates
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}
	
	/**
	 * Position in milliseconds, or 0 when the seek bar view is missing.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

    private void updateSeekBar() {
    	// Looked up again on every call because onStop sets the field to null.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if( seekBar != null && audioService != null ) {
	        // Live values are used only when the service is prepared and on this exact track.
	        // Otherwise the bar shows the position saved in the cache, or 0.
	        boolean current = this.playlist != null 
	        		&& this.playlist.isSamePlaylist(audioService.getPlaylist())
	        		&& audioService.trackIndex == trackIndex;
	        if( audioService.isPrepared() && current ) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if( position > 0 ) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatDurationMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");
			    // Starts the one-second progress loop only while playing; progressUpdater keeps
			    // posting itself for as long as that holds.
			    if( audioService.isPlaying() ) {
			        seekBar.postDelayed(progressUpdater, 1000);
			    }
	        }
	        else {
		    	AudioItem trackItem = playlist != null ? playlist.getItem(trackIndex) : null;
		    	if( cacheService != null && trackItem != null ) {
		        	int sizeOrDuration = cacheService.getProgress(trackItem.uri);
		        	if( sizeOrDuration > 0 ) {
		                seekBar.setProgress(sizeOrDuration);
		                setCurrentTime(FormatUtils.formatDurationMillis(sizeOrDuration));
		        	}
		        	else {
		                seekBar.setProgress(0);
		                setCurrentTime("0:00");
		        	}
		    	}
		    	else {
	                seekBar.setProgress(0);
		    	}
	        }
			
	        // The listener is installed again on each call. Only drags by the user act: the
	        // service seeks when it is on this track, and the time and cached position are updated
	        // either way, so a later start resumes from the dragged point.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }

	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }

	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                if( fromUser && audioService != null ) {
	                	boolean current = Podcast20408_Episode.this.playlist != null 
	                			&& Podcast20408_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist())
	                			&& audioService.trackIndex == trackIndex;
	                	if( current ) {
		                	audioService.seekTo(progress);
	                	}
	                	setCurrentTime(FormatUtils.formatDurationMillis(progress));
	                	if( cacheService != null )
            				cacheService.setProgress(getCurrentUri(), progress);
	                }
	            }

	        });
	        
	        // The pause button is shown only when the service is playing this track.
	        setPlayPauseVisible(audioService.isPlaying() && current);
	    }
	}

	/**
	 * Lazy lookup that also restores the field after onStop has set it to null.
	 */
	private SeekBar getSeekBar() {
		if( seekBar == null )
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private void setPlayPauseVisible(boolean isPlaying) {
		if( playButton == null ) playButton = (ImageButton)findViewById(R.id.play);
		if( pauseButton == null ) pauseButton=(ImageButton)findViewById(R.id.pause);
		if( buttonsView == null ) buttonsView = findViewById(R.id.buttons);

		if( buttonsView != null )
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if( playButton != null )
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if( pauseButton != null )
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Starts in the preferred mode loaded in onStart, then records a Play event.
			startPlayback(playbackMode);
			
        	getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20408");
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
		
	/**
	 * Looks the time view up lazily and ignores the update when it is missing from the layout.
	 */
	private void setCurrentTime(String currentTime) {
		if( currentTimeText == null )
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if( currentTimeText != null )
			currentTimeText.setText(currentTime);
	}

	private void setTotalTime(String totalTime) {
		if( totalTimeText == null )
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if( totalTimeText != null )
			totalTimeText.setText(totalTime);
	}

	private void setStatus(CacheItem.CacheState status) {
		if( statusText == null )
			statusText = (TextView)findViewById(R.id.status_text);
		
		if( statusText != null ) {
			// STOPPED and READY show an empty status; every other state shows its own label.
			if( status == CacheItem.CacheState.STOPPED
					|| status == CacheItem.CacheState.READY ) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));	
			}
		}
	}
	
	/**
	 * Shows a free-form message in place of a state label, for example buffering, download
	 * progress or error text.
	 */
	private void setStatusMessage(String statusMessage) {
		if( statusText == null )
			statusText = (TextView)findViewById(R.id.status_text);
		
		if( statusText != null ) {
			statusText.setText(statusMessage);	
		}
	}

	/**
	 * Polls the service once a second while it plays this track. A paused service gets a single
	 * update and no further posts. A null seek bar or service ends the loop, and a different track
	 * leaves the bar alone while polling continues.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if( seekBar == null || audioService == null )
	        	return;
	        
	        if( audioService.isPlaying() || audioService.isPaused() ) {
	        	boolean activePlaylist = Podcast20408_Episode.this.playlist != null 
	        			&& Podcast20408_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist());
	        	boolean currentTrack = activePlaylist && audioService.trackIndex == trackIndex;
	        	if( currentTrack ) {
	        		int position = audioService.getPosition();
	                if( position > 0 ) {
	                    seekBar.setProgress(position);
	                    setCurrentTime(FormatUtils.formatDurationMillis(position));
	                }
	                else {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                }
	        	}
	        }

	        if( audioService.isPlaying() )
	        	seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Reads the service's state directly and applies the same handling the STATE_CHANGED receiver
	 * uses; it does nothing until the audio service is bound.
	 */
	private void syncPlayerState() {
    	if( audioService == null )
    		return;
    	
    	// The buttons follow whether the service is playing anything, without the track check used
    	// by updateSeekBar.
    	setPlayPauseVisible(audioService.isPlaying());
		
    	AudioService.PlaybackState state = audioService.getPlaybackState();
    	if( state == AudioService.PlaybackState.Playing ) {
    		updateSeekBar();
    		stopBlinking();
    		setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
    	}
    	else if( state == AudioService.PlaybackState.Paused ) {
    		startBlinking();
    		setStatus(CacheItem.CacheState.PAUSED);
    	}
    	else if( state == AudioService.PlaybackState.Stopped ) {
    		resetSeekBar();
    		stopBlinking();
    		setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
    	}
    	else if( state == AudioService.PlaybackState.Preparing ) {
    		stopBlinking();
			// "Buffering" is shown only for a remote track that is not cached, or when the cache
			// cannot be asked; local and cached files show no message while preparing.
			if( Podcast20408_Episode.this.playlist != null ) {
				AudioItem trackItem = Podcast20408_Episode.this.playlist.getItem(trackIndex);
				if( trackItem != null && trackItem.isRemote() ) {
					if( cacheService == null || !cacheService.isCached(trackItem.uri) )
						setStatusMessage(getString(R.string.buffering));
				}
			}
    	}
	}
	
	/**
	 * Clears the bar and time; the view lookup covers the field having been cleared in onStop.
	 */
	private void resetSeekBar() {
    	if( seekBar == null )
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if( seekBar != null ) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
	}

	/**
	 * The cache's own state wins unless it is NONE. Example: a local file with no cache entry
	 * shows the given PLAYING or STOPPED state, while a downloaded file shows DOWNLOADED.
	 */
	private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState playingStatus) {
		CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
    	if( status == CacheItem.CacheState.NONE )
    		status = playingStatus;
    	return status;
	}

	/**
	 * Only a positive saved position is applied; 0 or no cache service leaves the bar as it is.
	 */
	private void restoreProgress(String uri) {
        if( cacheService != null ) {
        	int sizeOrDuration = cacheService.getProgress(uri);
        	if( sizeOrDuration > 0 && getSeekBar() != null ) {
                seekBar.setProgress(sizeOrDuration);
                setCurrentTime(FormatUtils.formatDurationMillis(sizeOrDuration));
        	}
        }
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex; the broadcast filters and
	 * isCurrentFile reject empty strings, so no event matches that case.
	 */
	private String getCurrentUri() {
    	if( playlist != null ) {
    		AudioItem trackItem = playlist.getItem(trackIndex);
    		if( trackItem != null ) {
    			return trackItem.uri;
    		}
    	}
    	return "";
    }
	
	/**
	 * Looks the bar up lazily and hides it; a layout without the bar is ignored.
	 */
	private void hideDownloadProgress() {
		if( downloadProgress == null )
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if( downloadProgress != null ) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

    private void startBlinking() {
    	if( blinker != null ) {
    		blinker.start();
    	}
    }
    
    /**
     * The time view is forced visible after stopping, so a blink that ended in its hidden phase
     * does not leave the time invisible.
     */
    private void stopBlinking() {
    	if( blinker == null || currentTimeText == null )
    		return;

    	blinker.stop();
    	currentTimeText.setVisibility(View.VISIBLE);
    }
    
    /**
     * Receives playback broadcasts from the audio service through the local broadcast manager,
     * registered only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if( "com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action) ) {
    			String stateAsString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
    			int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
    			AudioItem currentTrack = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

            	// State changes apply only to player type 2 when the playlist's current index is
            	// the shown track and the broadcast item matches it. Any other broadcast resets
            	// this screen to a stopped look.
            	if( playerType == 2
            			&& playlist != null 
                		&& currentTrack != null 
                		&& playlist.getCurrentIndex() == trackIndex
                		&& currentTrack.isSameAs(playlist.getCurrentItem()) ) {
                	// Enum.valueOf throws for a null or unknown state name, so the STATE extra
                	// must carry a PlaybackState constant name.
                	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                	setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
            		if( state == AudioService.PlaybackState.Playing ) {
                		updateSeekBar();
                		stopBlinking();
                		setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                		updateGotoTrackItem();
            		}
            		else if( state == AudioService.PlaybackState.Paused ) {
                		startBlinking();
                		setStatus(CacheItem.CacheState.PAUSED);
            		}
            		else if( state == AudioService.PlaybackState.Stopped ) {
                		resetSeekBar();
                		stopBlinking();
                		setStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            		}
    		    	else if( state == AudioService.PlaybackState.Preparing ) {
    		    		stopBlinking();
    					if( Podcast20408_Episode.this.playlist != null ) {
    						AudioItem trackItem = Podcast20408_Episode.this.playlist.getItem(trackIndex);
    						if( trackItem != null && trackItem.isRemote() ) {
    							if( cacheService == null || !cacheService.isCached(trackItem.uri) )
    								setStatusMessage(getString(R.string.buffering));
	    	    			}
    					}
		    		}
            	}
            	else {
            		resetSeekBar();
            		setPlayPauseVisible(false);
            		stopBlinking();
            	}
    		}
    		else if( "com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action) ) {
    			// Position updates are taken only for the shown file. The position is shown and
    			// also saved as the cache progress so it survives leaving the screen.
    			String positionChangedUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
    			if( !isCurrentFile(positionChangedUri) )
    				return;
    			
    			int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
            	if( getSeekBar() != null ) {
	                seekBar.setProgress(position);
	                setCurrentTime(FormatUtils.formatDurationMillis(position));
            	}
            	
            	if( cacheService != null ) {
    				cacheService.setProgress(positionChangedUri, position);
            	}
    		}
    		else if( "com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
    			// Nothing to update for now-playing text.
    		}
    		else if( "com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action) ) {
    			// The local variable shadows the field. The screen follows the service to a new
    			// track only while the service holds this playlist.
    			int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
    			if( trackIndex != Podcast20408_Episode.this.trackIndex && isPlaylistActive() ) {
    				showTrack(trackIndex);
    			}
    		}
    		else if( "com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action) ) {
            	// An error is shown only while the audio service is bound.
            	if( audioService != null ) {
            		setStatus(CacheItem.CacheState.ERROR);
            	}
    		}
    	}
    }
    
    /**
     * Receives cache broadcasts. Each handler first checks that the broadcast's URI or file name
     * refers to the track on screen, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if( "com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action) ) {
    			String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
    			// Only the two cache files this screen loads trigger a menu refresh.
    			if( filename != null && (filename.equals("audio_cache.dat")
    					|| filename.equals("Podcast20408_cache.dat")) ) {
    				updateMenuItems();
    			}
    		}
    		else if( "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
    			String from_uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            	if( from_uri != null && from_uri.length() > 0 
            			&& from_uri.equals(getCurrentUri()) ) { 
            		updateMenuItems();
            	}
    		}
    		else if( "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
    				|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
    			String from_uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            	if( from_uri != null && from_uri.length() > 0 
            			&& from_uri.equals(getCurrentUri()) ) { 
            		// Once the file is complete, the bar is hidden, the menus switch to delete,
            		// and the status reads DOWNLOADED.
            		hideDownloadProgress();
            		updateMenuItems();
            		setStatus(CacheItem.CacheState.DOWNLOADED);
            		if( cacheService != null && playlist != null ) {
            			// -1 means there is no audio service on this track to ask, so only the status is stored
            			// and the saved position is kept.
            			int position = -1;
        				// Example: if the service is playing this track at 42000 ms, that position
        				// is saved with the DOWNLOADED state; otherwise position stays -1.
        				if( isCurrentPlaying() ) {
        					position = audioService.getPosition();
        				}
        				
	            		if( position != -1 ) {
		            		cacheService.setStatusProgress(from_uri, position, CacheItem.CacheState.DOWNLOADED);
	            		}
	            		else {
	            			cacheService.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
	            		}
            		}
            	}
    		}
    		else if( "com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action) ) {
    			String from_uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            	if( from_uri != null && from_uri.length() > 0 
            			&& from_uri.equals(getCurrentUri()) ) { 
            		// "Deleted" is shown at once. After 4500 ms the runnable replaces it with the
            		// live playback state, or with the cache status when nothing is playing or
            		// paused, and refreshes the menus.
            		setStatusMessage(context.getString(R.string.status_deleted));
            		if (handler != null) {
	            		handler.postDelayed(new Runnable() {
	            			public void run() {
			            		if( audioService != null ) {
			            			if( audioService.isPlaying() ) {
			                    		setStatus(CacheItem.CacheState.PLAYING);
			            			}
			            			else if( audioService.isPaused() ) {
			                    		setStatus(CacheItem.CacheState.PAUSED);
			            			}
			            			else if( cacheService != null ) {
					            		setStatus(cacheService.getStatus(getCurrentUri()));
			            			}
			            		}
			            		else if( cacheService != null ) {
		    	            			setStatus(cacheService.getStatus(getCurrentUri()));
			            		}
			            		updateMenuItems();
	            			}
	            		}, 4500);
       				}
            		Toast.makeText(Podcast20408_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	}
    		}
    		else if( "com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action) ) {
    			String from_uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            	if( from_uri != null && from_uri.length() > 0
            			&& from_uri.equals(getCurrentUri()) ) { 
            		setStatus(CacheItem.CacheState.CANCELLED);
            		updateMenuItems();
            	}
    		}
    		else if( "com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action) ) {
            	String from_uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            	if( from_uri != null && from_uri.length() > 0
            			&& from_uri.equals(getCurrentUri()) ) { 
	            	// A non-empty error message from the service is shown as text; otherwise the
	            	// generic ERROR label is used.
	            	String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
	            	if( message != null && message.length() > 0 )
	            		setStatusMessage(context.getString(R.string.error_message, message));
	            	else
	            		setStatus(CacheItem.CacheState.ERROR);
            		updateMenuItems();
            	}
    		}
    		else if( "com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
    			String cacheItemFile = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
    			if( cacheItemFile == null || cacheItemFile.length() == 0 || !cacheItemFile.equals(getCurrentUri()) )
    				return;
    			
    			String statusName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
    			if( statusName != null ) {
    				// Enum.valueOf throws for an unknown name, so the STATUS extra must be a
    				// CacheState constant name.
    				CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
    				setStatus(status);
    				updateMenuItems();
    			}
    		}
    	}
    }

    /**
     * Receives byte-level download progress, cancellations and errors for the shown episode and
     * updates the status text and download bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action) ) {
    			String from_uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI"); 
            	if( from_uri != null && from_uri.length() > 0 
            			&& from_uri.equals(getCurrentUri()) ) { 
	            	long progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
	            	long total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);

	            	// With a known total, the text shows "x of y" and the bar is sized in bytes.
	            	// Example: 2000000 of 5000000 sets max 5000000 and progress 2000000 and keeps
	            	// it visible; once progress reaches the total the bar is hidden.
	            	if( total > 0 ) {
	            		String messageText = FormatUtils.formatByteProgress(context, progress, total, 
            					context.getString(R.string.downloading_x_of_y_bytesize));
	            		setStatusMessage(messageText);
	            		
	            		int progressInt = FormatUtils.toIntChecked(progress);
	            		int totalInt = FormatUtils.toIntChecked(total);

	            		if( downloadProgress == null )
	            			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	            		
	            		if( downloadProgress != null ) {
		            		downloadProgress.setMax(totalInt);
		            		downloadProgress.setProgress(progressInt);
		            		downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
	            		}
	            	}
	            	else {
	            		// When the total is unknown (0 or less), only the downloaded byte count is
	            		// shown, and the bar is left untouched.
	            		String messageText = FormatUtils.formatBytes(context, progress, 
            					context.getString(R.string.downloading_x_bytesize));
	            		setStatusMessage(messageText);
	            	}
	        		updateMenuItems();
            	}
    		}
    		else if( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action) ) {
    			String from_uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI"); 
            	if( from_uri != null && from_uri.length() > 0 
            			&& from_uri.equals(getCurrentUri()) ) { 
            		// Both cancel and error hide the bar and refresh the menus, since the download
            		// item becomes available again.
            		setStatus(CacheItem.CacheState.CANCELLED);
	    			hideDownloadProgress();
	        		updateMenuItems();
            	}
    		}
    		else if( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action) ) {
    			String from_uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI"); 
            	if( from_uri != null && from_uri.length() > 0 
            			&& from_uri.equals(getCurrentUri()) ) { 
	            	String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
	            	if( message != null && message.length() > 0 )
	            		setStatusMessage(context.getString(R.string.error_message, message));
	            	else
	            		setStatus(CacheItem.CacheState.ERROR);
	    			hideDownloadProgress();
	        		updateMenuItems();
            	}
    		}
    	}
    }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {

		// A swatch of -1 means no palette colour; the backgrounds then keep their current colour,
		// but the tint is still applied.
		if( swatchColor != -1 ) {
    		toolbarColor = swatchColor;
    		
    		// The controls row and the episode header take the swatch colour so they match the
    		// toolbar.
    		LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
    		if( audioControls != null ) {
        		audioControls.setBackgroundColor(toolbarColor);
    		}
    		

    		LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
    		if( episodeHeader != null ) {
        		episodeHeader.setBackgroundColor(toolbarColor);
    		}
    	}
		
		// Passing the tint through lets applyTint use it directly, or fall back to the theme when
		// it is -1.
		applyTint(tintColor);
	}

	private void applyTint(int tintColor) {
		// -1 asks for the toolbar theme's text colour; a theme id of 0 keeps the previous
		// toolbarTint.
		if( tintColor == -1 ) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if( toolbarThemeId != 0 ) {
				toolbarTint = ThemeUtils.getToolbarTextColor(this, toolbarThemeId);
			}
		}
		else
			toolbarTint = tintColor;
			
		// Local views shadow the fields of the same name and are found again, so tinting works
		// even before the fields are set.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if( playButton != null ) {
			// SRC_IN paints the tint over the icon's opaque pixels only, keeping its shape.
			playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if( pauseButton != null ) {
			pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		
		// The time, status, track number and date texts all use the same tint, so they stay
		// readable on the swatch background.
		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if( timeCurrentText != null ) {
			timeCurrentText.setTextColor(toolbarTint);
		}
		
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if( statusText != null ) {
			statusText.setTextColor(toolbarTint);
		}

		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if( timeTotalText != null ) {
			timeTotalText.setTextColor(toolbarTint);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if( trackText != null ) {
			trackText.setTextColor(toolbarTint);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if( dateText != null ) {
			dateText.setTextColor(toolbarTint);
		}
    }

}
