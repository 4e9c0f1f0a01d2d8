/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either asks the playlist manager
 * service to load a saved list, or builds one at once from resource arrays. Load and expand
 * results come back as local broadcasts to PlaylistManagerReceiver, which installs the playlist,
 * hands it to the audio service and refreshes the adapter. onStart binds both services and
 * registers four receivers, and onStop saves, cancels the cache sync task, unbinds and unregisters
 * them. Per-episode context menu entries are dispatched on their group id to playback, download,
 * ringtone, metadata and share actions, while track metadata is fetched by async tasks behind a
 * progress dialog.
 */
package com.mivorio.dev430593.app578365;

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

public class Podcast21737 extends MivorioActivity 
	implements View.OnClickListener, 
		PlaylistAdapter.EpisodeClickListener, 
		PlaylistAdapter.OnEpisodeMenuListener {
	
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Preparing the progress dialog
     * (3) starts the metadata fetch, and a successful fetch removes it and opens the track info
     * dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
    
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();
    
	/**
	 * pendingPermissionRequest holds the action code 1, 2 or 3 (ringtone, notification, alarm) and
	 * pendingPermissionItem the track index while the write-settings or storage-permission step is
	 * in progress. -1 in either means nothing is pending, and both go back to -1 once the flow
	 * ends, is declined or is cancelled.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	
	/**
	 * While false, onCreateEpisodeMenu leaves out the Download and Download-and-play entries for
	 * remote episodes.
	 */
	private static boolean offlineDownloadsEnabled;
	
	private LocalBroadcastManager localBroadcastManager;
	
    private PlaylistManagerReceiver playlistReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * True when the track type resources mark the list as expandable by the playlist manager. It
     * keeps the refresh action in the menu, makes onStop save the list and makes onRestart reload
     * or re-expand it. It is stored in the saved state.
     */
    private boolean playlistExpandable;
    
    /**
     * autoPlayPending asks for track 0 to be played once both the playlist and the service are
     * ready; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start; -1 means none.
     * Whichever of updateList and onServiceConnected first finds both a playlist and a bound
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private Playlist playlist;
    
    // Audio service binding.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when bindService is called, while audioServiceConnected is set only when the binding
	 * callback arrives. onStop unbinds when either flag is set, so a bind still in flight is also
	 * released.
	 */
	private boolean audioServiceStartRequested = false;
	private boolean audioServiceConnected = false;
    
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * audioCacheBound and audioCacheBindRequested mirror the audio service pair for the cache
	 * service binding.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private LoadTask pendingCacheTask;
	/**
	 * The cache sync task currently running, if any; startCacheSync cancels it before starting a
	 * new one, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
    
    /**
     * True while the track info dialog is open. The OK and cancel handlers clear it, and
     * onSaveInstanceState stores it so a recreated activity can bring the dialog back.
     */
    boolean showingTrackInfo;
    /**
     * The track info strings live in fields rather than only in the dialog view, so
     * onSaveInstanceState can store them and onPrepareDialog can refill a recreated dialog. An
     * empty or null value hides that row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description in the track info dialog; read from the live view
     * on save and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    
    /**
     * The item whose metadata is being fetched. Non-null also marks a fetch in progress: it is
     * saved under "GettingTrackInfo", and onCreate then loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    
    /**
     * The running metadata task of whichever kind; cancelled by the progress dialog's cancel
     * handler and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    
	/**
	 * Uri of the last live stream whose remote info lookup reported an error. A later request for
	 * the same uri skips the lookup and opens the dialog with empty stream info. It is written
	 * from a task callback and persisted in the saved state.
	 */
	volatile String lastBadHtml;
    
    /**
     * Last text passed to setTrackTitle, such as a player error message. It is saved and
     * re-applied in onCreate.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast = null;
    
    int accentColor = -1;
    
    /**
     * Stays at its previous value when the swatch reports -1.
     */
    private int toolbarColor;
    
	private PlayerType streamType = PlayerType.STREAM;
	
	private int unsetTrackIndex = -536870913;
	private int unsetSeekPosition = -536870913;
    
    /**
     * startRefreshWhenActionReady records a refresh animation requested before the refresh menu
     * item existed, and onCreateOptionsMenu starts it as soon as the item is found.
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startRefreshWhenActionReady;
	private boolean needRefreshAction;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept; null otherwise, which
     * makes the animation helpers fall back to the pending flag.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingConfig;
    
    /**
     * Each flag gates the matching context menu action and the share toolbar item. All start
     * false, and while false the matching action does nothing.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as failure
     * toasts and the track info dialog, run on the UI thread even when a task callback posts them.
     */
    private final Handler handler = new Handler();
    
    /**
     * Flipped after every blink step, so successive runs of the Blinker alternate the current time
     * view between visible and invisible.
     */
    private boolean blinkVisible = false;
    private Blinker blinkRunnable = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
    
    /**
     * Polls the service position and shows it on the seek bar and as text. A position of -1 means
     * none is known: the text shows "0:00", and the bar's setProgress clamps the value into its
     * range. The runnable posts itself again one second later only while the service is playing,
     * so the polling ends on its own when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(FormatUtils.formatDurationMillis(pos));
				} else {
					seekBar.setProgress(pos);
					if (currentTimeView == null)
						currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText("0:00");
				}
				
				// Continue updating position while the track is playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			
		}
	};
	
	/**
	 * Display rotation captured in onCreate; -1 when no display was returned.
	 */
	private int rotation = -1;
	
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21737_activity_title);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch colour was found, and in that case the previous toolbar colour is
		// kept.
		if (color != -1) {
			this.toolbarColor = color;
		}
	}
	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
		setToolbarTitle(R.string.Podcast21737_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean gettingInfo = false;
        // A non-null "GettingTrackInfo" item means a metadata fetch was running when the activity
        // was destroyed. It sets gettingInfo, which forces a fresh playlist load further down.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null)
        		gettingInfo = true;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
        	// Re-applies a saved status text, such as an error, to the track title view.
        	if (statusText != null)
        		setTrackTitle(statusText);
	        startRefreshWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after a rotation does
        // not play the track again.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // The playlist manager holds no playlist yet: load it, or build it from the track resources.
        if (!Podcast21737_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the resource track types allow expansion, the playlist comes from the manager
			// service, and the reply arrives later as a broadcast to PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, 
        			R.array.Podcast21737_track_types,
        			R.array.Podcast21737_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// Bypass the cached playlist when track info was being shown.
        		loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
        	} else {
    			// A non-expandable list is built synchronously from four parallel resource arrays
    			// (files, titles, descriptions, types) and shown at once, so no manager broadcast
    			// is awaited.
    			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    			builder.name = "Podcast21737/podcast_playlist_9";
    			Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, 
						R.array.Podcast21737_track_files, 
						R.array.Podcast21737_track_titles, 
						R.array.Podcast21737_track_descriptions,
						R.array.Podcast21737_track_types);
    			resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
    			resourceBuilder.shuffleMode = getShuffleMode();
    			resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
    			resourceBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21737_Episode";
				playlist = resourceBuilder.build();
				updateList();
        	}
        } else {
        	// The manager is already busy, for example when the activity is recreated during a
        	// load. The expandable flags are recomputed only on a fresh start, and the refresh
        	// animation resumes. The result then arrives through the receivers that onStart
        	// registers.
        	if (savedInstanceState == null) {
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
            			R.array.Podcast21737_track_types,
            			R.array.Podcast21737_track_files);
        	}
        	if (Podcast21737_PlaylistManager.isLoadingOrExpanding(this)) {
        		startRefreshAnimation();
        	}
        }
        
        // Makes the volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) {
			rotation = display.getRotation();
		}
	}
    
    
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// onCreateEpisodeMenu adds each entry as menu.add(action, position, ...), so the item id
		// is the track index and the group id is the action code.
		int trackId = menuItem.getItemId();
		if (trackId == -1)
			return super.onContextItemSelected(menuItem);
		
		int groupId = menuItem.getGroupId();
		Intent intent = null;
		switch (groupId) {
		default:
			return super.onContextItemSelected(menuItem);
			
		// The ringtone, notification and alarm cases pass their group code on as the request code.
		// Without WRITE_SETTINGS the system settings screen is opened first, and onActivityResult
		// later resumes with the saved code and index.
		case 1: // Set Ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetRingtone(1, trackId);
				} else {
					requestWriteSettings(1, trackId);
				}
			}
			break;
			
		case 2: // Set Notification Sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSetRingtone(2, trackId);
				} else {
					requestWriteSettings(2, trackId);
				}
			}
			break;
			
		case 3: // Set Alarm Sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSetRingtone(3, trackId);
				} else {
					requestWriteSettings(3, trackId);
				}
			}
			break;
			
		// Falls back to a "listening to" text built from the activity title when the track
		// description comes back empty.
		case 4: // Share
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackId);
					if (item != null) {
						String msg = buildTrackDescription(item);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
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
			
		// Only remote, non-live items can be downloaded. The play PendingIntent goes to the cache
		// service together with the download request; if that service is not bound yet, the same
		// request is sent as a DOWNLOAD intent with AUTOPLAY set.
		case 11: // Download and play
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackId);
				
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent distinct. Otherwise
					// PendingIntent.getService would return an earlier one with an equal intent,
					// because extras such as the track index are not part of intent equality.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackId, item.title, requestCode);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast21737");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				
			}
			break;
			
		case 12: // Download
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackId);
				
				if (item != null && item.isRemote() && !item.type.isLiveStream()) {
					if (audioCacheService != null) {
						// The boolean false here matches the AUTOPLAY false sent in the intent
						// path.
						audioCacheService.download(item.uri, false);
					} else {
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
			
		case 13: // Cancel Download
			// Cancelling needs a bound cache service; without one this entry does nothing.
			if (playlist != null) {
				if (audioCacheService != null) {
					AudioItem item = playlist.getItem(trackId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
			}
			break;			
			
		case 14: // Stream
		// Stream and Play run the same path; the two menu entries differ only in when they are
		// offered.
		case 15: // Play
			playTrack(trackId);
			getEventName();
			getActivityTitleForAnalytics();
		    Analytics.trackEvent("Podcast", "Play", "Podcast21737");
			break;
			
		case 16: // Pause
			// Pause and Stop only act when this list is the service's playlist and the chosen row
			// is its current track. The service is set to player type 2 and marked active before
			// the action intent is sent.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (playlist.isCurrent(trackId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		case 17: //Stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (playlist.isCurrent(trackId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		case 18: // Rewind
			// For the current track the player seeks to 0 and the stored resume position is
			// cleared. For any other track only the stored position is cleared, and that is the
			// value playTrack later sends as SEEK_TO. The list is redrawn in both cases.
			if (audioService != null && playlist != null) {
				boolean needAdapterUpdate = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(trackId), 0);
					needAdapterUpdate = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackId), 0);
					needAdapterUpdate = true;
				}
				if (needAdapterUpdate) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case 19: // Delete
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackId);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(item.uri);
					} else {
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;

		// Only stores the item and opens the progress dialog; the fetch itself starts when that
		// dialog is prepared.
		case 6: // Show Metadata
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackId);
				if (item != null) {
					trackInfoItem = item;
					showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
				}
			}
			break;
		}
		// True is returned for every known group, even when a flag or a missing playlist made the
		// action do nothing.
		return true;
	}


	private boolean canWriteSettings() {
		// WRITE_SETTINGS became a special permission that the user grants in system settings from
		// API 23 (M). Before that it is granted at install, so the check passes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}
	
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		switch (request) {
		// 50 is the request code that requestWriteSettings uses for the system settings screen. If
		// the permission is now granted, the flow goes on to the storage permission step with the
		// saved code and index; otherwise the pending pair is cleared.
		case 50: // Settings change request finished.
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					requestSetRingtone(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
			break;
		}
		super.onActivityResult(request, result, data);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
		
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			
			// Each of the five rows (heading, divider line and text) is shown only when its string
			// is non-empty and is set to GONE otherwise, so missing fields leave no blank space.
			// The title falls back to a "no title" string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);						
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);						
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);						
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out; before layout the content is not yet tall enough for the
							// saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
			// Live streams are queried with RemoteTrackInfoTask unless their uri matches the last
			// one that failed. In that case the dialog opens straight away with no stream data.
			// Other items use AssetMetadataTask for assets or StreamMetadataTask for everything else.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						trackInfoItem = item;
						RemoteTrackInfoTask.DownloadListener listener = new RemoteTrackInfoTask.DownloadListener() {
			
							// Acts only while a task is still recorded, so a cancel that arrives
							// after completion or another cancel does nothing.
							public void onTaskCancelled(Object result) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
								}
							}
			
							public void onStreamInfo(StreamInfo result) {
								if (result != null) {
									StreamInfo info = (StreamInfo) result;
									showTrackInfo(item, info);
								} else {
									removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
									Toast.makeText(Podcast21737.this, R.string.unable_to_get_song_title, Toast.LENGTH_LONG).show();
									trackInfoItem = null;
									trackInfoTask = null;
								}
							}
			
							// The failing uri is recorded, so the next request for this stream
							// skips the lookup and opens the dialog with empty stream info.
							public void onError(String url, int code) {
								removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
								lastBadHtml = item.uri;
								Toast.makeText(Podcast21737.this, R.string.unable_to_get_song_title, Toast.LENGTH_LONG).show();
								trackInfoItem = null;
								trackInfoTask = null;
							}
						};
						
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
						return;
					}
					// Same stream has already been identified as a bad HTML.
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				
				trackInfoItem = item;
				
				// Shared by the asset and stream tasks. On success the progress dialog is removed
				// before the info dialog opens, and the fields are filled from the item plus the
				// result. The stream status text is left empty, so that row is hidden. Failure
				// toasts are posted through the handler.
				TrackInfoListener listener = new TrackInfoListener() {
			
	    			public void onTaskCancelled(Object result) {
	    		    	if (trackInfoTask != null) {
		    		    	trackInfoTask.cancel(true);
		    		    	trackInfoTask = null;
		    		    	trackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
	    		    	}
					}
			
	    			public void onTrackInfo(TrackInfo result) {
	    				if (result != null) {
	    					trackInfoTask = null;
	    					trackInfoItem = null;
	    					removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
	    					trackInfoTitle = item.title;
	    					trackInfoShoutcast = "";
	    					trackInfoArtist = result.artist;
	    					trackInfoAlbum = result.album;
	    					trackInfoYear = result.year;
	    					trackInfoDescription = item.description;
	    					trackInfoScrollY = 0;
	    					showingTrackInfo = true;
	    					showDialog(DIALOG_TRACK_INFO);
	    				} else {
	    					removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
			    			if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
			    						Toast.makeText(Podcast21737.this, R.string.unable_to_get_song_title, Toast.LENGTH_LONG).show();
									}
			    				});
	    					}
							trackInfoItem = null;
							trackInfoTask = null;
	    				}
	    			}
			
    				public void onTaskFailed(Exception exception) {
						removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
		    						Toast.makeText(Podcast21737.this, R.string.unable_to_get_song_title, Toast.LENGTH_LONG).show();
								}
		    				});
						}
						trackInfoItem = null;
						trackInfoTask = null;
    				}
    			};
				
				// Assets are opened relative to the playlist folder when it is non-empty: folder
				// "audio" with uri "ep1.mp3" opens "audio/ep1.mp3", and an empty or null folder
				// opens "ep1.mp3".
				if (item.isAsset()) {
	    			AssetMetadataTask assetTask = new AssetMetadataTask(listener);
	    			trackInfoTask = assetTask;
		    		try {
		    			String asset = item.uri;
		    			String folder = playlist != null ? playlist.folder : null;
		    			String path = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
		    						Toast.makeText(Podcast21737.this, getString(R.string.unable_to_get_metadata, item.title), Toast.LENGTH_LONG).show();
								}
		    				});
						}
						return;
					}
				}
				
				// Items that are neither live streams nor assets are read by uri through
				// StreamMetadataTask.
				StreamMetadataTask urlTask = new StreamMetadataTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			// With no item to query, for example when none was restored, only a failure toast is
			// shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
	    				Toast.makeText(Podcast21737.this, R.string.unable_to_get_song_title, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		
	}

	private boolean differsFromLastBadHtml(String url) {
		// A null uri counts as not differing, so a live stream without a uri goes straight to the
		// dialog with empty stream info.
		return url != null ? !url.equals(lastBadHtml) : false;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
	        // A new view is inflated for each created dialog and kept in trackInfoView, which
	        // onPrepareDialog fills and onSaveInstanceState reads the scroll offset from.
	        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, so a closed dialog is not brought
							// back by the saved state.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
			
		case DIALOG_GET_TRACK_INFO_PROGRESS:
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			String msg = getString(R.string.getting_track_info);
			pdialog.setMessage(msg);
			pdialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running task and removes the dialog, so
			// the next request builds a fresh one.
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is shown as a toolbar action only when shareMenuVisible is set, and
        // removed otherwise.
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for an expandable list; keeping a reference lets a refresh
        // requested before the menu existed start its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenActionReady) {
            	startRefreshAnimation();
            }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Opens the episode screen for the current track only when the service plays this list and
        // a current index exists; the same test sets this item's visibility in
        // onPrepareOptionsMenu. The playlist is handed to the manager before the screen starts.
        case R.id.goto_current_track:
	        if (playlist != null && audioService != null) {
	        	boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int trackIndex = playlist.getCurrentIndex();
	        	if (isPlaying && trackIndex != -1) {
		        	Intent intent = new Intent(this, Podcast21737_Episode.class);
		        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	intent.putExtra("TRACK_INDEX", trackIndex);
		        	Podcast21737_PlaylistManager.setCurrentPlaylist(playlist);
		        	startActivity(intent);
		        	handled = true;
		        	break;
	        	}
	        }
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        handled = true;
        	break;
        	
        case R.id.stop:
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(intent);
        	}
        	handled = true;
        	break;
        case R.id.share:
        	String msg = "";
    		// While the service is active the message is built from its now-playing text plus the
    		// current item's uri. With a title "T" and uri "U" it is the "listening to" string for
    		// "T", then a space and "U"; the "no track" placeholder title is left out.
    		if (audioService != null && audioService.isActive()) {
    			String title = audioService.getNowPlayingText();
    			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
    				msg = getString(R.string.listening_to, title);
    			}
    			AudioItem item2 = audioService.getCurrentItem();
    			if (item2 != null) {
    				if (msg.length() > 0) {
    					msg += " ";
    				}
    				msg += item2.uri;
    			}
    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    			msg = buildTrackDescription(playlist.getCurrentItem());
    		}
    		if (msg.length() == 0) {
				msg = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
    		}
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(shareIntent);
        	handled = true;
        	break;
        	
        // The repeat entries count as handled only when a playlist exists; otherwise they go on to
        // the superclass.
        case R.id.repeat_mode_off:
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
    		}
        	break;
        case R.id.repeat_mode_single:
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
    		}
        	break;
        case R.id.repeat_mode_all:
    		if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
    		}
        	break;
        // The shuffle entries leave handled false, so they are also passed to the superclass.
        case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        	
        case R.id.preferences:
        	Intent intent2 = new Intent(this, PodcastPreferences.class);
            startActivity(intent2);
            handled = true;
        	break;
        	
        case R.id.refresh:
            // The scroll position is saved before expanding, so updateList restores the same row
            // when the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast21737");
        	handled = true;
        	break;
        }
		return handled || super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// Keys here must match the ones onCreate reads back; the metadata item is stored only
		// while a fetch is running.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog shows;
		// otherwise the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Saved state is restored in onCreate instead.
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row, the playback state and the current index are written to the
		// activity's preferences on every pause.
		saveListPosition();
		retainingConfig = false;
	}
	
	
	@Override
	public void onDestroy() {
		// Cancels a running metadata task, so its callbacks do not go on to show dialogs for this
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
	@Override
    public void onStart() {
        super.onStart();
        
        // The default play mode is read again on every start, so a change made in the preferences
        // screen applies on return.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        
        // Both flags are checked, so a bind already started by playTrack is not started twice.
        if (!audioServiceConnected && !audioServiceStartRequested) {
            audioServiceStartRequested = true;
            
            Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBindRequested) {
        	audioCacheBindRequested = true;
	        Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        // Starting the cache service before binding keeps it running after onStop unbinds.
	        // BIND_IMPORTANT raises its priority while it is bound.
	        startService(intent);
	        bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
        	audioCacheService.preloadFile("Podcast21737_cache.dat");
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every start registers exactly one of each.
        if (audioCacheReceiver == null) {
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
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	        	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        	localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }
	
	
	@Override
	public void onStop() {
		super.onStop();
		// An expandable list the manager does not report as saved is written out before the
		// activity stops.
		if (playlistExpandable && !Podcast21737_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}
		// The sync task is cancelled before audioCacheService is set to null further down, because
		// the task keeps using that service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceConnected || audioServiceStartRequested) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceStartRequested = false;
		}
		// The adapter drops its cache service before the service reference is cleared below.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((LoadTask) null);
		}
		// The save request runs while audioCacheService still holds the bound service; the
		// reference is nulled only after unbinding.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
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
		// The view references are cleared here; setTrackTitle and the progress runnable look them
		// up again with findViewById.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Uses the same test as the goto entry in onOptionsItemSelected, so the item shows only
    	// when it can act.
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null) {
    		boolean visible = false;
    		if (playlist != null && audioService != null) {
	        	boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int trackIndex = playlist.getCurrentIndex();
	        	if (isPlaying && trackIndex != -1) {
	        		visible = true;
	        	}
    		}
        	item.setVisible(visible);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    
	/**
	 * Requests storage permission if needed and then sets the track as ringtone, notification or alarm sound.
	 */
	private void requestSetRingtone(final int requestCode, final int trackId) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = trackId;
		// Without storage permission a rationale dialog may come first. Its OK button requests the
		// permission with pendingPermissionRequest as the request code, so
		// onRequestPermissionsResult receives 1, 2 or 3 and finds the track in
		// pendingPermissionItem.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast21737.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// getRingtoneTypeName accepts only these three types and throws for anything else.
		switch (requestCode) {
		case 1:
			setRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(trackId, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// The ringtone was handed on directly, so nothing stays pending.
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}
	
	
	private void requestWriteSettings(final int requestCode, final int trackId) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = trackId;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
			            // The "package:" data uri opens the write-settings screen for this app
			            // only; the result returns to onActivityResult with code 50.
			            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			            intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
			            startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			});
	}
    
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 map to the three ringtone types, and the track comes from
		// pendingPermissionItem. The pending pair is cleared for every code, including the ones
		// passed to the superclass.
		switch (requestCode) {
		case 1: // Request to set ringtone:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // Request to set notification ringtone:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // Request to set alarm ringtone:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}


	/**
	 * Checks the track and asks the ringtone service to set it.
	 * 
	 * @param trackId index of the track in the playlist
	 * @param type the type of ringtone
	 */
	private void setRingtone(final int trackId, final int type) {
		// Checks run in order: storage mounted, playlist present, valid index, then no live stream
		// and, for the ringtone type only, a cellular radio. The service gets the item, the
		// playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackId)) {
					item = playlist.getItem(trackId);
				} 
				if (item != null) {
					if (item.type.isLiveStream()) {
						String s = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, s, Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}
	
	
	private String getRingtoneTypeName(int ringtoneType) {
		// Maps the three RingtoneManager types to display names and throws
		// IllegalArgumentException for any other value.
		int nameRes;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameRes = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			nameRes = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			nameRes = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameRes);
	}


	private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means the device has no voice radio, such as a Wi-Fi-only tablet. A
            // missing TelephonyManager is treated as having a radio, so the ringtone is not
            // refused.
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }
	
	
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21737_PlaylistManager.class);
		
		// An item-less playlist carrying the name, modes and detail activity is handed to the
		// manager first; the resource ids in the extras let the manager fill it with tracks.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast21737/podcast_playlist_9";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast21737_Episode";
        Podcast21737_PlaylistManager.setCurrentPlaylist(builder.build());
        
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21737_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21737_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21737_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21737_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast21737_playlist.json");
		// With SAVE_AFTER_EXPANDING the manager writes the expanded list to the json file, so the
		// PLAYLIST_EXPANDED handler does not save again. The animation stops on PLAYLIST_EXPANDED
		// or on an ERROR_EXPANDING status.
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}


	private void updateList() {
		if (recyclerView == null)
			return;
		
		// The first call creates the adapter, possibly with a null cache service. Later calls swap
		// the playlist in and pass the cache service only when it is bound, so a bound one is not
		// replaced by null.
		if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21737));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheService(audioCacheService);
			}
		}
		
		restoreListPosition();
		
		// Autoplay waits until both the playlist and the service exist. It plays only when the
		// service is stopped, or paused on another list. If the service is playing, autoPlayTrack
		// is still reset to -1, so the request is dropped rather than retried.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	
	
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		} else {
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
		return mode;
	}
	

	private void restoreListPosition() {
    	// Defaults to row 0 when nothing has been saved.
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
			int savedFirstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedFirstVisibleItem);
    	}
	}
	
	
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;
			
			// Once we know the id of the first visible element, we commit to disk
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk when onPause returns.
					editor.commit();
				}
			}
		}
	}
	
	
	static PendingIntent createPlayPendingIntent(Context c, 
			Playlist playlist, 
			int index, 
			String title, 
			int requestCode) {
		Intent intent = createPlayIntent(c, playlist, index, title);
		// The request code is the only thing that keeps PendingIntents for different tracks apart.
		PendingIntent pendingIntent = PendingIntent.getService(c, requestCode, intent, 0);
		return pendingIntent;
	}
	
	
	private static Intent createPlayIntent(Context c, Playlist playlist, int index, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, c, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		// The prefix and playlist id let the service identify this list's manager; the title is
		// added only when non-empty.
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast21737_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
		
		Intent loadIntent = Podcast21737_PlaylistManager.createLoadIntent(c, "Podcast21737_playlist.json");
		// A second PendingIntent wraps the manager's load intent for the playlist json, with its
		// own fresh request code.
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(c, RequestCodes.next(), loadIntent, 0));
		return intent;
	}
	
	
    private void playTrack(int trackNumber) {
    	// The playlist's current index is set even when no adapter or service is available to
    	// start playback.
    	if (playlist != null)
    		playlist.setCurrentIndex(trackNumber);
    	
    	final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	
    	AudioItem item;
    	if (adapter != null) {
    		item = (AudioItem) adapter.getItem(trackNumber);
    	} else {
    		item = null;
    	}
    	
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackNumber);
			// A stored resume position of 0 or more from the cache service is sent as SEEK_TO; a
			// negative value sends none.
			if (audioCacheService != null) {
				int pos = audioCacheService.getProgress(item.uri);
				if (pos >= 0) {
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", pos);
				}
			}
			startService(intent);
			trackTitleView = null;
			// When not yet connected, the same PLAY intent is used for binding, and
			// onServiceConnected then finishes the setup.
			if (!audioServiceConnected) {
				audioServiceStartRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}
	

    @Override
    protected void onRestart() {
        super.onRestart();
        
		// Only expandable lists are refreshed on restart: an EXPANDED status expands again, SAVED
		// reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
        	AdHelper.onActivityRestart();
    		PlaylistStatus status = Podcast21737_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
    		if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
    		}
        }
	}
	
	
	private void loadPlaylist(long maxAgeMillis) {
		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list instead.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.action.LOAD", null, this, Podcast21737_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast21737_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	
	/**
	 * Hands the new playlist to the audio service, keeping the current track where possible.
	 */
	private void syncServicePlaylist(Playlist listeningPlaylist) {
		if (audioService != null && listeningPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list is a different playlist, nothing changes. Otherwise the
				// current track is kept: first at the old index if the new list has the same item
				// there, then by item and finally by uri. For example, if a new episode is
				// inserted at the top, old index 3 no longer matches, and indexOf finds the track
				// at 4.
				if (!previousPlaylist.isEqualTo(playlist)) {
					if (!previousPlaylist.isSamePlaylist(listeningPlaylist)) {
						return;
					}
					// If possible, map current track to a new index in the new playlist.
					int newIndex = previousPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(listeningPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							newIndex = listeningPlaylist.indexOf(current);
							if (newIndex == -1) {
								newIndex = listeningPlaylist.indexOfUri(current.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (listeningPlaylist.isValidIndex(newIndex)) {
						listeningPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The playback state is copied from the service so the rows show the live state.
				listeningPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(listeningPlaylist);
			audioService.playerType = 2;
		}
	}
	
	
	private void startCacheSync() {
		// Only one sync runs at a time; cancel is cooperative, and the task checks isCancelled
		// once per item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}
	
    /**
	 * Handles playlist manager broadcasts.
	 */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// samePlaylist is computed against the previous playlist, before it is replaced,
    			// and is also true when the service has no playlist. Every load resets repeat to
    			// OFF and applies getShuffleMode. Only the LOADED branch saves, because expansion
    			// was requested with saving.
    			boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
    			Playlist loadedPlaylist = Podcast21737_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
    		} else if ("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			expandPlaylist();
    		} else if ("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
    			Playlist expandedPlaylist = Podcast21737_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
    			stopRefreshAnimation();
    		} else if ("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			// Nothing to do.

    		} else if ("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String name = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
    			if (name != null) {
    				// valueOf throws on a name that is not a PlaylistStatus; only ERROR_EXPANDING
    				// has any effect.
    				PlaylistStatus status = PlaylistStatus.valueOf(name);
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
	
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps the service in a weak reference, so audioService can come out null;
			// the null check below guards that.
			WeakBinder wasb = (WeakBinder) binder;
			audioService = (AudioService) wasb.reference.get();
			audioServiceConnected = true;
			
			if (playlist != null && audioService != null) {
				Playlist previousPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this same list, that instance
				// is adopted so the rows show its current track and state. Otherwise this
				// activity's list is handed to the service.
				if (previousPlaylist != null && previousPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(previousPlaylist)) {
						playlist = previousPlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(previousPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				startCacheSync();
			    	
				// An autoplay request that arrived before the service connected is carried out
				// here and then cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Refreshes the menu so the goto-current-track item reflects the new service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
		}
	};
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			WeakBinder wasb = (WeakBinder) binder;
			audioCacheService = (AudioCacheService) wasb.reference.get();
			audioCacheBound = true;
			
            // Loads both cache files on every connect; the LOADED broadcast for either of them
            // later triggers another sync.
            audioCacheService.switchFile("audio_cache.dat");
        	audioCacheService.preloadFile("Podcast21737_cache.dat");

			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// The adapter loses its cache service, so it stops reading cache status after a
			// disconnect.
			pendingCacheTask = null;
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((LoadTask) null);
			}
		}
	};
	
	
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The task and item are cleared at once; the dialog is built in a runnable posted to the
		// handler, so it runs on the UI thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
			        
			        String lineSeparator = System.getProperty("line.separator");
			        
			        // StreamInfo.empty() is compared by identity and marks that no stream data is
			        // available. The stream's status lines are filled in only with real data.
			        if (info != null && info != StreamInfo.empty()) {
				        // A live song title is appended after a blank line: item "Show" and song
				        // "Song A" give "Show", an empty line, then "Song A".
				        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			        } else {
			        	trackInfoTitle = item.title;
			        }
			        if (info != null && info != StreamInfo.empty()) {
			        	// Five status lines: online or offline (status other than 0 counts as
			        	// online), current and unique listeners, peak, max and bitrate, each
			        	// followed by a separator except the last.
			        	trackInfoShoutcast = getString(info.status != 0 
						? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
			        	trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
			        	trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
			        	trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
			        	trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
			        } else {
			        	trackInfoShoutcast = "";
			        }
			        // Artist, album and year are cleared for streams, so those rows are hidden in
			        // the dialog.
			        trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}
	
	
	@Override
	public final void onEpisodeClick(final int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast21737_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast21737_PlaylistManager.setCurrentPlaylist(playlist);
		// The playlist is handed to the manager first; the launch goes through
		// AdHelper.showInterstitial with an IntentLauncher wrapping the intent.
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}
	
	
	@Override
	public final void onCreateEpisodeMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The value named groupId is passed as the order argument; the action code goes in the
			// group argument and the position in the item id, which onContextItemSelected reads
			// back.
			int groupId = Menu.NONE;
			if (audioCacheService != null) {
				// Remote, non-local items not yet cached get download, cancel and stream entries
				// chosen by cache status; pause, stop and rewind use the live service state.
				// Rewind is also offered when a resume position above 0 is stored.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (offlineDownloadsEnabled) {
						String fileName = item.uri;
						boolean canDownload = audioCacheService != null && canDownload(audioCacheService.getStatus(fileName));
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, groupId, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, groupId, R.string.audio_context_menu_download);
						}
					}
					String fileName = item.uri;
					boolean isDownloading = audioCacheService != null && isDownloading(audioCacheService.getStatus(fileName));
					if (isDownloading) {
						menu.add(13, position, groupId, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = audioCacheService != null && canStream(audioCacheService.getStatus(fileName));
					if (canStream) {
						menu.add(14, position, groupId, R.string.audio_context_menu_stream);
					}
					boolean isPlayingThisTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(position);
					if (isPlayingThisTrack && audioService.isPlaying()) {
						menu.add(16, position, groupId, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, groupId, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, groupId, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, groupId, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local or cached items get Play unless they are the track now playing; pause
					// and stop follow the playlist's state, and Delete appears only for cached
					// files. Without a bound cache service, only Share can be added.
					boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(position);
					AudioService.PlaybackState playbackState = playlist.state;
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, groupId, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, groupId, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, groupId, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, groupId, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, groupId, R.string.audio_context_menu_rewind);
					}

					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, groupId, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, groupId, R.string.audio_context_menu_share);
			}
		}		
	}
	
	
	private static boolean canDownload(CacheItem.CacheState status) {
		// A null status, meaning no cache entry, counts as downloadable. For example, QUEUED makes
		// canDownload false while canStream stays true.
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}
	
	
	private static boolean isDownloading(CacheItem.CacheState status) {
		return status != null
			? status == CacheItem.CacheState.DOWNLOADING
			: false;
	}
	
	
	private static boolean canStream(CacheItem.CacheState status) {
		// Streaming is refused while the file is streaming, downloading, downloaded or playing; a
		// null status allows it.
		return status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}

	
	/**
	 * Handles changes in playback.
	 */
    public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, final Intent intent) {
    		final String action = intent.getAction();
    		// Every broadcast is ignored unless the service is bound and playing this list, so
    		// another list's position or errors never show here.
    		if (!isPlayingThisPlaylist()) {
    			return;
    		}
    		if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
    		} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
    			if (seekBar != null) {
    				int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(position);
    				if (currentTimeView == null)
    					currentTimeView = (TextView) findViewById(R.id.time_current);
    				if (currentTimeView != null)
    					currentTimeView.setText(FormatUtils.formatDurationMillis(position));
    			}
    			
    		} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// Nothing to do.
    		} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
    			// Nothing to do.
    		} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
    			String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
    			if (error != null) {
    				// Errors go through setTrackTitle, so they are kept in statusText and survive
    				// recreation.
    				setTrackTitle(error);
    			}
    		}
		}
    }
    
    private void setTrackTitle(String title) {
		statusText = title;
		// Looked up lazily because onStop and playTrack clear the cached view.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
    }
    
    
    /**
	 * Handles Audio Cache loading and displaying.
	 */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
    		} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
    				|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (playlist != null)
    					playlist.indexOfUri(fromUri);
    			}
    		} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				// The deletion toast appears only when the deleted uri belongs to this list.
    				if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
    					Toast.makeText(Podcast21737.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
    				}
    			}
    		} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
    			
    			String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
    			// Only the two cache files this screen loads trigger a new sync and redraw.
    			if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21737_cache.dat"))) {
    				startCacheSync();
    		    	
	    			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
    			}
    		} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
    			String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
    			if (error != null && error.length() > 0) {
    				Toast.makeText(Podcast21737.this, error, Toast.LENGTH_LONG).show();
    			}
    		}
		}
    }
    
    
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			Intent intent;
			if (id == R.id.play) {
		    	if (audioService != null) {
		            audioService.setPlaylist(playlist);
		            audioService.playerType = 2;
	            	intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            	// Plays the playlist's current index, or 0 when there is no playlist.
	            	int i = playlist != null ? playlist.getCurrentIndex() : 0;
	            	intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", i);
		            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		            startService(intent);
		        	getEventName();
		        	getActivityTitleForAnalytics();
		        	Analytics.trackEvent("Podcast", "Play", "Podcast21737");
		    	}
				
			} else if (id == R.id.pause) {
		    	if (audioService != null) {
	                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            	startService(intent);
		    	}
				
			} else if (id == R.id.stop) {
		    	if (audioService != null) {
	                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
		    	}
				
			} else if (id == R.id.prev) {
		        // When the service plays this list, previous and next go to it as service actions.
		        // Otherwise only the playlist's current index moves, and the list is redrawn.
		        if (isPlayingThisPlaylist()) {
		    		intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
		        } else {
					if (playlist != null) {
		            	playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		        }

			} else if (id == R.id.next) {
		        if (isPlayingThisPlaylist()) {
		        	intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        	startService(intent);
		        } else {
					if (playlist != null) {
		            	playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
		        }
				
			} else if (id == R.id.indicator_shuffle) {
		        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		        } else {
		        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		        }

			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// for each step; a missing playlist counts as OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	
	
	// Shuffle mode stays sequential for this list, so nothing is changed here.
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
	}
	
	
	private void savePlaylist() {
		// The playlist is set as the manager's current one before SAVE is sent with the json
		// filename.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast21737.PlaylistManager.action.SAVE", null, this, Podcast21737_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast21737_playlist.json");
		Podcast21737_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	private void startRefreshAnimation() {
		// If the refresh item does not exist yet, the flag stays set and onCreateOptionsMenu
		// starts the animation once the item is created.
		startRefreshWhenActionReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startRefreshWhenActionReady = false;
		}
	}
	
	
	private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
		// Cleared even without a menu item, so a later menu creation does not restart the
		// animation.
		startRefreshWhenActionReady = false;
	}
	
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	
	/**
	 * Runs on a background thread and brings the audio cache entries in line with the playlist and
	 * the player. The Boolean it returns says whether any entry changed, and only then is the list
	 * redrawn. It keeps its own copies of the playlist, audioService and audioCacheService
	 * references, which the main thread may replace or clear while it runs. It checks isCancelled
	 * once per item, so onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		public CacheSyncTask() {
		}
		
		@Override
		protected final void onCancelled() {
		}
	    
		@Override
	    protected final Object doInBackground(Object[] args) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast21737.this.playlist;
			AudioService audioService = Podcast21737.this.audioService;
			final AudioCacheService audioCacheService = Podcast21737.this.audioCacheService;
			boolean changed = false;
			boolean isPlayingThisPlaylist;
			// Nothing is checked without a playlist and a bound cache service. The two policy
			// flags are read once per run; when caching is unavailable, fileAvailable is false, so
			// every pinned entry in the list is unpinned.
			if (playlist != null && audioCacheService != null) {
				boolean mayCache = NetworkPolicy.isCacheAvailable();
				boolean mayDownload = NetworkPolicy.isDownloadAllowed();
				if (audioService != null) {
	    			isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
    				AudioItem currentTrack = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
			    	int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
	    				String fileName = item.uri;
	    				boolean isPlaying = item.isSameAs(currentTrack);
	    				if (audioCacheService.contains(fileName)) {
	    					CacheItem cacheItem = audioCacheService.getItem(fileName);
	    					// A pinned entry whose file is gone is unpinned. A DOWNLOADED,
	    					// unpinned entry is pinned when its file exists and reset to NONE when
	    					// it does not.
	    					if (cacheItem.pinned) {
	    						boolean fileAvailable = mayCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
	    						if (!fileAvailable) {
	    							audioCacheService.setPinned(fileName, false);
	    							changed = true;
	    						}
	    					} else {
	    						CacheItem.CacheState status = cacheItem.state;
	    						if (status == CacheItem.CacheState.DOWNLOADED) {
		    						boolean fileAvailable = mayCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
		    						if (fileAvailable) {
		    							audioCacheService.setPinned(fileName, true);
		    						} else {
		        						audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
		    						}
		    						changed = true;
	    						}
	    					}
	    					CacheItem.CacheState status = cacheItem.state;
	    					// QUEUED entries start downloading only when the policy allows it and
	    					// the item is remote and not live. PLAYING or STREAMING marks on
	    					// tracks that are no longer current become STOPPED.
	    					if (mayDownload && status == CacheItem.CacheState.QUEUED) {
	    						if (item.isRemote() && !item.type.isLiveStream()) {
		    						audioCacheService.download(item.uri, false);
	    						}
	    					} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
	    						if (!isPlayingThisPlaylist || !isPlaying) {
		    						audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
		    						changed = true;
	    						}
	    					}
	    				}
	    				// The current track's entry is set from the live service state: STREAMING
	    				// or PLAYING while playing, and PAUSED while paused.
	    				if (isPlayingThisPlaylist && isPlaying) {
	    					if (audioService.isPlaying()) {
    							if (audioService.isStreaming())
        	    					audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
    							else
        	    					audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
	    						changed = true;
	    					} else if (audioService.isPaused()) {
    	    					audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
    							changed = true;
	    					}
	    				}
					}
				} else {
	    			// Without a service only the pin and file checks run; continue skips the
	    			// changed flag for entries left as they were.
	    			isPlayingThisPlaylist = false;
			    	int count = playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
	    				String fileName = item.uri;
	    				if (audioCacheService.contains(fileName)) {
	    					CacheItem cacheItem = audioCacheService.getItem(fileName);
	    					if (cacheItem.pinned) {
	    						boolean fileAvailable = mayCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
	    						if (!fileAvailable) {
	    							audioCacheService.setPinned(fileName, false);
	    						} else {
	    							continue;
	    						}
	    					} else {
	    						if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    						boolean fileAvailable = mayCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
		    						if (fileAvailable) {
		    							audioCacheService.setPinned(fileName, true);
		    						} else {
		        						audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
		    						}
	    						} else {
	    							continue;
	    						}
	    					}
	    					changed = true;
	    				}
					}
				}
			}
			
			return Boolean.valueOf(changed);
	    }


		@Override
	    protected final void onPostExecute(Object result) {
			// Runs on the main thread and redraws only when the task was not cancelled and some
			// entry changed.
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified.booleanValue()) {
				if (recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
	    }
	}
	
	
	private String buildTrackDescription(AudioItem item) {
		String msg = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
			    // With a title "T", artist "A" and a year, the text is "T (A, date) " followed by
			    // the uri. An album comes first: "T (album, A, date)". The date is the year parsed
			    // and formatted as an abbreviated date.
			    if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
			        if (hasAlbum) {
			        	details += album;
				       	if (hasArtist)
				        	details += ", " + artist;
			        	if (hasYear) {
							Date d = DateParser.parse(year);
			        		details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        	}
			        } else if (hasArtist) {
			        	details += artist;
			        	if (hasYear) {
							Date d = DateParser.parse(year);
			        		details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        	}
			        } else if (hasYear) {
						Date d = DateParser.parse(year);
			        	details += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			        }
			    	title = details + ")";
			    }
		    	msg = (title.length() > 0 ? title + " " : title) + item.uri;
		    } else if ((title = item.uri) != null && title.length() > 0) {
		    	msg = item.uri;
		    }
		}
		return getString(R.string.listening_to, msg);
	}
	
	
	private void setRepeatMode(Playlist.RepeatMode mode, final String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		// The mode is stored by enum name under REPEAT_MODE, after being applied to the service
		// and to the playlist.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
		    }
		}

		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				// One Toast is reused, so quick taps replace its text instead of queueing new
				// toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
		
	}
	
	
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// The same listener handles OK and Cancel and tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener instead.
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and returns
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
