/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService tracks downloaded or partly played
 * files. The playlist is either built straight from array resources in onCreate, or, when those
 * resources mark it expandable, loaded or expanded by the Podcast21767_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves, cancels, unbinds and
 * unregisters them, so the service fields are only usable between those calls. CacheRefreshTask
 * checks cache entries against files on disk and the player's state off the main thread, then
 * refreshes the list. Row context menus lead to download, playback, sharing, track-info dialogs
 * and a ringtone flow that first asks for write-settings and then storage permission.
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

import java.io.File;
import java.io.IOException;

/**
 * Handles row taps and row context menus for PlaylistAdapter as well as the player buttons, which
 * all send View clicks to onClick.
 */
public class Podcast21767 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener
{
	/**
	 * "Podcast".toLowerCase() gives "podcast", so the result is "podcast_event".
	 */
	private static String analyticsEventName() {return "Podcast".toLowerCase() + "_event";}

	/**
	 * Static, so one value is shared by every instance of this activity; onCreateEpisodeMenu
	 * offers the download entries only when it is true.
	 */
	private static boolean allowDownloads;
	/**
	 * Static helper shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();
	
	/**
	 * -1 means not yet known; onCreate fills it from ActivityHelper.getActivityIndex, and the
	 * share paths use it to look up this activity's title.
	 */
	int themeColor = -1;
	/**
	 * Ringtone kind waiting for permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It
	 * also serves as the runtime-permission request code, so onRequestPermissionsResult can map
	 * the code back to the kind.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist row whose sound is to be set once permission is granted; -1 when nothing is
	 * pending. It is set and cleared together with pendingPermissionType.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart, so a change made in the preferences screen
	 * applies when the user comes back.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Created once by setRepeatMode and then reused, so quick repeated taps replace the text of
	 * one toast.
	 */
	private Toast toast = null;
	private int unsetTrackIndex = -536870913;
	private int unsetSeekPosition = -536870913;

	/**
	 * True only between onServiceConnected and onStop or a disconnect; playTrack rebinds when it
	 * is false.
	 */
	private boolean serviceBound = false; 
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is still pending and onStop still unbinds if the connection never arrived.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Receives the bound AudioService and brings this activity's playlist in line with whatever
	 * the service is already playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder holds only a weak reference, so get() can return null if the service
			// object has gone; the check below covers that.
			audioService = (AudioService) ((WeakBinder) binder).reference.get();
			serviceBound = true;
			
			// Both the playlist and the service must exist, so a connection that arrives before
			// the manager has loaded the list only sets the flags and refreshes the menu.
			if (playlist != null && audioService != null)
			{
				// The service might already have a playlist set. If it is the same one, use it instead.
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already has a non-empty list, this activity adopts it when it is
				// the same playlist, so the rows show the service's current track and state. If it
				// is a different list, the service keeps playing it and this activity's list is
				// left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// 2 is the player type this activity puts in every intent it sends to
						// AudioService; it is set again wherever this activity takes over the
						// player.
						audioService.playerType = 2;	
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Service doesn't currently have a playlist. Set current playlist in service.
					audioService.setPlaylist(playlist);
					// The service had no list or an empty one, so it is handed this activity's
					// playlist and marked active.
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The player state may have changed the cache states, so any running refresh is
				// cancelled and a new one started; this keeps at most one task touching the cache
				// at a time.
				if (cacheRefreshTask != null)
					cacheRefreshTask.cancel(true);
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null)
					cacheRefreshTask.execute();
				
