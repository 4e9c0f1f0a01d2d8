/*
 * Shows a podcast's episode list and drives playback through two bound services: AudioService
 * plays tracks, and AudioCacheService downloads files and tracks their cache state. The playlist
 * is either built at once from resource arrays or, when it is expandable, loaded or expanded by
 * the Podcast30481_PlaylistManager service. That service hands the result over through its static
 * loaded-playlist slot and announces it by local broadcast. onStart binds both services and
 * registers four local receivers, and onStop saves, unbinds and unregisters them, so the service
 * fields can be null whenever the activity is not started. Per-episode actions travel as context
 * menu group ids with the track index as the item id, and track details are fetched by background
 * tasks behind managed dialogs.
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

/**
 * The activity is its own listener for the player buttons, for taps on a list row and for building
 * each row's context menu, so PlaylistAdapter receives this instance for those roles.
 */
public class Podcast30481 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog;
     * REQUEST_WRITE_SETTINGS tags the system settings screen so onActivityResult can tell its
     * result apart from the storage permission requests, which use the ringtone types 1 to 3 as
     * their codes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Left at its default of false here; while false, the context menu offers no download or
     * download-and-play entries.
     */
    private static boolean allowDownload;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.NavigationChecker themeHelper = new MivorioActivity.NavigationChecker();

    /**
     * -1 means not yet set; onCreate fills it from ActivityHelper.getActivityIndex, and it is
     * passed to ActivityHelper.getActivityTitle when share text has to fall back to the activity
     * title.
     */
    int accentColor = -1;

	/**
	 * The type values 1, 2 and 3 double as the storage permission request codes, so
	 * onRequestPermissionsResult can map a result back to the sound type; both fields return to -1
	 * once a request is resolved or refused.
	 */
	private int pendingRingtoneType = -1;	// RINGTONE, NOTIFICATION, or ALARM
	private int pendingTrackIndex = -1;		// Track index for setting ringtone after getting permission
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int lastSeekMillis = -536870913;
	private int lastDurationMillis = -536870913;
	/**
	 * The started flags are raised before binding, so a second onStart that runs before the
	 * connection callback does not bind a second time; onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Filled from the binder in the connection callbacks and null until then; cacheService is
	 * cleared in onStop, audioService only in onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so each is registered at most once.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recently started sync task, which is the one onStop cancels.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for the track info dialog and searched by id in onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The track info fields are what the info dialog shows; they are written by the fetch
	 * callbacks and saved and restored across recreation so the dialog can be redrawn without
	 * fetching again.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; a non-null value in the saved state makes onCreate
	 * treat a fetch as pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * Uri of the last live stream whose remote fetch reported an error; isNewBadHtml compares
	 * against it so the same stream is not queried again, and it survives recreation through the
	 * saved state.
	 */
	volatile String lastBadHtml;
	
    /**
     * These flags stay false as initialized here; they gate the ringtone, notification, alarm and
     * share context menu actions and whether share appears as a toolbar action.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    
    /**
     * True when the playlist has to be loaded or expanded by the playlist manager rather than
     * built in place; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the audio service are ready; cleared
     * by whichever of updateAdapter or the service connection acts on it.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over its non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; progressWhenReady remembers
     * a request to show refresh progress made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * pendingCacheStatus is only cleared here, when the cache service disconnects.
     */
    private Playlist playlist;
    private LoadTask pendingCacheStatus;

    /**
     * Views are looked up lazily and onStop drops titleView and progressBar, which also ends the
     * progress update loop.
     */
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    
    /**
     * Set from onToolbarSwatchReady; a swatch id of -1 leaves it unchanged.
     */
    private int swatchColor;
    
    /**
     * Kept so the status line can be restored after recreation.
     */
    private String statusText;

    // Toggled by the blink task to show or hide the current time
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    
	/**
	 * Track index taken from the starting intent's AutoPlayTrack extra on a fresh start, -1 for
	 * none; it is consumed once by updateAdapter or by the service connection, whichever finds
	 * both the playlist and the service first.
	 */
	private int autoPlayTrack = -1;
	
	
	/**
	 * Wraps the play intent as a service PendingIntent; callers pass a fresh request code because
	 * PendingIntent matching ignores extras, so two downloads with the same code would share one
	 * intent and play the same track.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}
	
	/**
	 * Builds a PLAY request for AudioService carrying the track index, player type 2, the playlist
	 * id when there is a playlist, the manager's action prefix and the title when it is non-empty.
	 * It also carries a PendingIntent that, when sent, starts the playlist manager loading the
	 * saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast30481_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
		}
		
		// Create an intent to load the playlist
		final String fileName = "Podcast30481_playlist.json";
		Intent loadIntent = Podcast30481_PlaylistManager.createLoadIntent(context, fileName);
		// A new request code from RequestCodes keeps this load PendingIntent from matching one
		// created earlier.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		
		return playIntent;
	}
	
	/**
	 * Builds the share text for one item: the title, then any artist, album and formatted year in
	 * parentheses separated by commas, then the uri, all wrapped in the listening_to string. For
	 * example, title "Ep 1", artist "Ann", album "Show" and no year give "Ep 1 (Ann, Show) "
	 * followed by the uri. With no title only the uri is used, and a null item gives the
	 * listening_to string with empty text.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The year string goes through DateParser and is shown as an
							// abbreviated date in the device's locale format.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								Date date = DateParser.parse(year);
								title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						} else {
							if (hasYear) {
								Date date = DateParser.parse(year);
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					}
					title = title + ")";
				}
				// The title is non-empty on this path, so a space always separates it from the
				// uri.
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
				text = title;
				
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Types 1, 2 and 3 stand for ringtone, notification and alarm. Without storage write
	 * permission it either explains first or asks directly, using the type as the request code,
	 * and onRequestPermissionsResult finishes the job; with permission it maps the type to the
	 * RingtoneManager constant, sets the sound and clears the pending values.
	 */
	private void setRingtoneAfterPermission(int type, int trackIndex) {
		// Remember the values in case we need to ask for permission first
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show reason for request
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener(){
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	switch (which) {
				            	case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending type, matching the 1, 2 and
									// 3 cases in onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Podcast30481.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									break;
				            	case DialogInterface.BUTTON_NEGATIVE:
				            	default:
				            		pendingRingtoneType = -1;
				            		pendingTrackIndex = -1;
				            		break;
								}
				            }
				        },
				        new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								
							}
						});
			} else{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

		} else {
			// Permission has already been granted
			switch (type) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Context context = this;
		final String fileName = "Podcast30481_playlist.json";
		Intent loadIntent = new Intent("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.action.LOAD", null, context, Podcast30481_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		context.startService(loadIntent);
	}
	
	/**
	 * Clears the task and pending item at once, then posts the UI work to the main handler because
	 * it is called from a task callback. The posted step removes the progress dialog, fills the
	 * info fields, resets the scroll offset and shows the info dialog.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo result) {
		currentTask = null;
		pendingTrackItem = null;
		final AudioItem item1 = item;
		final StreamInfo result1 = result;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item1, result1);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					String html = item1.uri;
					isNewBadHtml(html);
				}
			});
		}
	}
	
	/**
	 * Sets the dialog fields for a live stream: with real stream data the title gets the current
	 * song after a blank line, and the stream status, listener counts and bitrate form the stream
	 * section. Artist, album and year are blanked so their rows are hidden when the dialog is
	 * prepared.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo result) {
		String shoutcast;
		// StreamInfo.empty() is compared by identity. Only a different result object is
		// treated as real stream data.
		if (result != null && result != StreamInfo.empty()) {
			final String seperator = System.getProperty("line.separator");
			String description = result.getSongTitle();
			if (description.length() > 0) {
				trackInfoTitle = item.title + seperator + seperator + description;
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status counts as online, zero as offline.
			int statusId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			shoutcast =
					getString(statusId) + seperator +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + seperator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + seperator +
					getString(R.string.metadata_max_listeners, result.maxListeners) + seperator +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id it receives;
	 * dismissing with back goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * True only for a non-null uri that differs from the last failed one, so a null uri is never
	 * fetched.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Applies the mode to the service and the playlist when they exist and stores its enum name
	 * under REPEAT_MODE with a synchronous commit. A non-empty message is shown through one reused
	 * Toast, so quick repeated taps replace the text instead of queueing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			Context context = this;
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
    
    /**
     * Keeps the text for onSaveInstanceState even when the title view cannot be found.
     */
    private void setStatusText(String text) {
    	statusText = text;
    	if (titleView == null) {
    		titleView = (TextView) findViewById(R.id.track_title);
    	}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
    /**
     * Writing system sound settings needs the user to allow it on a settings screen. The positive
     * button opens that screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
     * resumes with the stored type and index if the permission was granted; any other choice
     * clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
    	// Remember the values in case we need to ask for permission first
    	pendingRingtoneType = type;
    	pendingTrackIndex = trackIndex;
    	
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener(){
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	switch (which) {
		            	case DialogInterface.BUTTON_POSITIVE:
		                	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                    intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
		                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
		            	case DialogInterface.BUTTON_NEGATIVE:
		            	default:
		            		pendingRingtoneType = -1;
		            		pendingTrackIndex = -1;
		            		break;
						}
		            }
		        },
		        new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						
					}
				});
	}
	
	// Hands the loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. When the service holds a
		// playlist that is neither this activity's current one nor the same list as the new one,
		// it returns before handing anything over. Otherwise it finds the service's current track
		// in the new list, first by index, then by item, then by uri, copies the playback state
		// and gives the service the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Set index to matching track
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is on index 3 of the old list and a new episode was
					// added at the top, so index 3 now holds a different item; indexOf finds the
					// playing item at 4 and the new list's current index becomes 4.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Sets the current index, looks the item up through the adapter and, only when there is an
	 * item and a connected service, hands the playlist to the service and sends it a PLAY request
	 * for that index. Without an item or a service only the playlist index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				// Resume from the saved position
				int progress = cacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", progress);
				}
			}
			// The service is started before binding so it keeps running after this activity
			// unbinds; titleView is dropped so the next status update looks the view up again.
			startService(intent);
			titleView = null;
			if (!audioServiceBound) {
				audioServiceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Each failed check shows its own toast: storage not mounted, no playlist, no item at the
	 * index, or a live stream. Saving the sound is left to SetRingtoneService, which receives the
	 * item, the playlist folder and the RingtoneManager type; its replies go to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		// Make sure storage is mounted
		Context context = this;
		if (isExternalStorageMounted()) {
		
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live stream, unable to set
						Toast.makeText(context, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						
						// On a device without a phone radio only notification and alarm sounds can
						// be set.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							// Use service to save ringtone in background
							Intent intent = new Intent(context, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
							
						} else {
							Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							
						}
					}
					
				} else {
					Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Storage not mounted
			Toast.makeText(context, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM: {
			return getString(R.string.alarm_sound);
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			return getString(R.string.notification_sound);
		}
		case RingtoneManager.TYPE_RINGTONE: {
			return getString(R.string.ringtone);
		}
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private static boolean isDebugLogging() {
		return false;
	}
	
	/**
	 * Returns true, so the setActive(isAutoPlayEnabled()) calls in the service connection always
	 * activate the service.
	 */
	private static boolean isAutoPlayEnabled() {
		return true;
	}
	
	private static boolean isNowPlayingTextShown() {
		return false;
	}
	
	private static boolean isVerboseLogging() {
		return false;
	}
	
	/**
	 * Each playlist delivered by the playlist manager gets this mode, replacing whatever mode it
	 * was stored with.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Input is a position in milliseconds as reported by the audio service.
	 */
	private static String formatPosition(int millis) {
		return FormatUtils.formatDurationMillis(millis);
	}
	
	/**
	 * Resolves the cache file name to a path through the cache service and checks that the file
	 * exists; false when the service is not bound or the name is null or empty. The field is read
	 * once into a local because the background sync task calls this.
	 */
	private boolean cachedFileExists(String fileName) {
		AudioCacheService service = cacheService;
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Starts a new sync pass each time; a pass started earlier is not cancelled here.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}
	
	/**
	 * Lowercases the activity type and appends a suffix, giving "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	// Functions for implementing Toolbar
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	/**
	 * Builds an empty playlist template with name, manual expand mode, shuffle and repeat modes
	 * and the detail activity class, and stores it in the manager's static slot before starting
	 * the EXPAND request. The request names the resource arrays for files, titles, descriptions
	 * and types, the playlist file, and asks for a save afterwards; progress stays on the refresh
	 * item until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30481_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
		playlistExpander.name = "Podcast30481/podcast_playlist_23";
		playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast30481_Episode";
		
    	Podcast30481_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30481_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30481_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30481_track_descriptions);
    	intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30481_track_types);
    	
    	final String fileName = "Podcast30481_playlist.json";
    	intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", fileName);
    	intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshProgress();
	}
	
    /**
     * Creates the adapter on first use, otherwise hands it the new playlist and the cache service,
     * then restores the saved scroll row. An explicit autoplay index takes precedence over the
     * pending request for track 0; either request is cleared once seen, so it is acted on at most
     * once.
     */
    private void updateAdapter() {
    	
    	if (recyclerView == null) {
    		return;
    	}
    	
    	if (recyclerView.getAdapter() == null) {
    		PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30481);
	    	recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheService(cacheService);
				}
			}
		}
        // Scroll to the previous position
        restoreScrollPosition();
        
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Autoplay starting track
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback is started only when the service is stopped, or is paused on another
				// playlist. Playback already running on this playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
				
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}

		}
    }

	/**
	 * Yields SEQUENTIAL, which is what the playlist builders and each playlist from the manager
	 * receive.
	 */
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
   
    /**
     * Reads the first visible row saved by savePlaybackState, defaulting to row 0 on first run.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(position);
            }
        }
    }

	/**
	 * Stores the first fully visible row, using 0 when there is none, for example an empty list,
	 * plus the playlist's playback state name and current track index. Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }

    /**
     * True only when the service is connected and playing from the same logical playlist as this
     * screen.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	/**
	 * Below Android M no runtime check applies, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
		return canWrite;
	}

	/**
	 * On connect the service instance is taken from the binder's reference. If the service has no
	 * playlist or an empty one it receives this activity's playlist; if it already holds the same
	 * playlist, the activity adopts the service's instance so the rows show its playback state.
	 * Then the cache is synced, a pending autoplay is started, and the menu is rebuilt so the
	 * go-to-current-track item reflects the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// We've bound to AudioService, cast the IBinder and get the service instance
			WeakBinder serviceBinder = (WeakBinder) binder;
			audioService = (AudioService) serviceBinder.reference.get();
			audioServiceBound = true;
			isDebugLogging();
			
			if (playlist != null && audioService != null) {
				// Provide a handle to the playlist if needed
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isAutoPlayEnabled());
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Playlist was waiting for service connection -- update restored playerState
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(isAutoPlayEnabled());
					isAutoPlayEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				isAutoPlayEnabled();
				
				// Synchronize cache state with audio service
				startCacheSync();
				
				// Auto-play if needed
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
				
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the service reference is kept until onDestroy.
			audioServiceBound = false;
		}
	};
	
	/**
	 * On connect the service is pointed at the shared cache file and this activity's own cache
	 * file is preloaded. If the audio service is on this playlist it is activated, the adapter
	 * gets the cache service for its rows, and a sync pass reconciles cache records with the
	 * files.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// We've bound to AudioCacheService, cast the IBinder and get the service instance
			WeakBinder serviceBinder = (WeakBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.reference.get();
			cacheBound = true;
			
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast30481_cache.dat");
			isAutoPlayEnabled();
			
			if (audioService != null && playlist != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isSame) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}
			
			startCacheSync();
			
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The adapter's cache reference is dropped so rows stop querying a disconnected
			// service.
			cacheBound = false;
			pendingCacheStatus = null;
			isAutoPlayEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(null);
			}
		}
	};
	
	/**
	 * Counts the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing TelephonyManager counts as having one.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}

		return hasTelephony;
	}
	
	/**
	 * Only the MEDIA_MOUNTED state counts; read-only and other states give false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted = false;
		
		// Check SD Card
		String sdState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(sdState)) {  
			mounted = true;
		}
		
		return mounted;
	}
	
	/**
	 * The refresh item's expanded action view serves as the progress indicator; before the menu
	 * exists the request is remembered and applied in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		progressWhenReady = false;
    	} else {
    		progressWhenReady = true;
    	}
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
		progressWhenReady = false;
	}


	/**
	 * Each run flips the current time view between visible and invisible; nothing happens before
	 * the view has been looked up.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
    	@Override 
        public void run() {
    		if (currentTimeView != null) {
    			currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
    			timeBlinkVisible = !timeBlinkVisible;
    		}
        } 
    }); 

    /**
     * Shows the service position on the seek bar and as text, using "0:00" when the service
     * reports -1. It reposts itself on the seek bar every 1000 ms while playing, so the loop ends
     * when playback pauses or stops or when onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override 
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					// Update playback progress from service
					int pos = audioService.getPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);
						setCurrentTimeText(formatPosition(pos));
					} else {
						progressBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				isDebugLogging();
			}
		} 
	};

    /**
     * Sets up the list, restores dialog, status and refresh state from the bundle, and reads the
     * autoplay index only on a fresh start so recreation does not replay it. If the playlist
     * manager is idle, an expandable playlist is loaded from its saved file, while any other
     * playlist is built from the resource arrays and shown at once. If the manager is busy, its
     * result arrives by broadcast once onStart has registered the receivers.
     */
    @Override
    public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30481_activity_title);
        // Initialize recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (accentColor == -1) {
        	accentColor = ActivityHelper.getActivityIndex(this);
        }

        boolean trackInfoPending;
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Keys must match the ones written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");
			// A saved pending item means a fetch was running, which counts as track info pending
			// and so affects the load age below.
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			
			trackInfoTitle = bundle.getString("TrackInfoTitle");			
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		// Extract arguments from starting intent
		Intent intent = getIntent();
        if (intent != null && bundle == null) {
        	
        	// AutoPlay track index
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
		}
        
        autoPlayPending = false;
        if (!Podcast30481_PlaylistManager.isLoadingOrExpanding(this)) {
			// Initialize expandable status in case this is the first time the activity has been started
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30481_track_types, R.array.Podcast30481_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; while the track info dialog is
				// showing or being fetched, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);		// Load if up to one day old
        	} else {
				Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
				playlistExpander.name = "Podcast30481/podcast_playlist_23";
				Playlist.PlaylistBuilder expander = playlistExpander.addTracks(this, R.array.Podcast30481_track_files, R.array.Podcast30481_track_titles, R.array.Podcast30481_track_descriptions, R.array.Podcast30481_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast30481_Episode";
				playlist = expander.build();
				updateAdapter();
			}
		} else {
			// Check for restored activity saved while a background service was loading/expanding the playlist
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30481_track_types, R.array.Podcast30481_track_files);
				needRefreshAction = playlistExpandable;
				
			}
			if (Podcast30481_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();	// Expanding playlist, show progress on action item
			}
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, bannerLayout);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchId, int index) {
		if (swatchId != -1) {
			swatchColor = swatchId;
		}
	}

	/**
	 * Two managed dialogs: an indeterminate progress dialog while details are fetched, and the
	 * info dialog built around the inflated trackInfoView. Closing the info dialog with OK or back
	 * clears showingTrackInfo so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
						// Removing the managed dialog makes the next showDialog build it again,
						// and onPrepareDialog then starts a fresh fetch.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
		}
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		
		return dialog;
	}
	
	/**
	 * Runs each time a managed dialog is shown. For the progress dialog it starts the fetch: a
	 * live stream not known to have failed goes to RemoteTrackInfoTask, an asset to
	 * AssetMetadataTask and any other file to StreamMetadataTask, while a stream that failed
	 * before shows empty details at once. For the info dialog it fills title, artist, album, year,
	 * stream and description rows, hiding each row's heading, line and text when its value is
	 * empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case DIALOG_GETTING_TRACK_INFO: {
    		final AudioItem item = pendingTrackItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
    				String html = item.uri;
    				boolean newBad = isNewBadHtml(html);
    				if (newBad) {
    					pendingTrackItem = item;
			        	RemoteTrackInfoTask.DownloadListener callback = new RemoteTrackInfoTask.DownloadListener() {
			            	@Override
			            	public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
			            	}
			            	
			            	@Override
			            	public void onError(String html, int error) {
			            		// Recording the uri makes the next request for the same stream
			            		// skip the network fetch and show empty details.
			            		lastBadHtml = html;
			            	}
			            	
			            	public void notifyProgress(String html, long bytesRead, String message) {
			            		// Nothing to do
			            	}
			            	
			            	public void notifyCancel() {
			            		currentTask = null;
			        			pendingTrackItem = null;
			            	}
			        	};
			    		// Use background task to fetch metadata on live stream
			    		RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
			    		currentTask = task;
			    		task.execute(new String[]{html});
    					
    				} else {
    					showTrackInfo(item, StreamInfo.empty());
    				}
    				
    			} else {
    				// Display file metadata
    				pendingTrackItem = item;
    	        	// Both metadata tasks report through this listener; results are posted to the
    	        	// main handler because they arrive from the task. A missing or empty title
    	        	// falls back to the item's title.
    	        	TrackInfoListener callback = new TrackInfoListener() {
    	            	@Override
    	            	public void onTrackInfo(TrackInfo info) {
    	            		currentTask = null;
    	        			pendingTrackItem = null;
    	            		final TrackInfo result = info;
		        			if (mainHandler != null) {
		        				mainHandler.post(new Runnable() {
		        					@Override
		        					public void run() {
		        						removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = result != null ? result.title : null;
										if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
											trackInfoTitle = item.title;
										}
										trackInfoAlbum = result != null ? result.album : "";
										trackInfoArtist = result != null ? result.artist : "";
										trackInfoYear = result != null ? result.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
		        					}
		        				});
		        			}
    	            	}
    	            	
    	            	public void notifyStalled(String html, int error) {
    	            		currentTask = null;
    	        			pendingTrackItem = null;
    	        			if (mainHandler != null) {
    	        				mainHandler.post(new Runnable() {
    	        					@Override
    	        					public void run() {
    							        removeDialog(DIALOG_GETTING_TRACK_INFO);
    								}
    	        				});
    	        			}
    	            	}
    	            	
    	            	public void notifyProgress(String html, long bytesRead, String message) {
    	            		// Nothing to do
    	            	}
    	            	
    	            	public void notifyCancel() {
    	            		currentTask = null;
    	        			pendingTrackItem = null;
    	            	}
    	        	};
    	        	
    				if (item.isAsset()) {
    					// Check asset
    	        		AssetMetadataTask task = new AssetMetadataTask(callback);
    	        		currentTask = task;
    	        		try {
    						String uri = item.uri;
    						String folder = playlist != null ? playlist.folder : null;
    						// The asset path joins the playlist folder and the item uri: folder
    						// "audio" with uri "ep1.mp3" gives "audio/ep1.mp3", and a null or
    						// empty folder leaves the uri alone.
    						String assetUri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
    					} catch (IOException e) {
    						e.printStackTrace();
    		        		currentTask = null;
    	        			pendingTrackItem = null;
    						if (mainHandler != null) {
    							mainHandler.post(new Runnable() {
    								@Override
    								public void run() {
                						removeDialog(DIALOG_GETTING_TRACK_INFO);
        			    				String msg = getString(R.string.unable_to_load_file_is_missing, item.title);
        					            Toast.makeText(Podcast30481.this, msg, Toast.LENGTH_LONG).show();
    								}
    							});
    						}
    		           	}
    					
    				} else {
    					// Check for remote file
    		    		StreamMetadataTask task = new StreamMetadataTask(callback);
    		    		currentTask = task;
    		    		task.execute(new String[]{item.uri});
    	
    				}

    			}
    			
    		} else if (mainHandler != null) {
        		mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Podcast30481.this, R.string.unable_to_display_file_info, Toast.LENGTH_SHORT).show();
					}
				});

			}
    		
    		break;
    	}

    	case DIALOG_TRACK_INFO: {
    		// Rows are filled only while the dialog is meant to be showing and its view has been
    		// inflated.
    		if (showingTrackInfo && trackInfoView != null) {
				TextView modalTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (modalTitle != null) {
					modalTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

    			View headingView = null;
    			View indentedView = null;
    			TextView textView = null;
    			
    			headingView = trackInfoView.findViewById(R.id.artist_heading);
    			indentedView = trackInfoView.findViewById(R.id.artist_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				boolean isVisible = false;
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					isVisible = true;

					if (textView != null) {
						textView.setText(trackInfoArtist);
	    	    		textView.setVisibility(View.VISIBLE);
	    	    	}
	    	    } else {
	    	    	if (textView != null) {
	    	    		textView.setVisibility(View.GONE);
	    	    	}
	    	    }
				if (headingView != null) {
					headingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (indentedView != null) {
					indentedView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
    			indentedView = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				isVisible = false;
    	    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    	    		isVisible = true;
    	    		
    	    		if (textView != null) {
    	    			textView.setText(trackInfoAlbum);
	    	    		textView.setVisibility(View.VISIBLE);
    	    		}
    	    	} else {
    	    		if (textView != null) {
    	    			textView.setVisibility(View.GONE);
    	    		}
    	    	}
				if (headingView != null) {
					headingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (indentedView != null) {
					indentedView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
    			indentedView = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				isVisible = false;
    	    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
    	    		isVisible = true;

    	    		if (textView != null) {
    	    			textView.setText(trackInfoYear);
	    	    		textView.setVisibility(View.VISIBLE);
    	    		}
				} else {
    	    		if (textView != null) {
    	    			textView.setVisibility(View.GONE);
    	    		}
    	    	}
				if (headingView != null) {
					headingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (indentedView != null) {
					indentedView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
    			indentedView = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				isVisible = false;
    	    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    	    		isVisible = true;

    	    		if (textView != null) {
    	    			textView.setText(trackInfoShoutcast);
	    	    		textView.setVisibility(View.VISIBLE);
    	    		}
				} else {
    	    		if (textView != null) {
    	    			textView.setVisibility(View.GONE);
    	    		}
    	    	}
				if (headingView != null) {
					headingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (indentedView != null) {
					indentedView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
    			indentedView = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				isVisible = false;
    	    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    	    		isVisible = true;

    	    		if (textView != null) {
    	    			textView.setText(trackInfoDescription);
	    	    		textView.setVisibility(View.VISIBLE);
	    				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				if (scrollView != null) {
	    					// The scroll is posted so it runs after the description text has been
	    					// laid out; the offset is 0 for a new dialog or the value saved before
	    					// recreation.
	    					Runnable r = new Runnable() {
	    						@Override
	    						public void run() {
	    							scrollView.scrollTo(0, trackInfoScrollY);
	    						}
	    					};
	    					scrollView.post(r);
	    				}
	    				
    	    		}
				} else {
    	    		if (textView != null) {
    	    			textView.setVisibility(View.GONE);
    	    		}
    	    	}
				if (headingView != null) {
					headingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
				if (indentedView != null) {
					indentedView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
				}
    		}
        	break;
    	}
    	}
    }
	
	/**
	 * The settings screen's result code is not used; the permission is checked again and, if now
	 * granted, the pending request carries on, which may still ask for storage permission. If not
	 * granted the pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Codes 1 to 3 are the sound types used as request codes; a grant sets the sound for the
	 * pending track, a refusal does nothing. The pending values are cleared for every code,
	 * including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saving on pause keeps the scroll row and current track even if the process is killed
		// later.
		savePlaybackState();
		retainingConfig = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress; onPause resets the flag.
		retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onResume() {
		super.onResume();
		
	}

	/**
	 * For expandable playlists the manager's status decides the reload: EXPANDED expands again
	 * through refreshPlaylist, SAVED reloads the file if no more than a day old, and any other
	 * status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
	        PlaylistStatus status = Podcast30481_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	    		refreshPlaylist();
	    		return;
	        }
	        if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
    /**
     * Stores the pending item, failed stream uri, dialog flag and fields, refresh flags and status
     * text under the keys onCreate reads. The info dialog's scroll offset is taken live from its
     * scroll view so the reopened dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	if (pendingTrackItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
    			trackInfoScrollY = view.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    	
    }
	
	/**
	 * Binds AudioService without starting it; BIND_AUTO_CREATE creates it if needed. The cache
	 * service is both started and bound, with BIND_IMPORTANT, or, if still bound from before,
	 * pointed again at its cache files. Receivers for the cache, audio, ringtone and playlist
	 * broadcasts are then registered with the local broadcast manager.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		Context context = this;

		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			// Bind to the local service 
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, context, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			context.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, context.getApplicationContext(), AudioCacheService.class);
			context.startService(intent);
			context.bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			
		} else if (cacheBound && cacheService != null) {
			// Switch file if needed
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast30481_cache.dat");
		}

		// BROADCAST RECEIVERS

		if (cacheReceiver == null) {
			// IntentFilter for broadcast
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
        }
        
		// Create a BroadcastReceiver for state changes in the audio service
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
		
		if (ringtoneReceiver == null) {
			// IntentFilter for broadcast
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			// IntentFilter for broadcast
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}
	

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync pass, unbinds both services and unregisters all four receivers. The adapter loses its
	 * cache reference before the cache service is released, and the refresh progress is collapsed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Podcast30481_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the expanded playlist for later retrieval
			savePlaylist();
        }
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (audioServiceBound || audioServiceStarted) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}
		// The cache is asked to save while cacheService is still set, since it is cleared a few
		// steps later.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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
		
		// Release references
		titleView = null;
		progressBar = null;
		
		hideRefreshProgress();
	}
	
	@Override
    public void onDestroy() {
    	// A running metadata fetch is cancelled so its callbacks do not post to a destroyed
    	// activity.
    	if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
    	
    	audioService = null;
		super.onDestroy();
	}

	/**
	 * Share is promoted to an always-visible action only when showShareAction is set and is
	 * otherwise removed. The refresh item is kept only when needRefreshAction is set, and progress
	 * requested before the menu existed is shown now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // Show the share button if enabled
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
        		showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * The go-to-current-track item is visible only when the service plays from this playlist and
     * the playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				visible = isSame && trackIndex != -1;
			}
			gotoItem.setVisible(visible);
		}
		
    	return super.onPrepareOptionsMenu(menu);
    }
    
	/**
	 * Items not handled here, including both shuffle items, leave success false and fall through
	 * to the superclass; any item that builds an intent is started and counts as handled.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean success = true;
    	
    	Context context = this;
    	Intent intent = null;
    	
    	switch (item.getItemId()) {
	    	case R.id.shuffle_mode_on: {
	    		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
	    		success = false;
	            break;
	        }
	    	case R.id.shuffle_mode_off: {
	    		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
	    		success = false;
	            break;
	        }
	    	case R.id.repeat_mode_off: {
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		} else {
	    			success = false;
	    		}
	            break;
	        }
	    	case R.id.repeat_mode_single: {
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		} else {
	    			success = false;
	    		}
	            break;
	        }
	    	case R.id.repeat_mode_all: {
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		} else {
	    			success = false;
	    		}
	            break;
	        }
	    	case R.id.stop: {
	            if (audioService != null) {
	            	// Stop playing
	            	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            	context.startService(stopIntent);
	            }
	            break;
	        }
			case R.id.refresh: {
				// The scroll row is saved first so the list can return to it after the refreshed
				// playlist arrives.
				savePlaybackState();
				refreshPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast30481");
				
	            break;
	        }
			case R.id.share: {
				// While the service is active the text is the listening_to string for its
				// now-playing text, unless that is empty or the no-track string, followed by the
				// current item's uri. Otherwise the playlist's current item is described, and an
				// empty result falls back to the activity title.
				String text = "";
	            if (audioService != null && audioService.isActive()) {
	            	String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
		        		String playing = getString(R.string.listening_to, nowPlayingText);
		        		text = playing;
		        	}
	            	
	        		AudioItem item2 = audioService.getCurrentItem();
	        		if (item2 != null) {
	        			if (text.length() > 0) {
	        				text += " ";
	        			}
	        			text += item2.uri;
	        		}
	            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    			text = describeItem(playlist.getCurrentItem());
	    		}
	            if (text.length() == 0) {
	            	text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
	            }
	            
	        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	            startActivity(sendIntent);
				
				break;
			}
	    	case R.id.preferences: {
	    		// Show preferences
				intent = new Intent(this, PodcastPreferences.class);
	    		break;
	    	}
	    	case R.id.goto_current_track: {
	    		boolean hasTrack = false;
	    		if (playlist != null && audioService != null) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
	        		int trackIndex = playlist.getCurrentIndex();
	        		if (isSame && trackIndex != -1) {
	        			hasTrack = true;
		        		// The playlist is handed to the episode screen through the manager's
		        		// static slot, and CLEAR_TOP reuses an episode screen already on the back
		        		// stack.
		        		intent = new Intent(this, Podcast30481_Episode.class);
		        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		intent.putExtra("TRACK_INDEX", trackIndex);
		               	Podcast30481_PlaylistManager.setLoadedPlaylist(playlist);
	        		}
	        	}
	    		if (!hasTrack) {
	    			Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		}
	    		break;
	    	}
	    	default:
	    		success = false;
    	}
    	
    	if (intent != null) {
            startActivity(intent);
            success = true;
		}
    	
        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }
	
	/**
	 * Hands the current playlist to the manager and asks it to write the playlist file; onStop
	 * calls this for expandable playlists.
	 */
	private void savePlaylist() {
		Context context = this;
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.action.SAVE", null, context, Podcast30481_PlaylistManager.class);
		final String fileName = "Podcast30481_playlist.json";
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", fileName);
		
		// Store current status in case the item is started before the service saves the file.
    	Podcast30481_PlaylistManager.setLoadedPlaylist(playlist);
    	context.startService(intent);
	}
	
	
	// Functions for implementing PlaylistAdapter.ItemClickListener interface
	
	@Override
	public void onEpisodeClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        
        // Define an activity to display when the item is clicked
        Intent intent = new Intent(this, Podcast30481_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
    	Podcast30481_PlaylistManager.setLoadedPlaylist(playlist);

		// The episode screen is started through IntentLauncher once AdHelper's interstitial step
		// completes.
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30481_activity_title);
	}

    // Functions for implementing the PlaylistAdapter.ContextMenuListener interface
    
	@Override
	public void onCreateEpisodeMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		
		// Set item title as menu item label
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (cacheService != null) {
			if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
				
				// Caching options
				if (allowDownload) {
					boolean downloadEnabled = false;
					boolean isStreaming = false;
					String uri = item.uri;
					if (cacheService != null) {
						CacheItem.CacheState status = cacheService.getStatus(uri);
						
						if (status == CacheItem.CacheState.STREAMING) {
			        		isStreaming = true;
			        	}
						
						// Download is offered unless the file is queued, downloading, downloaded
						// or playing; download-and-play is also left out while the file is
						// streaming.
						if (status != CacheItem.CacheState.QUEUED
								&& status != CacheItem.CacheState.DOWNLOADING
								&& status != CacheItem.CacheState.DOWNLOADED
								&& status != CacheItem.CacheState.PLAYING) {
							downloadEnabled = true;
						}
					}
					if (downloadEnabled) {
						if (!isStreaming) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				
				boolean cancelEnabled = false;
				String uri2 = item.uri;
				if (cacheService != null) {
					CacheItem.CacheState status = cacheService.getStatus(uri2);
					cancelEnabled = status == CacheItem.CacheState.DOWNLOADING;
				}
				if (cancelEnabled) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				
				boolean playEnabled = false;
				String uri3 = item.uri;
				if (cacheService != null) {
					CacheItem.CacheState status = cacheService.getStatus(uri3);
					playEnabled = status != CacheItem.CacheState.STREAMING
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING;
				}
				if (playEnabled) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				
				boolean shouldPause = false;
				boolean shouldRewind = false;
				boolean shouldStop = false;

				// The row is the current track only when the service plays from this playlist and
				// this position is its current index.
				boolean hasCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(position);
				if (hasCurrentTrack && audioService.isPlaying()) {
					shouldPause = true;
				}

				if (hasCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					shouldStop = true;
					if (audioService != null && audioService.getPosition() > 0) {
						shouldRewind = true;
					}
					
				} else {
					// Not playing or paused... show Rewind only if there is a cached position
					if (cacheService.getProgress(item.uri) > 0) {
						shouldRewind = true;
					}
				}
				
				if (shouldPause) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (shouldStop) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				if (shouldRewind) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				
			} else {
				boolean hasCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(position);
				// Uses the playback state copied onto the playlist, which syncServicePlaylist and
				// the service connection keep in step with the service.
				AudioService.PlaybackState playerState = playlist.state;
				
				boolean shouldStart = true;
				boolean shouldPause = false;
				boolean shouldRewind = false;
				boolean shouldStop = false;

				if (hasCurrentTrack && playerState == AudioService.PlaybackState.Playing) {
					shouldStart = false;	// Can not restart if playing
				}
				
				if (hasCurrentTrack) {
					if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
						shouldPause = true;
					}
					if (playerState != AudioService.PlaybackState.Stopped) {
						shouldStop = true;
					}
					if (audioService != null && audioService.getPosition() > 0) {
						shouldRewind = true;
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					shouldRewind = true;
				
				}
				
				if (shouldStart) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (shouldPause) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (shouldStop) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				if (shouldRewind) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				
				// Deletion option
				if (item != null && cacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * The item id is the row position, so an id of -1 is not one of these entries and goes to the
	 * superclass. Group 6 opens the track info progress dialog, whose preparation starts the
	 * fetch. Sound types first need permission to write system settings and then storage
	 * permission, and the download and delete actions use the bound cache service directly or
	 * otherwise send it an intent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Context context = this;
		Intent intent = null;
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Show track info
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					pendingTrackItem = item2;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		
	    switch (groupId) {
		case 1: {
			if (canSetRingtone) {
				boolean canWrite = canWriteSettings();           
				if (canWrite) {
					setRingtoneAfterPermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		}
		case 2: {
			if (canSetNotification) {
				boolean canWrite = canWriteSettings();           
				if (canWrite) {
					setRingtoneAfterPermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		}
		case 3: {
			if (canSetAlarm) {
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					setRingtoneAfterPermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		}
		case 4: {
			if (shareEnabled) {
	        	if (playlist != null) {
	        		AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null) {
						String text = describeItem(shareItem);
						// Use "listening to App Name" if there is no text
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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
		}
		case 11: {
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					// Schedule an AutoPlay intent to be started after the download
					int requestCode = RequestCodes.next();
					PendingIntent pi = createPlayPendingIntent(context, playlist, index, item2.title, requestCode);
					if (pi != null) {
						if (cacheService != null) {
							boolean autoPlay = true;
							cacheService.downloadFile(item2.uri, false, autoPlay, pi);
							
						} else {
							intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, context.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pi);
							context.startService(intent);
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast30481");
					} else {
						String errorMsg = getString(R.string.error_unable_to_start_audio_service);
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 12: {
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					if (cacheService != null) {
						boolean allowStreaming = false;
						cacheService.download(item2.uri, allowStreaming);
					
					} else {
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, context.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
						context.startService(intent);
					}
				}
			}
			break;
		}
		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					cacheService.cancelDownload(item2.uri);
				}
			}
			break;
		}
		case 14:
		case 15: {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast30481");
			break;
		}
		case 16: {
			// Send a pause message if the track is the current one
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case 17: {
			// Send a stop message if the track is the current one
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		case 18: {
			if (audioService != null && playlist != null) {
				// Seek to the beginning of the track 
				boolean changed = false;
				// For the track in use the service seeks to 0 and the saved position is reset; for
				// any other track only the saved position is reset. Either way the list is redrawn
				// so the row's progress shows the change.
				boolean hasCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
				if (hasCurrentTrack) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					changed = true;
					
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					// Progress has changed -- update the view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19: {
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item2.uri);
					
					} else {
						intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, context.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
						context.startService(intent);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
	    
		return true;
	}
	
	
	// Functions for implementing View.OnClickListener interface

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
            	if (audioService != null) {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
            		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            		serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    				serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                	
                	startService(serviceIntent);
                	
                	getAnalyticsEventName();
                	getActivityTitleForAnalytics();
                	Analytics.trackEvent("Podcast", "Play", "Podcast30481");
            	}
            
            } else if (viewId == R.id.pause) {
            	if (audioService != null) {
            		Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                	startService(serviceIntent);
            	}
            
            } else if (viewId == R.id.stop) {
            	if (audioService != null) {
            		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(serviceIntent);
            	}
            
            } else if (viewId == R.id.prev) {
            	if (isPlaybackActive()) {
	            	Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            	startService(serviceIntent);
	            	
            	} else {
            		// Just update the adapter
            		if (playlist != null) {
            			playlist.previous();
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
                    	}
            		} else {
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
            	
            } else if (viewId == R.id.next) {
            	if (isPlaybackActive()) {
            		// Seek to next track in playlist
	            	Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            	startService(serviceIntent);
	            	
            	} else {
            		// Just update the adapter
            		if (playlist != null) {
            			playlist.next(Playlist.AdvanceReason.MANUAL);
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
                    	}
            		} else {
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
            	
            } else if (viewId == R.id.indicator_shuffle) {
            	String message = null;
            	Playlist.ShuffleMode mode = getShuffleMode();
            	if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            		mode = Playlist.ShuffleMode.SHUFFLE;
            		message = getString(R.string.audio_shuffle_is_on);
            	} else {
            		mode = Playlist.ShuffleMode.SEQUENTIAL;
            		message = getString(R.string.audio_shuffle_is_off);
            	}
            	
            	
            } else if (viewId == R.id.indicator_repeat) {
            	Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            	// The mode is the playlist's, so each tap moves on to the next mode.
            	switch (mode) {
            	case OFF: {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            		break;
            	}
            	case ONE_TRACK: {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            		break;
            	}
            	case ALL_TRACKS: {
            		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            		break;
            	}
            	default:
            		break;
            	}
            }

        }
    }


    /**
     * Applies results from the playlist manager. LOADED and EXPANDED take the playlist from the
     * manager's static slot, apply the default repeat and shuffle modes, sync it with the service
     * and redraw; LOADED also saves it, and EXPANDED and an expansion error hide the refresh
     * progress. NOT_LOADED means no usable saved file, so the playlist is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
    	public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
	        if ("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, so it compares the service's
				// playlist with the previous one on this screen.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
	        	Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
				Playlist storedPlaylist = Podcast30481_PlaylistManager.getLoadedPlaylist();
	        	if (storedPlaylist != null) {
					playlist = storedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					syncServicePlaylist(playlist);
					
					updateAdapter();
					savePlaylist();

                    if (updateService) {
		        		// Reset audio service playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
                    isVerboseLogging();
                    isDebugLogging();
                    isAutoPlayEnabled();
					
					supportInvalidateOptionsMenu();	// Highlight status in options menu
				}
				
	        } else if ("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No saved playlist found... expand asynchronously
	        	refreshPlaylist();
	        	
	        } else if ("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                    Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
                    Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

					Playlist newPlaylist2 = Podcast30481_PlaylistManager.getLoadedPlaylist();
					if (newPlaylist2 != null) {
						playlist = newPlaylist2;
						playlist.repeatMode = defaultRepeatMode;
						playlist.shuffleMode = defaultShuffleMode;
						syncServicePlaylist(playlist);
						
						updateAdapter();

	                    if (updateService) {
			        		// Reset audio service playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
	                    isAutoPlayEnabled();
						
						supportInvalidateOptionsMenu();	// Highlight status in options menu
					}
					hideRefreshProgress();
					
	        } else if ("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	
	        } else if ("com.mivorio.dev430593.app578365.Podcast30481.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// contain.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING: {
						hideRefreshProgress();
						break;
					}
					default:
						break;
				    }
				}
	            
	        }
		}
	}
    
    /**
     * Redraws on cache status changes, reports deletions of files in this playlist, and resyncs
     * and redraws when either cache file this screen uses finishes loading; error broadcasts with
     * a message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
    	public void onReceive(Context arg0, Intent intent) {
			isAutoPlayEnabled();
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
				
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOfUri(fromUri);
						if (index != -1) {
		        			// Inform the user that the file was deleted
							Toast.makeText(Podcast30481.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
		        		}
					}
				}
	            
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				// Sync newly loaded cache file
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30481_cache.dat"))) {
					// Sync cache state with audio service in background task
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
	            
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
	            String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
	            if (errorMsg != null && errorMsg.length() > 0) {
		            Toast.makeText(Podcast30481.this, errorMsg, Toast.LENGTH_LONG).show();
	            }
				
			}
		}
	}
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
    	public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
	        if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
	        } else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
	            
	        }
		}
	}
    
    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. State changes
     * redraw the list, position changes move the seek bar and time text, and errors replace the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
    	public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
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
				if (progressBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(formatPosition(position));
					return;
				}
				isDebugLogging();
	            
	        } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextShown();
				
	        } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
					
	        } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
	            String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
	            if (errorMsg != null) {
		            // Set a status text
			        setStatusText(errorMsg);
	            }
	            
	        }
		}

	}
    
	/**
	 * Reconciles the cache service's records with files on disk and the audio service's state,
	 * then redraws the list if anything changed. Each loop iteration checks isCancelled so
	 * onStop's cancel stops it early, and onPostExecute skips the redraw after cancellation.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast30481.this.playlist;
			AudioService audioService = Podcast30481.this.audioService;
			boolean dataChanged = false;
			final AudioCacheService cacheService = Podcast30481.this.cacheService;
			
			if (playlist != null && cacheService != null) {
				// When the cache is reported unavailable every file counts as missing, so pinned
				// items are unpinned and downloaded ones reset to NONE.
				boolean preserveCache = NetworkPolicy.isCacheAvailable();
				boolean useCellularNetwork = NetworkPolicy.isDownloadAllowed();

				if (audioService != null) {
					boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, active is false, so the
					// current-track step below is skipped for every item.
					AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();
					
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameAs(currentItem);
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned) {
									// Unpin if file was pinned but is not cached
									boolean exists = preserveCache && cachedFileExists(cacheItem.fileName);
									if (!exists) {
										cacheService.setPinned(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Pin if file was cached but is not pinned
									boolean exists = preserveCache && cachedFileExists(cacheItem.fileName);
									if (exists) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								
								// Download the file if needed
								CacheItem.CacheState state = cacheItem.state;
								// Queued files start downloading only when downloads are allowed,
								// and only for remote files that are not live streams; a PLAYING
								// or STREAMING mark on a track the service is not playing becomes
								// STOPPED.
								if (useCellularNetwork && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !sameTrack)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							
							// The track in use gets STREAMING or PLAYING from the service while
							// playing, or PAUSED when paused; a stopped service leaves its status
							// unchanged and does not count as a change.
							if (active && sameTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								dataChanged = true;
							}
						}
					}
				
				} else {
					// Without an audio service only the pin and file checks run: pinned files that
					// still exist are skipped, and unpinned entries are considered only when
					// marked DOWNLOADED.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.pinned) {
									// Unpin if file was pinned but is not cached
									boolean exists = preserveCache && cachedFileExists(cacheItem.fileName);
									if (exists) {
										continue;
									}
									cacheService.setPinned(uri, false);
								} else {
									// Pin if file was cached but is not pinned
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean exists = preserveCache && cachedFileExists(cacheItem.fileName);
									if (exists) {
										cacheService.setPinned(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
					
				}
					
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			
			return dataChanged;
		}
		
		@Override
		protected void onPostExecute(Boolean dataChanged) {
			// The list is redrawn only when the pass changed something, was not cancelled and the
			// list view still exists.
			if (!isCancelled() && dataChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
    
}