				// An explicit track from the launch intent wins over autoPlayPending. Each is
				// cleared once used, so a later reconnect, such as after onStop and onStart, does
				// not start playback again.
				if (autoPlayTrack >= 0)
				{
					Podcast21767.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					Podcast21767.this.playTrack(0);
					autoPlayPending = false;
				}
			}
			// The menu's "go to current track" item depends on audioService, so the menu is
			// rebuilt now that it is known.
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its old reference until onDestroy, so
			// later calls still null-check it.
			serviceBound = false;
		}
	};
	
	/**
	 * True between onServiceConnected and unbinding; onStart uses it to decide between binding and
	 * just switching cache files.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private LoadTask loadTask;
	/**
	 * Receives the bound AudioCacheService, points it at this podcast's cache files and gives it
	 * to the list adapter.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Like the audio service, the binder gives the service through a weak reference.
			audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
			cacheBound = true;
			// The shared cache file is switched in first and this podcast's file is preloaded
			// after it. onStart repeats both calls in the same order when the service is already
			// bound.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast21767_cache.dat");
			
			// Marks the player active only when it is playing this same playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService(audioCacheService);
			
			// The cache contents are now reachable, so the reconciliation runs again.
			if (cacheRefreshTask != null)
				cacheRefreshTask.cancel(true);
			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null)
				cacheRefreshTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Drops the adapter's cache link so rows stop asking a service that is gone.
			cacheBound = false;
			loadTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService((LoadTask) null);
		}
	};
	
	/**
	 * The four receivers are registered in onStart and unregistered in onStop; a null field means
	 * the receiver is not registered, which guards against registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver; 
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Background reconciliation of cache entries; each starter cancels the previous one before it
	 * starts a new one.
	 */
	private CacheRefreshTask cacheRefreshTask;
	
	/**
	 * Inflated in onCreateDialog for the track-info dialog; onSaveInstanceState reads its scroll
	 * offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info text, saved across recreation and applied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info fields hold the dialog's text. They are saved and restored with the instance
	 * state, so an open dialog shows the same text after a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. When it is non-null in saved state, onCreate treats
	 * the dialog as still in progress.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running metadata task, so cancelling the progress dialog or destroying the activity can stop
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL of the last stream-info fetch that failed with code -3 or -1; isNewHtml refuses that
	 * same URL so it is not fetched again. Volatile because the task callback may write it from
	 * another thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Chooses between the PlaylistManager path (load, expand, save) and building the list straight
	 * from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once both the playlist and the service are ready.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Flipped on each blinkRunnable run to show and hide the elapsed-time text.
	 */
	private boolean blinkOn = false;
	/**
	 * Posts dialog work onto the main thread from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent to play once possible; -1 means none.
	 */
	private int autoPlayTrack = -1;
	
	protected Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Set when the activity is being kept across a configuration change and reset in onPause.
	 */
	private boolean retainingConfig;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fetched before onStart, which registers the receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast21767_activity_title);
		
		// The RecyclerView and layout manager must exist before the updateAdapter and
		// restoreScrollPosition calls further down.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = ActivityHelper.getActivityIndex(this);

		// True when a track-info dialog was open or being fetched before recreation; it changes
		// the maximum age passed to loadPlaylist below.
		boolean restoreTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState, or the failed URL is
			// forgotten after a rotation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null)
				restoreTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Puts the last status or error text back into the title view after recreation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// Read only on a fresh launch, so recreating after a rotation does not start the requested
		// track again.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		// No implicit autoplay on creation; only an explicit AutoPlayTrack can start playback.
		autoPlayPending = false;
		
		// If the manager is busy loading or expanding, its broadcast will deliver the list later;
		// otherwise this decides now which path builds the playlist.
		if (!Podcast21767_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Asks whether the track type and file arrays describe a list that needs expanding;
			// that decides whether the refresh action is shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21767_track_types, R.array.Podcast21767_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Asks the manager for the saved list, giving a maximum age of 86,400,000 ms (24
				// hours) in normal starts and 0 when a track-info dialog is being restored. The
				// reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A plain list is built straight from the four arrays, with the same name, modes
				// and detail activity that expandPlaylist uses, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast21767/podcast_playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast21767_track_files, R.array.Podcast21767_track_titles, R.array.Podcast21767_track_descriptions, R.array.Podcast21767_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21767_Episode";
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		}
		else
		{
			// While the manager is busy, the expandable flag is only recomputed on a fresh start;
			// after recreation the saved value is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21767_track_types, R.array.Podcast21767_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner for an expansion already under way. If the menu does not exist
			// yet, startRefreshSpinner only records the request.
			if (Podcast21767_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Lets the volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
	    // Rotation is read once at creation; a null display leaves -1.
	    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
	    Display display = wm.getDefaultDisplay();
	    if (display != null)
	    	displayRotation = display.getRotation();
	}
	
	/**
	 * Loads the banner again when the base class reports that ads became loadable later.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));		
	}

	@Override
	protected void onUserLeaveHint()
	{
		return;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Saves the track-info dialog state and the refresh flags so onCreate can rebuild the same
	 * screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// The item is only stored while a fetch is pending; its presence is what onCreate uses to
		// reopen the dialog.
		if (pendingAudioItem != null)
			state.putParcelable("GettingTrackInfo", pendingAudioItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// it is not saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
		        trackInfoScrollY = scrollView.getScrollY();
		        state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the list position and playback cursor in preferences before the activity may be
		// stopped or killed.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only the manager path needs refreshing on return. EXPANDED starts a new expansion and
		// returns; SAVED reloads with the one-day maximum age; any other status leaves the list as
		// it is.
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast21767_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Recorded for the base class's retain flow; onPause resets it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsPermission. That screen's result code is not used, so the permission
		// is checked again directly.
		case 50:
			{
				boolean prevHad = canWriteSettings();
				if (prevHad)
				{
					// If the permission was granted, the stored request goes on to the
					// storage-permission step; if not, it is dropped.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
						setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
				else
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Below API 23 the write-settings permission is granted at install time, so this returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as having no phone; a missing
	 * TelephonyManager is treated as a phone. setRingtone uses this to block setting a ringtone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * OK and Cancel share one listener, which switches on the button pressed; Back or touching
	 * outside the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		// Stored before the dialog opens so that onActivityResult can continue the request after
		// the settings screen returns.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					        // The package URI opens this app's own page of the write-settings
					        // screen.
					        intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
							// 50 is the request code onActivityResult waits for.
							startActivityForResult(intent, 50);
						}
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Second permission step: checks storage-write permission and, once it is granted, sets the
	 * sound. It stores the request first so the asynchronous permission callbacks can finish it.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        	{
        	// If the user refused before, an explanation dialog is shown first; OK in that dialog
        	// triggers the system request.
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        	{
        		showPermissionDialog(getString(R.string.file_save_permission_request),
        			new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int index)
        				{
        					switch (index)
        					{
        					case DialogInterface.BUTTON_POSITIVE:
        						// The request code is the pending type 1, 2 or 3, which
        						// onRequestPermissionsResult maps to a RingtoneManager type.
        						ActivityCompat.requestPermissions(Podcast21767.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
        						break;
        					default:
        						pendingPermissionType = -1;
        						pendingTrackIndex = -1;
        						break;
        					}
        				}
        			},
        			new DialogInterface.OnCancelListener() {
        				@Override
        				public void onCancel(DialogInterface dialog)
        				{
        					pendingPermissionType = -1;
        					pendingTrackIndex = -1;
        				}
        			});
        	}
        	else ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
		}
        else
		{
        	// Permission already granted: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
        	// TYPE_ALARM, and the pending request is then cleared.
        	switch (pendingPermissionType)
        	{
        	case 1:
        		setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case 2:
        		setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        		break;
        	}
    		pendingPermissionType = -1;
    		pendingTrackIndex = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ones setRingtoneWithPermission sends; grantResults can be empty
		// when the request was interrupted, which counts as refused.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes handed to the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to build the full playlist from the four arrays, save it as
	 * Podcast21767_playlist.json and broadcast PLAYLIST_EXPANDED, which stops the spinner started
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21767_PlaylistManager.class);
		// An empty playlist carrying the name, modes and detail activity is stored with
		// setCurrentPlaylist before the service is started.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast21767/podcast_playlist_2";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21767_Episode";
		Podcast21767_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21767_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21767_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21767_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21767_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast21767_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only mounted storage returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for ringtones only, that the device has a
	 * phone. If all pass it starts SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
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
			else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Gives the text for a RingtoneManager type used in the error toasts; other values throw
	 * IllegalArgumentException, and callers here pass only the three types.
	 */
	private String describeRingtoneType(int type)
	{
		int resId;
		switch (type)
		{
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the menu keeps the refresh action; the spinner helpers do nothing when
	 * it is null.
	 */
	private MenuItem refreshMenuItem;
	private int toolbarColor;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	
	private String statusText;
	/**
	 * Expanding the refresh item's action view shows progress. Without a menu item yet, the
	 * request is only flagged for later.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		}
		else startProgressWhenActionReady = true;
	}
	
	/**
	 * Collapses the action view if there is one and clears any deferred request, so a later menu
	 * build does not restart the spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenActionReady = false;
	}
	
	/**
	 * Runs in the background over the playlist to bring cache entries in line with files on disk
	 * and with the player's state. onPostExecute refreshes the list only when something changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Object>
	{
		public CacheRefreshTask()
		{
		}

		@Override
		protected final Object doInBackground(Void... params)
		{
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast21767.this.playlist;
			// Local copies, since onStop may clear the fields while this runs.
			final AudioCacheService audioCacheService = Podcast21767.this.audioCacheService;
			final AudioService audioService = Podcast21767.this.audioService;
			// Without both a playlist and a cache service there is nothing to reconcile, and the
			// task reports no change.
			if (playlist == null || audioCacheService == null)
			{
				if (playlist != null)
				{
					AudioCacheService cacheService = audioCacheService;
				}
				return false;
			}
			boolean changed = false;
			// Storage and network policy are read once per run, so every row is judged by the same
			// conditions.
			boolean storageReady = NetworkPolicy.isCacheAvailable();
			boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
			if (audioService != null)
			{
				// With a player bound, the loop also updates playback states, but only for the row
				// the player is on when it plays this same list.
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// When the player is on another list, an empty item stands in for the current one
				// and the playlistMatches checks below keep it from setting any state.
				AudioItem current = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
				int count = playlist.size();
				// isCancelled is checked on each row, so a cancel(true) from onStop or from a new
				// refresh ends the loop early.
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (audioCacheService.contains(uri))
						{
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.pinned)
							{
								// A pinned entry counts as missing when storage is not ready, so
								// unmounted storage unpins every pinned entry it meets.
								boolean exists = storageReady && fileExists(audioCacheService, cacheItem.fileName);
								if (!exists)
								{
									audioCacheService.setPinned(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded but unpinned entry is pinned if its file exists and
								// reset to NONE if not; both outcomes count as a change.
								boolean exists = storageReady && fileExists(audioCacheService, cacheItem.fileName);
								if (exists)
									audioCacheService.setPinned(uri, true);
								else audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading again only when the network policy
							// allows it and the item is a remote file, not a live stream.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
									audioCacheService.download(item.uri, false);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A row left as PLAYING or STREAMING that the player is no longer
								// on is marked STOPPED, so its row stops showing it as playing.
								if (!playlistMatches || !isCurrent)
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current row's state comes from the player (STREAMING, PLAYING or
						// PAUSED). This runs even for items the cache does not contain.
						if (playlistMatches && isCurrent)
						{
							if (audioService.isPlaying())
							{
								audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (audioService.isPaused())
							{
								audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a player, only the file checks run; playback states are left as they
				// are.
				int count = playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i)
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
								boolean exists = storageReady && fileExists(audioCacheService, cacheItem.fileName);
								if (!exists)
								{
									audioCacheService.setPinned(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = storageReady && fileExists(audioCacheService, cacheItem.fileName);
								if (exists)
									audioCacheService.setPinned(uri, true);
								else audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it
		 * is.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean boolResult = (Boolean)result;
			if (!isCancelled() && boolResult && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	
	/**
	 * Gives the shuffle mode applied to playlists built in onCreate and expandPlaylist and to
	 * playlists adopted from the manager.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		return mode;
	}

	/**
	 * Creates the adapter on the first call and on later calls swaps in the current playlist, then
	 * restores the saved scroll row. If a player is bound, it also handles any requested autoplay.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;
		// The first adapter may get a null cache service; cacheServiceConnection passes the
		// service in once it connects.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21767));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheService(audioCacheService);
			}
		}
		restoreScrollPosition();
		
		if (playlist != null && audioService != null)
		{
			// Playback starts only if the player is stopped, or paused on a different list. For
			// example, a player paused on this same list is left paused, yet autoPlayTrack is
			// still cleared, so the request is not repeated.
			if (autoPlayTrack >= 0)
			{
				boolean serviceIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSameList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay there is nothing more to do.
				if (!autoPlayPending)
					return;
				boolean serviceIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSameList))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A null cache service or a null or empty file name gives false; otherwise the cache service
	 * builds the full path and the file's existence is checked.
	 */
	private static boolean fileExists(AudioCacheService cacheService, String fileName)
	{
		return cacheService != null
				&& fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Scrolls to the row saved under "listIndex" by saveListPosition, or to the top (0) if nothing
	 * was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Returns -1 when no row is fully visible, such as for an empty list or a row taller
			// than the screen, so 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", index);
					if (playlist != null)
					{
						// The playback state name and current index are stored next to the scroll
						// row.
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be killed after onPause.
					edit.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share is shown as an action only when showShareAction is true; otherwise it is removed
		// from the menu.
		if (showShareAction)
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
		else menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable playlists, and a spinner request made
		// before the menu existed starts here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// Opens the episode screen at the player's current track only when the player is on this
		// list and a current index exists; otherwise it shows a toast. The playlist reaches the
		// episode screen through the manager's static holder.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null)
			{
				boolean serviceIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (serviceIsSameList && currentIndex != -1)
				{
					Intent intent = new Intent(this, Podcast21767_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast21767_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		// Saves the scroll row first, because the expanded list replaces the adapter's data.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast21767");
			return true;
		// The repeat items pass a null message, so no toast is shown. Without a playlist they fall
		// through to the superclass.
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		// The share text is built from the player's now-playing text plus the current item's URI.
		// Without an active player it comes from the playlist's current track, and it falls back
		// to the activity title when still empty.
		case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, nowPlaying);
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						if (message.length() > 0)
							message = message + " ";
						message = message + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					message = describeTrack(playlist.getCurrentItem());
				if (message.length() == 0)
					message = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
			}
			return true;
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			break;
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			}
			break;
		// Sends the player's stop action as a service intent instead of calling the player
		// directly.
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
			toolbarColor = color;
	}
	
	/**
	 * Shows "go to current track" under the same condition its handler checks: the player is on
	 * this list and a current index exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean serviceIsSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (serviceIsSameList && currentIndex != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Moves the seek bar and elapsed-time text to the player's position, and posts itself again
	 * after 1000 ms while the player is playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText(FormatUtils.formatDurationMillis(seekPosition));
			}
			else
			{
				seekBar.setProgress(seekPosition);
				if (currentTimeView == null)
					currentTimeView = (TextView) findViewById(R.id.time_current);
				if (currentTimeView != null)
					currentTimeView.setText("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible.
	 */
	private Blinker blinkRunnable = new Blinker(new Runnable()
	
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Binds the audio and cache services and registers the four local receivers; onStop undoes
	 * each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The bind intent carries the START action and player type 2. BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent i = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is also started, not only bound, so it keeps running after onStop
		// unbinds it. BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			
		    Intent i = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		    startService(i);
			bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast21767_cache.dat");
		}
		
		// Each receiver is created and registered only when its field is null, so repeated onStart
		// calls do not register it twice.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}
	
	/**
	 * Releases everything onStart acquired, after saving the playlist and cancelling background
	 * work.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast21767_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelled before unbinding so the task stops working with services that are being
		// released.
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheService((LoadTask) null);
		
		// The save is requested while audioCacheService still holds the bound service; the field
		// is cleared only after unbinding.
		AudioCacheService.requestSave(this, audioCacheService);
    	if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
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
		
		// The cached views are dropped and looked up again on next use.
		if (trackTitleView != null)
			trackTitleView = null;
		if (seekBar != null)
			seekBar = null;
		
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// Stops any track-info fetch so its callback does not try to show a dialog on a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Wraps the play intent for a later start by the cache service. Callers give a fresh
	 * RequestCodes.next() value, because PendingIntents that differ only in extras would otherwise
	 * be treated as the same one.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
	}
	
	/**
	 * The play intent carries the track index, player type 2, playlist id, manager prefix, an
	 * optional title, and a PendingIntent that starts a manager load of
	 * Podcast21767_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
	{
		Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast21767_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
		Intent loadIntent = Podcast21767_PlaylistManager.createLoadIntent(context, "Podcast21767_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}
	
	/**
	 * Builds share text in the form title (album, artist, date) URI, leaving out empty parts. For
	 * example, a title "Intro" with artist "Band" and no album or year gives "Intro (Band) "
	 * followed by the URI. An item with no title gives only its URI; a null item gives an empty
	 * name. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String name = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0; 
				boolean hasArtist = artist != null && artist.length() > 0; 
				boolean hasYear = year != null && year.length() > 0;
				name = item.title;
				if (hasAlbum || hasArtist || hasYear)
				{
					name += " (";
					if (hasAlbum)
						name += album;
					if (hasArtist)
						name += hasAlbum ? ", " + artist : artist;
					// The year string is parsed and shown as an abbreviated date; the comma goes
					// in only when album or artist came before it.
					if (hasYear)
						name += hasAlbum || hasArtist ? ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					name += ")";
				}
				if (name.length() > 0)
					name += " ";
				name += item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0)
				name = item.uri;
		}
		return getString(R.string.listening_to, name);
	}
	
	/**
	 * Hands the current playlist to the manager through its static holder, then asks it to write
	 * Podcast21767_playlist.json.
	 */
	private void savePlaylist()
	{
		Intent mgrIntent = new Intent("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.action.SAVE", null, this, Podcast21767_PlaylistManager.class);
		mgrIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast21767_playlist.json");
		Podcast21767_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mgrIntent);
	}
	
	/**
	 * Asks the manager to load the saved list if it is no older than maxAgeMillis; the reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent mgrIntent = new Intent("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.action.LOAD", null, this, Podcast21767_PlaylistManager.class);
		mgrIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast21767_playlist.json");
		mgrIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(mgrIntent);
	}

	/**
	 * Negative indexes are ignored. The episode screen gets the playlist through the manager's
	 * static holder and opens after any interstitial ad.
	 */
	@Override
	public void onEpisodeClick(int index)
	{
		if (index < 0)
			return;
		Intent intent = new Intent(this, Podcast21767_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast21767_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}
	
	/**
	 * Builds a row's context menu. The group id chooses the action in onContextItemSelected and
	 * the item id carries the row index. The entries depend on whether the item is a remote file
	 * not yet cached, on the cache state and on whether the player is on this row.
	 */
	@Override
	public void onCreateEpisodeMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null)
			{
				// Remote, non-local, uncached items get the download and stream entries; local or
				// cached items use the branch further down.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
				{
					if (allowDownloads)
					{
						String uri = item.uri;
						boolean isDownloadable = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheState state = audioCacheService.getStatus(uri);
							// Download is offered only when the entry is not queued, downloading,
							// downloaded or playing; "download and play" is also hidden while
							// streaming.
							isDownloadable = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						}
						if (isDownloadable)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					boolean canStream = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
						// Stream is offered unless the entry is already streaming, downloading,
						// downloaded or playing.
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}
					if (canStream)
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
					if (playing && audioService.isPlaying())
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					// Stop and rewind need the player to be on this row and playing or paused.
					// Otherwise rewind is offered when the cache holds saved progress above 0.
					if (playing && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					// For local or cached items the entries follow the playlist's own playback
					// state, not the player's flags.
					boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
					AudioService.PlaybackState state = playlist.state;
					if (!playing || state != AudioService.PlaybackState.Playing)
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					if (playing)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					// Delete is offered only when the item has a cached copy.
					if (item != null && audioCacheService.isCached(item.uri))
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
				}
			}
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles the player controls. Play always hands this playlist to the player. Previous and
	 * next go to the player when it is on this list and otherwise only move the local cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the track index is 0.
					i.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					startService(i);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast21767");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				if (isServicePlayingPlaylist())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				String message;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The mode starts at the playlist's, so a tap chooses the next one.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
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
	
	/**
	 * Applies the mode to both the player and the playlist and saves its name under REPEAT_MODE in
	 * the shared preferences file. A toast is shown only when message is non-empty, so menu-driven
	 * calls stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index set in onCreateEpisodeMenu; -1 means no row and goes to
		// the superclass.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		int group = item.getGroupId();
		switch (group)
		{
		// Downloads through the bound cache service if there is one, otherwise by starting the
		// service with a DOWNLOAD intent; live streams and non-remote items are skipped.
		case 12: // download
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(index);
				if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
				{
					if (audioCacheService != null)
						audioCacheService.download(ai.uri, false);
					else
					{
						Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", ai.uri);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Like download, but the cache service also gets the play PendingIntent and the autoplay
		// flag, so playback can start when the file is ready.
		case 11: // download and play
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(index);
				if (ai != null && ai.isRemote() && !ai.type.isLiveStream())
				{
					int requestCode = RequestCodes.next();
					PendingIntent intent = buildPlayPendingIntent(this, playlist, index, ai.title, requestCode);
					if (intent != null)
					{
						if (audioCacheService != null)
							audioCacheService.downloadFile(ai.uri, false, true, intent);
						else
						{
							Intent download = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", ai.uri);
							download.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							download.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", intent);
							startService(download);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast21767");
					}
					else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 13: // cancel download
			if (playlist != null && audioCacheService != null)
			{
				AudioItem ai = playlist.getItem(index);
				if (ai != null)
					audioCacheService.cancelDownload(ai.uri);
			}
			break;
		// Stream and play share one path: playTrack chooses the track and passes any saved
		// progress as the seek position.
		case 14: // stream
		case 15: // play
			playTrack(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast21767");
			break;
		// Pause and stop act only when the player is on this list and this row is current.
		case 16: // pause
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
			{
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Rewinding the current row seeks the player to 0 and clears the saved progress. For any
		// other row only the saved progress is cleared, which needs the cache service.
		case 18: // rewind
			if (audioService != null && playlist != null)
			{
				boolean refresh = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(index), 0);
					refresh = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(index), 0);
					refresh = true;
				}
				if (refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes through the bound service if there is one, otherwise by starting it with a
		// DELETE intent.
		case 19: // delete
			if (playlist != null)
			{
				AudioItem ri = playlist.getItem(index);
				if (ri != null)
				{
					if (audioCacheService == null)
					{
						Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", ri.uri);
						startService(intent);
					}
					else audioCacheService.deleteCachedFile(ri.uri);
				}
			}
			break;
		// showDialog leads to onPrepareDialog, which starts the fetch for pendingAudioItem.
		case 6: // track info
			if (playlist != null)
			{
				AudioItem ai = playlist.getItem(index);
				if (ai != null)
				{
					pendingAudioItem = ai;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 4: // share
			if (shareAllowed)
			{
				Intent sendIntent = null;
				if (playlist != null)
				{
					AudioItem ai = playlist.getItem(index);
					if (ai != null)
					{
						String message = describeTrack(ai);
						if (message.length() == 0)
							message = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor)); 
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;
		// Each sound kind first needs write-settings permission and then goes through the
		// storage-permission step, carrying kinds 1, 2 or 3 along.
		case 1: // ringtone
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(1, index);
				else requestWriteSettingsPermission(1, index);
			}
			break;
		case 2: // notification sound
			if (notificationAllowed)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(2, index);
				else requestWriteSettingsPermission(2, index);
			}
			break;
		case 3: // alarm sound
			if (alarmAllowed)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(3, index);
				else requestWriteSettingsPermission(3, index);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * True when both exist and the player's list is this same playlist; the receivers and the prev
	 * and next buttons depend on it.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Moves the playlist cursor first, then sends a PLAY intent with the index and any saved
	 * progress as SEEK_TO. The item is taken from the adapter, so nothing is sent before the
	 * adapter exists or while the player is not bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				int seekTo = audioCacheService.getProgress(item.uri);
				if (seekTo >= 0)
					i.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo);
			}
			startService(i);
			trackTitleView = null;
			// If the connection was lost, playing also binds again, reusing the play intent.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast21767_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	boolean showingTrackInfo;
	
	/**
	 * Creates the two legacy managed dialogs: track info, and an indeterminate progress dialog
	 * whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * True for any non-null URL other than the last one that failed.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * For a stream with info, the title gets the current song title after a blank line; for
	 * example, "Station" and "Song" give "Station", a blank line, then "Song". The status text
	 * reads online when info.status is non-zero, followed by listeners, peak, maximum and bitrate
	 * lines. Artist, album and year are cleared here for the caller to fill.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		if (info != null && info != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + newline + newline + info.getSongTitle()
				: item.title;

			String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String max = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = status + newline
				+ listeners + newline
				+ peak + newline
				+ max + newline
				+ bitrate;
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the pending fetch at once, then posts the dialog work to the main-thread handler,
	 * because the info callback may arrive off the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
	}
	
	/**
	 * Runs each time a dialog is shown. For track info it fills each section and hides the ones
	 * with empty text; for the progress dialog it starts the fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo)
				if (trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						String text = trackInfoTitle;
						if (text == null || text.length() == 0)
							text = getString(R.string.track_has_no_title);
						title.setText(text);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null)
							artist.setVisibility(View.GONE);
					}
						
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null)
							album.setVisibility(View.GONE);
					}
	
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null)
							year.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							// The scroll is posted so it happens after the text has been laid out;
							// otherwise the saved offset could be beyond the content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (description != null)
							description.setVisibility(View.GONE);
					}
				}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem pendingItem = pendingAudioItem;
			if (pendingItem != null)
				if (pendingItem.type.isLiveStream())
				{
					// Live streams are fetched remotely unless the URL last failed; in that case
					// empty info is shown right away.
					if (isNewHtml(pendingItem.uri))
					{
						pendingAudioItem = pendingItem;
						RemoteTrackInfoTask.DownloadListener callback = new RemoteTrackInfoTask.DownloadListener() {
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(pendingItem, info);
							}

							@Override
							public void onError(String url, int response)
							{
								// Remember the url only for error codes -3 and -1.
								if (response == -3 || response == -1)
									lastBadHtml = url;
							}};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						pendingTask = task;
						task.execute(pendingItem.uri);
					}
					else
					{
						StreamInfo info = StreamInfo.empty();
						showTrackInfo(pendingItem, info);
					}
				}
				else
				{
					pendingAudioItem = pendingItem;
					// For non-stream items the dialog shows the item's own title and description,
					// plus the artist, album and year read from the file's metadata.
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							fillTrackInfo(pendingItem, StreamInfo.empty());
							if (info != null)
							{
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}};
					if (pendingItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;
						try
						{
							String uri = pendingItem.uri;
							// Asset paths are prefixed with the playlist folder; for example
							// folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String prefix = playlist != null ? playlist.folder : null;
							if (prefix != null && !"".equals(prefix))
								uri = prefix + "/" + uri;
							task.execute(getAssets().openFd(uri));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingAudioItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										String title = pendingItem.title;
										String album = pendingItem.album;
										String artist = pendingItem.artist;
										String year = pendingItem.year;
										String description = pendingItem.description;
										
										trackInfoTitle = title;
										trackInfoAlbum = description != null && description.length() > 0 ? album : "";
										trackInfoArtist = description != null && description.length() > 0 ? artist : "";
										trackInfoYear = description != null && description.length() > 0 ? year : "";
										trackInfoDescription = description != null && description.length() > 0 ? description : "";
										
										showingTrackInfo = true;
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
											showDialog(DIALOG_TRACK_INFO);
									}
								});	
						}
					}
					else
					{
						// Files that are neither live streams nor assets have their metadata read
						// from the URI.
						StreamMetadataTask task = new StreamMetadataTask(callback);
						pendingTask = task;
						task.execute(pendingItem.uri);
					}
				}
			else
			{
				// Without a pending item the progress dialog is removed and a toast is shown.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showingTrackInfo = false;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Podcast21767.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								showDialog(DIALOG_TRACK_INFO);
						}
					});
			}
			break;
		}
	}
	
	/**
	 * Keeps the text so onSaveInstanceState can save it, and looks up the title view lazily
	 * because onStop clears the field.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * These flags start as false and decide whether the share action, the share row entry and the
	 * three sound-setting actions are available.
	 */
	private boolean showShareAction = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;

	/**
	 * Ignores player broadcasts unless the player is on this list. State changes redraw the rows,
	 * position changes move the seek bar and elapsed time, and errors show their message as status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean subscriptionIsActive = isServicePlayingPlaylist();
			if (!subscriptionIsActive)
				return;
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int playerId = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(FormatUtils.formatDurationMillis(seekPosition));
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (message != null)
					setStatusText(message);
			}
			return;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action))
				;
			return;
		}
	}

	/**
	 * Handles the manager's replies: loaded or expanded lists become the shown playlist, a failed
	 * load falls back to expanding, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, so it compares the player's list with
				// the list shown until now; a player with no list counts as matching.
				boolean subscriptionIsActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast21767_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Passes the new list to the player with its current track mapped, then shows
					// it and saves it again through the manager.
					setPlaylistFromManager(playlist);
					updateAdapter();
					savePlaylist();
					
					if (subscriptionIsActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so a full expansion starts.
				expandPlaylist();
			}
			else if ("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean subscriptionIsActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Podcast21767_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(playlist);
					updateAdapter();
					// No save here, because expandPlaylist already asked the manager to save after
					// expanding.
					if (subscriptionIsActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app578365.Podcast21767.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
			return;
		}
	}

	/**
	 * Passes a new manager list to the player and keeps it on the same track. If the player's list
	 * is not equal to the new one, the player keeps its list unless both are the same playlist;
	 * its current index is then checked and, if needed, looked up by item and then by URI.
	 */
	private void setPlaylistFromManager(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;
		Playlist curPlaylist = audioService.getPlaylist();
		if (curPlaylist != null)
		{
			Playlist.ensureInitialized();
			if (!curPlaylist.isEqualTo(playlist))
			{
				if (!curPlaylist.isSamePlaylist(newPlaylist))
					return;
				int currentIndex = curPlaylist.getCurrentIndex();
				// The index is searched again when the player has none or when the item at that
				// index in the new list differs. For example, if the player is on index 3 and a
				// new episode was added at the top, index 3 holds a different item, indexOf finds
				// 4 and the cursor moves to 4.
				if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
				{
					// We have to find the current track in the manager playlist.
					AudioItem currentItem = audioService.getCurrentItem();
					currentIndex = -1;
					if (currentItem != null)
					{
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
					}
				}
				if (newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}
			// The new list takes over the player's playback state so its rows show the same state.
			newPlaylist.state = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}
	
	/**
	 * Reacts to cache events: status changes redraw the rows, deletions of this list's files show
	 * a toast, reloads of either cache file restart the reconciliation, and errors show their
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
				return;
			}
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				// The toast appears only when the deleted URI belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0)
					if (playlist != null)
						if (playlist.indexOfUri(fromUri) != -1)
							Toast.makeText(Podcast21767.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				return;
			}
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// Only the two cache files this screen uses trigger a refresh.
				if (filename != null)
					if (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast21767_cache.dat"))
					{
						if (cacheRefreshTask != null)
							cacheRefreshTask.cancel(true);
						cacheRefreshTask = new CacheRefreshTask();
						if (cacheRefreshTask != null)
							cacheRefreshTask.execute();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				return;
			}
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
			{
				return;
			}
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast21767.this, message, Toast.LENGTH_LONG).show();
				return;
			}
			return;
		}
	}

}
