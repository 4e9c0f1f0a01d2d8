/*
 * A podcast episode list screen that shows a playlist in a RecyclerView and turns buttons, menu
 * picks and list taps into intents and calls to an audio playback service and an audio cache
 * service. In onStart it binds both services and registers four local broadcast receivers; onStop
 * saves the playlist, cancels the cache sync, unbinds both services and unregisters the receivers,
 * so the service fields are only usable between those calls. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded from a JSON file by a playlist manager
 * service, which answers by broadcast. After such an answer the activity carries the service's
 * current track and playback state over to the new list. A background CacheSyncTask reconciles
 * each item's cache pin and state with files on disk and with the player.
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
import android.content.res.Resources;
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

public class Podcast20406 extends MivorioActivity
                            implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
	/**
	 * Gates the download entries in an episode's context menu; onCreateEpisodeMenu is the only
	 * reader, and as a static it is shared by every instance of this screen.
	 */
	private static boolean downloadEnabled;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Index used to look up this screen's activity title for share text; -1 means not yet looked
	 * up, and onCreate fills it from ActivityHelper.
	 */
	int themeIndex = -1;
	/**
	 * Request code (1, 2 or 3, the ringtone, notification and alarm groups) and list position
	 * waiting for a permission answer; -1 in both means nothing is pending, and every permission
	 * path resets them to -1 once it is done.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;
	private int lastSeekPosition = -536870913;
	private int pendingSeekPosition = -536870913;

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags decide which ringtone, notification, alarm and share entries the menus offer and
	 * whether the choices act; all start false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareInTextEnabled = false;
	private boolean shareMenuEnabled = false;

	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1; whichever of
	 * refreshList or onServiceConnected first has both a playlist and the service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;
	/**
	 * When true, track 0 is played once the playlist and the audio service are both ready;
	 * onCreate sets it false.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * True when the resource arrays describe a playlist the manager service must load or expand;
	 * it decides whether onStop saves and onRestart reloads, and it survives recreation in the
	 * saved state.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;

	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time text between visible and invisible; blinkVisible holds the
	 * state the next run applies.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Whether the options menu keeps its refresh item; set in onCreate for expandable playlists
	 * and kept across recreation.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * True while the track info dialog is meant to be on screen; OK or cancel clears it, and
	 * onCreate restores it so the dialog comes back after rotation.
	 */
	boolean showingTrackInfo;
    private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata fetch; onDestroy and the progress dialog's cancel listener cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Episode whose information is being fetched; it is saved under "GettingTrackInfo" so a fetch
	 * interrupted by recreation can restart.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Stream URL whose info fetch failed with code -1 or -3; isNewTrackInfo rejects it so that URL
	 * is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	/**
	 * Group ids tell onContextItemSelected which action was picked; the item id carries the list
	 * position. Groups 1, 2 and 3 double as permission request codes, matched as 1, 2 and 3 in
	 * checkStoragePermissionThenSet and onRequestPermissionsResult, so their values must stay in
	 * step with those switches.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_BUFFER_AND_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * bindRequested is set before bindService so a second onStart cannot bind again before the
	 * connection arrives; onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The binder only holds a reference to the service, so get() can give null; the null
			// check below then skips all playlist work.
			audioService = (AudioService) ((WeakBinder) arg1).reference.get();
			serviceBound = true;

			// Without a playlist of its own there is nothing to reconcile, but the options menu is
			// still refreshed below.
			if (playlist != null) {
				if (audioService != null) {
					Playlist fromService = audioService.getPlaylist();
					// A non-empty service playlist that is a different list is left alone, so a
					// list playing from another screen keeps playing.
					if (fromService != null && fromService.size() != 0) {
						if (playlist.isSamePlaylist(fromService)) {
							// The service already holds this playlist: use its copy.
							playlist = fromService;
							audioService.playerType = 2;
							audioService.setActive(true);

							// Let the list know (in case the cache service returned before
							// the audio service).
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(fromService);
							}
						}
					} else {
						// The service's playlist is empty -- give it ours.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}

					// Each connect starts a fresh sync so the list's cache flags reflect the
					// player as now bound.
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					// An explicit autoplay track wins over needsPlaylistRefresh; both are cleared
					// so the start happens only once.
					if (autoPlayTrack >= 0) {
						// play the track requested by the launching intent
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						needsPlaylistRefresh = false;
					} else if (needsPlaylistRefresh) {
						playTrack(0);
						needsPlaylistRefresh = false;
					}
				}
			}
			// The "go to current track" item's visibility depends on audioService, so the menu is
			// rebuilt now that the service is known.
			supportInvalidateOptionsMenu();
		}

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
        }
	};

	/**
	 * Local broadcasts stay inside this process; all four receivers register through this manager.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Connection to the cache service; it selects the cache files, hands the service to the list
	 * adapter and starts a sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName arg0, final IBinder arg1) {
			audioCacheService = (AudioCacheService) ((WeakBinder) arg1).reference.get();
			cacheBound = true;
			// This pair of file names is also selected in onStart when already bound and is
			// matched by the LOADED broadcast handler, so the three places must stay in step.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20406_cache.dat");
			// Covers the order where the audio service connected first and adopted this playlist
			// before the cache service was available.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				// The cache service returned after the audio service.
				audioService.setActive(true);
			}

			// Let the list know about the cached flags.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			// The (LoadTask) null cast selects which setCacheService overload is called, detaching
			// the adapter from the lost service.
			playlistLoadTask = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((LoadTask) null);
			}
		}
	};
 	private LoadTask playlistLoadTask;

	/**
	 * Reads the service position and reposts itself every 1000 ms on the seek bar while the
	 * service is playing; the loop ends when playback stops or when onStop sets seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// getPosition returns -1 when there is no position.
					int progress = audioService.getPosition();
					// getPosition returns -1 when there is no position. The bar then gets
					// -1 and the time text is reset to "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(FormatUtils.formatDurationMillis(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private boolean progressActive;
	private MenuItem refreshMenuItem;

	/**
	 * Finds the time view lazily, because onStop does not reset it and the layout may not have it
	 * yet.
	 */
	private void setTimeText(final String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Builds the share text "title (artist, album, date) uri", dropping empty parts, and wraps it
	 * in the listening_to string. For example title "Intro", artist "Ann", album "Live" and no
	 * date give "Intro (Ann, Live) " followed by the URI; with no title only the URI is used, and
	 * a null item gives listening_to of an empty string.
	 */
	private String formatNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				nowPlayingText = item.title;
				if (hasArtist || hasAlbum || hasDate) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasDate) {
							// The stored date text is parsed and reformatted as an abbreviated
							// local date, such as a short month name with day and year.
							Date albumDate = DateParser.parse(date);
							nowPlayingText += ", " + DateUtils.formatDateTime(this, albumDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasDate) {
							Date albumDate = DateParser.parse(date);
							nowPlayingText += ", " + DateUtils.formatDateTime(this, albumDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date albumDate = DateParser.parse(date);
						nowPlayingText += DateUtils.formatDateTime(this, albumDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					nowPlayingText += ")";
				}
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += item.uri;
			} else {
				// There is no track title.
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Records the request, then either waits on the storage permission or acts at once. If the
	 * permission is missing, a rationale dialog (whose OK repeats the request with the pending
	 * code) or a direct request is shown, and onRequestPermissionsResult finishes the job using
	 * pendingPermissionItem. If it is already granted, the code is mapped to a ringtone type and
	 * applied here.
	 */
	private void checkStoragePermissionThenSet(final int requestCode, final int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast20406.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Negative and any other button both drop the pending request, so
								// a later answer cannot act on a stale position.
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message, buttonListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			// The answer arrives later in onRequestPermissionsResult, which reads the pending
			// fields set above, so they must not be cleared here.
			return;
		}

		// Codes map to ringtone types: 1 is the ringtone, 2 the notification sound and 3 the
		// alarm; any other code does nothing.
		switch (requestCode) {
			case 1:
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent createIntent = new Intent("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.action.LOAD", null, this, Podcast20406_PlaylistManager.class);
		createIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20406_playlist.json");
		createIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(createIntent);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The fetch is over, so the running task and the pending item are cleared before the
		// dialog work is posted.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// Posted so the dialog swap runs on the main thread after the current callback has
			// returned.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Close the progress dialog
					removeDialog(PROGRESS_DIALOG_ID);
					String shoutcastInfo = "";
					// With no stream info only the item title is shown and the stream section
					// stays empty, which hides it in onPrepareDialog.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						// A non-empty song title is added as a second paragraph; for example title
						// "Radio" and song "News" give "Radio", a blank line, then "News".
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
						// Non-zero status selects the online text; the following lines add
						// listener counts, the peak, the maximum and the bitrate, each on its own
						// line.
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								   + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								   + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
								   + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
								   + newLine + getString(R.string.metadata_bitrate, info.bitrate)
						;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives;
	 * dismissing with back goes to the cancel listener.
	 */
	private void showPermissionRationale(final String message,
										 final DialogInterface.OnClickListener buttonListener,
										 final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	int trackInfoScrollY;
	/**
	 * True for a non-null URL other than the last one that failed; for example after a failure on
	 * URL U, a second request for U returns false and only the item's own data is shown.
	 */
	private boolean isNewTrackInfo(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(final String fileName) {
		// The field is copied once because CacheSyncTask calls this from a background thread while
		// onStop may null the field.
		AudioCacheService service = audioCacheService;
		return service != null && fileName != null && fileName.length() > 0
				&& new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * Asks the user to grant the system write-settings permission before a ringtone can be set. OK
	 * opens the system screen for this package with request code 50, and onActivityResult resumes
	 * the flow with the pending values; negative or cancel drops them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = position;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev430593.app578365"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, buttonListener, cancelListener);
	}

	// Brings the service's playlist state (current track, player state) over to a newly loaded playlist.
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.isEqualTo(playlist)) {
					// A service list that is neither equal nor the same playlist belongs to
					// another screen, and the method leaves the service untouched.
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if the new list has the same item there;
					// otherwise the item is searched by identity, then by URI. For example index 3
					// playing "ep4" in a reordered list where "ep4" is now at 5 yields index 5.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 from a failed search is rejected here, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the playback state lets the context menu, which reads playlist.state,
				// offer pause or stop correctly.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, so a bound service always ends up
			// holding the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Last text shown in the title view, saved as "StatusText" and reapplied in onCreate.
	 */
	private String statusText;

	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Selects the track and, if the service is bound, hands it the playlist and starts a play
	 * intent for that index. A stored cache progress of 0 or more for the item is sent as SEEK_TO
	 * so playback resumes where it stopped. If the service is null only the playlist index moves.
	 */
	private void playTrack(final int position) {
		// set the playlist position
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item comes from the adapter, not the playlist, so an index outside the adapter's
			// data gives no item and nothing plays.
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startService.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", position);
				if (audioCacheService != null) {
					int resumePosition = audioCacheService.getProgress(item.uri);
					if (resumePosition >= 0) {
						startService.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", resumePosition);
					}
				}
				startService(startService);
				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				// A play while unbound also binds, using the same play intent.
				if (!serviceBound) {
					bindRequested = true;
					bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
	 * and for the ringtone type a phone radio; each failure shows its own toast. Only when all
	 * pass is SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(final int position, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
						setRingtone.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
						setRingtone.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtone.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtone);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three ringtone types to their display names; any other value throws, and every
	 * caller passes one of the three types.
	 */
	private String getRingtoneTypeName(final int type) {
		int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Saves the track info dialog and fetch state plus the progress, refresh and title flags;
	 * onCreate reads the same keys back, including the "LastBad7Html" spelling, so they must match
	 * exactly.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the dialog is shown; otherwise the value from the
		// last restore or fetch is kept.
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the service is asked for track 0.
				startService.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				startService.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				startService(startService);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast20406");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is not playing this list, only the list's own index and highlight
			// change and nothing starts playing.
			if (isPlayingCurrentList()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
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
		} else if (id == R.id.next) {
			if (isPlayingCurrentList()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					// Force next even if repeat set to current.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			String message;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it counts as
			// OFF, so the first tap sets ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	/**
	 * Reacts to the audio service's broadcasts only while the service holds this screen's
	 * playlist, so another list's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentList()) {
				return;
			}
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in milliseconds and drives both the seek bar and the time
					// text; a missing extra gives 0.
					int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(FormatUtils.formatDurationMillis(position));
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not displayed by the activity.
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (error != null) {
					// The error text replaces the title line and is saved with the state.
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's answers: a loaded or expanded list replaces the current one
	 * and is synced with the service, a load that failed falls back to expanding from resources,
	 * and expansion results end the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old list; an empty service counts as current.
				boolean isCurrentPlaylist = audioService != null &&
											(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// A loaded list is reset to repeat OFF and given the screen's shuffle mode before
				// syncing.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Podcast20406_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshList();

					// Only the loaded case saves; the expand request already asked the manager to
					// save after expanding.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so one is built from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = audioService != null &&
											(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist list = Podcast20406_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshList();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopProgress();
			} else if ("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.ERROR".equals(action)) {
				String currentState = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (currentState != null) {
					// valueOf throws IllegalArgumentException if the STATUS text is not a
					// PlaylistStatus constant name; only ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(currentState);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Registered for the ringtone service's result and error broadcasts; neither branch changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Keeps the list in step with the cache service: status changes redraw it, deletions of this
	 * list's files show a toast, a reload of either cache file used here runs a new sync, and
	 * errors with text show a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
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
				// The toast only appears when the deleted file's URI is in this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast20406.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// Only the two cache files selected for this screen trigger a sync; other screens'
				// files are ignored.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast20406_cache.dat"))) {
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast20406.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so no runtime check
	 * is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE makes
	 * setAsRingtone refuse the ringtone type.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Ringtones need mounted external storage; any other storage state refuses them in
	 * setAsRingtone.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Reconciles each playlist item's cache entry off the main thread and reports whether anything
	 * changed, so the list is only redrawn when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast20406.this.playlist;
			AudioCacheService audioCacheService = Podcast20406.this.audioCacheService;
			AudioService audioService = Podcast20406.this.audioService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// Pins are kept only when caching is available; queued downloads are restarted
				// only when downloading is allowed.
				boolean downloadAllowed = NetworkPolicy.isCacheAvailable();
				boolean queueAllowed = NetworkPolicy.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled each item, so onStop's cancel(true) ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uriPath = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (audioCacheService.contains(uriPath)) {
							CacheItem cacheItem = audioCacheService.getItem(uriPath);
							// A pin survives only while caching is allowed and the file is on
							// disk; otherwise it is removed.
							if (cacheItem.pinned) {
								// Remove the pin if the downloaded file is missing.
								if (!(downloadAllowed && isCachedFilePresent(cacheItem.fileName))) {
									audioCacheService.setPinned(uriPath, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Found a downloaded file that is not pinned: pin it if the file exists.
								if (downloadAllowed && isCachedFilePresent(cacheItem.fileName)) {
									audioCacheService.setPinned(uriPath, true);
								} else {
									audioCacheService.setStatus(uriPath, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// Restart queued downloads; move active items that are no longer playing to STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							// Restarting a queued download does not mark a change, since the cache
							// service reports its own status changes by broadcast.
							if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on anything other than the current
								// item of the current list is stale and becomes STOPPED.
								if (!isCurrentList || !isCurrentItem) {
									audioCacheService.setStatus(uriPath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Mirror the player's state on the current item.
						if (isCurrentList && isCurrentItem) {
							boolean hasChanged = false;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(uriPath, CacheItem.CacheState.STREAMING);
									hasChanged = true;
								} else {
									audioCacheService.setStatus(uriPath, CacheItem.CacheState.PLAYING);
									hasChanged = true;
								}
							} else if (audioService.isPaused()) {
								 audioCacheService.setStatus(uriPath, CacheItem.CacheState.PAUSED);
								 hasChanged = true;
							}
							changed |= hasChanged;
						}
					}
				} else {  // playlist, no audioservice
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String albumUrl = item.uri;
						if (audioCacheService.contains(albumUrl)) {
							CacheItem cacheItem = audioCacheService.getItem(albumUrl);
							if (cacheItem.pinned) {
								// A pinned item with its file present is the one case that changes
								// nothing.
								if (downloadAllowed && isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setPinned(albumUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (downloadAllowed && isCachedFilePresent(cacheItem.fileName)) {
									audioCacheService.setPinned(albumUrl, true);
								} else {
									audioCacheService.setStatus(albumUrl, CacheItem.CacheState.NONE);
								}
							}
							// Reached for each unpinned, re-pinned or reset entry, so any of them
							// triggers a redraw.
							changed = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled sync does not touch the list, which may belong to a stopped activity.
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		// The parent activity classes come from a resource array.
		String[] parents = resources.getStringArray(R.array.activity_000_classes);
		return parents;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The static checker decides reachability for this activity under the "material" key.
		return parentLookup.isReachable(this, "material");
	}

	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static MivorioActivity.NavigationChecker parentLookup = new MivorioActivity.NavigationChecker();

	/**
	 * Builds an empty playlist with this screen's name and modes, makes it the manager's current
	 * playlist, then starts the EXPAND action with the four resource array ids and a save-after
	 * request. The progress indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * stops it.
	 */
	private void expandPlaylist() {
	    Intent localIntent = new Intent("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20406_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast20406/podcast_playlist_12";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20406_Episode";
		Podcast20406_PlaylistManager.setCurrentPlaylist(builder.build());

	    localIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20406_track_files);
	    localIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20406_track_titles);
	    localIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20406_track_descriptions);
	    localIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20406_track_types);
	    localIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20406_playlist.json");
		localIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(localIntent);
		startProgress();
	}

	/**
	 * Creates the adapter on first use or hands the existing one the current playlist and cache
	 * service, then restores the scroll position and handles a pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		} else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast20406));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}
		restoreListPosition();

		// If autoplay is set, start the requested track unless the service is
		// already busy with another playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped OR (paused AND another list), because && binds tighter than ||.
				// For example a service paused on this same list does not restart, but the
				// autoplay request is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (needsPlaylistRefresh) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so the refresh flag is left as it is.
				return;
			}
			// Reached only when the service and playlist exist; otherwise the requests stay
			// pending for onServiceConnected.
			needsPlaylistRefresh = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode fromPlaylist = Playlist.ShuffleMode.SEQUENTIAL;
		if (fromPlaylist == null) {
			if (playlist != null) {
				fromPlaylist = playlist.shuffleMode;
			} else if (audioService != null) {
				fromPlaylist = audioService.getShuffleMode();
			} else {
				fromPlaylist = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return fromPlaylist;
	}

	/**
	 * Scrolls to the index saved by saveListPosition under "listIndex" in this activity's private
	 * preferences, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null) {
			int index = sharedPref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playlist's player state name and current index; commit writes the values synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * True only when the service is bound and holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentList() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it marks the progress
	 * as pending so onCreateOptionsMenu starts it once the item exists. The pending flag is saved
	 * as "StartProgressWhenActionReady".
	 */
	private void startProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressActive = pending;
	}

	/**
	 * Also clears a pending start, so a menu built later will not show progress.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * The manager's current playlist is set to this list before the SAVE intent for the same JSON
	 * file is started; a PLAYLIST_SAVED broadcast answers.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.action.SAVE", null, this, Podcast20406_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20406_playlist.json");
		Podcast20406_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Repeat mode is stored by enum name under REPEAT_MODE in this named preferences file.
	 */
	private static final String SAVED_MODE_PREFS = "com.mivorio.dev430593.app578365.SoundBoardActivity";
	private static final String SAVED_MODE_REPEAT = "REPEAT_MODE";
	/**
	 * Applies the repeat mode to the service and the local playlist, stores it, and shows the
	 * given text if non-empty. One Toast object is reused and its text replaced, so quick taps
	 * update one toast rather than queueing several.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPref = getSharedPreferences(SAVED_MODE_PREFS, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(SAVED_MODE_REPEAT, repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			if (toast != null && toast.length() > 0) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(toast);
					statusToast.show();
				}
			}
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
		if (position != -1) {
			int group = item.getGroupId();
			switch (group) {
				case CONTEXT_MENU_GROUP_SET_RINGTONE:
					if (canSetRingtone) {
						// Without the write-settings grant the system screen comes first, and
						// onActivityResult resumes with the storage permission step.
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
					if (canSetNotification) {
						if (canWriteSettings()) {
							// CONTEXT_MENU_GROUP_SET_RINGTONE + 1 and + 2 give request codes 2 and
							// 3, which map to the notification and alarm types.
							checkStoragePermissionThenSet(CONTEXT_MENU_GROUP_SET_RINGTONE + 1, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE + 1, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SET_ALARM:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(CONTEXT_MENU_GROUP_SET_RINGTONE + 2, position);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE + 2, position);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareInTextEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								String nowPlayingText = formatNowPlayingText(item2);
								if (nowPlayingText.length() == 0) {
									String text = ActivityHelper.getActivityTitle(this, themeIndex);
									nowPlayingText = getString(R.string.listening_to, text);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Only stores the item and opens the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							pendingTrackItem = item2;
							showDialog(PROGRESS_DIALOG_ID);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
							// A fresh request code keeps this pending intent distinct from earlier
							// ones, so each download plays its own track when done.
							int resumeRequestCode = RequestCodes.next();
							PendingIntent resumeIntent = createPlayPendingIntent(this, playlist, position, item2.title, resumeRequestCode);
							if (resumeIntent != null) {
								// When the cache service is bound it is called directly; otherwise
								// it is started with an intent carrying the same URI and autoplay
								// request.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(item2.uri, false, true, resumeIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", resumeIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast20406");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				// Streaming and plain play share one path: the service decides how to play the
				// item.
				case CONTEXT_MENU_GROUP_BUFFER_AND_PLAY:
				case CONTEXT_MENU_GROUP_PLAY:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20406");
					break;
				case CONTEXT_MENU_GROUP_PAUSE:
					// Pause and stop only act on the current track of the list the service is
					// playing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(startService);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(startService);
						}
					}
					break;
				// For the current track the player seeks to 0 and the stored progress is reset;
				// for other tracks only the stored progress is reset, which needs the cache
				// service.
				case CONTEXT_MENU_GROUP_REWIND:
					if (audioService != null && playlist != null) {
						boolean updateList = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							updateList = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							updateList = true;
						}
						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item2.uri);
							} else {
								Intent cancelIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cancelIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", item2.uri);
								startService(cancelIntent);
							}
						}
					}
					break;
				// Unknown groups go to the superclass, which reports whether it handled them.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
        return super.onContextItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the grant now present, the storage permission step runs for the saved
				// position; if the grant is still missing the request is dropped.
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
					checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionItem);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onDestroy() {
		// The running fetch is cancelled so its callback cannot reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share is shown as an always-visible action with its icon when enabled and removed
		// otherwise.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A progress start that came before the menu existed is applied now that the refresh item
		// can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			Playlist currentPlaylist = this.playlist;
			boolean visible = false;
			if (currentPlaylist != null && audioService != null) {
				boolean isThisList = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int position = this.playlist.getCurrentIndex();
				if (isThisList && position != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		Intent intent = null;
		boolean handled = true;
		switch (itemId) {
			// The scroll position is saved first so the rebuilt list returns to it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast20406");
				break;
			case R.id.share:
				String shareText = "";
				// The service's now-playing text is used unless it equals the no_track string, and
				// the current item's URI is appended; otherwise the local current item is
				// formatted, and failing both the activity title is shared.
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = formatNowPlayingText(currentItem);
				}
				if (shareText.length() == 0) {
					String text = ActivityHelper.getActivityTitle(this, themeIndex);
					shareText = getString(R.string.listening_to, text);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					int position = playlist.getCurrentIndex();
					// The break inside the if leaves the switch, so the toast below only appears
					// when there is no current track of this list.
					if (isThisList && position != -1) {
						Intent gotoTrackIntent = new Intent(this, Podcast20406_Episode.class);
						gotoTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						gotoTrackIntent.putExtra("TRACK_INDEX", position);
						Podcast20406_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(gotoTrackIntent);
						break;
					}
				}
				Toast.makeText(Podcast20406.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, view);
	}

	@Override
	public final void onEpisodeClick(final int position) {
		if (position < 0) {
	    	return;
	    }
		Intent intent = new Intent(this, Podcast20406_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast20406_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Builds the long-press menu for one row; each entry's item id is the position so
	 * onContextItemSelected can find the row. Remote, non-local, uncached items get download and
	 * stream entries; others get play, pause, stop and delete based on the playlist's stored
	 * state. Without the cache service only the header and share remain.
	 */
	@Override
	public final void onCreateEpisodeMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isCurrent;
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheState state;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing, and download-and-play is also withheld while streaming. For
						// example a streaming item gets "download" but not "download and play" or
						// "stream".
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_MENU_GROUP_BUFFER_AND_PLAY, position, 0, R.string.audio_context_menu_stream);
					}
					// Pause needs the live player to be playing this row; stop also accepts
					// paused, and rewind then needs a live position above 0.
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					// This branch uses the playlist's stored state, which syncWithServicePlaylist
					// copies from the service.
					AudioService.PlaybackState state = playlist.state;
					// Play is offered on any other row, and on the current row unless it is
					// playing.
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareInTextEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case PROGRESS_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, and removeDialog discards the
				// managed dialog so it is not restored with the activity.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
							// Restore the saved scroll position once laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams are queried for stream info unless their URL failed before, in
				// which case the dialog opens with only the item's own data.
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						pendingTrackItem = item;
						RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -1 and -3 mark the url as bad, so it is not fetched again.
								if ((code == -3) || (code == -1)) {
									lastBadHtml = url;
								}
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(PROGRESS_DIALOG_ID);
						// An empty or missing title in the result falls back to the item title; a
						// null result leaves album, artist and year empty.
						trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG_ID);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a null
						// or empty folder opens "ep1.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							// Posted so the dialog swap happens after onPrepareDialog has
							// returned.
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(PROGRESS_DIALOG_ID);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}
				StreamMetadataTask urlTask = new StreamMetadataTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item, as after recreation without a fetch in progress, closes the
			// progress dialog and shows an error toast.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG_ID);
						Toast.makeText(Podcast20406.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20406_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int swatchColor;

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleTextColor) {
		// -1 keeps the previously stored color.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets up the list, restores dialog and flag state, reads the autoplay request on a fresh
	 * start, then loads, builds or waits on the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20406_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = ActivityHelper.getActivityIndex(this);
		}

		// True when the info dialog was showing or a fetch was still pending; it forces a fresh
		// load below.
		boolean restoreTrackInfo = false;
		if (savedInstanceState != null) {
			restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistRefresh = false;
		// When the manager is already loading, this screen waits for its broadcast instead of
		// starting another load.
		if (!Podcast20406_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast20406_track_types,
					R.array.Podcast20406_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the int product fits and is
				// widened to long. A max age of 0 is passed while track info is being restored.
				long maxAge = (showingTrackInfo || restoreTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expansion is built directly from the four resource
				// arrays and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast20406/podcast_playlist_12";
				builder = builder.addTracks(this,
						R.array.Podcast20406_track_files,
						R.array.Podcast20406_track_titles,
						R.array.Podcast20406_track_descriptions,
						R.array.Podcast20406_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20406_Episode";
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast20406_track_types,
						R.array.Podcast20406_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows progress for an expansion already in flight, since its broadcast will stop it.
			if (Podcast20406_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The default display's rotation is recorded; it stays -1 if no display is returned.
			displayRotation = display.getRotation();
		}
	}

	private int displayRotation = -1;

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bound without starting it, so the audio service's life follows this binding and explicit
		// play intents.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20406_cache.dat");
			}
		}
        // Receivers are registered only when their field is null, and onStop unregisters and nulls
        // each one, so start and stop stay paired.
        if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
        if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast20406.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves unless the manager is already saving or expanding, which would save itself.
		if (playlistExpandable) {
			if (!Podcast20406_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even if the connection has not arrived yet, because bindService already
		// registered it.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The adapter is detached from the cache service before the binding is dropped, so rows do
		// not read a service that is going away.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((LoadTask) null);
		}
		// Asks the cache service to save its data before unbinding.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling the views makes them be looked up again, and a null seekBar ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here lets refreshList return to the same row after the screen comes back.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's stored status decides: EXPANDED repeats the
		// expansion, SAVED reloads with a one-day max age, and other states do nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast20406_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change and cleared again in the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds an AudioService PLAY intent with the track index, player type, playlist id, manager
	 * prefix, a non-empty title, and a pending intent that runs the manager's load of the same
	 * JSON file, stored under PLAYLIST_LOAD_INTENT.
	 */
	private static Intent createPlayIntent(final Context packageContext, final Playlist playlist, final int currentTrackIndex, final String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, packageContext, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", currentTrackIndex);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast20406_PlaylistManager.getPackagePrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
		}
		Intent loadResponseIntent = Podcast20406_PlaylistManager.createLoadIntent(packageContext, "Podcast20406_playlist.json");
		// A new request code keeps each load pending intent separate, since pending intents that
		// differ only in extras would otherwise match and reuse the first one's extras.
		PendingIntent responseBack = PendingIntent.getService(packageContext, RequestCodes.next(), loadResponseIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", responseBack);
		return intent;
	}

	/** Builds a pending intent that starts playback of the given track in the audio service.
	 * @param playlist current playlist
	 * @param currentTrackIndex track position in the playlist
	 */
	static PendingIntent createPlayPendingIntent(final Context packageContext, final Playlist playlist, final int currentTrackIndex, final String title, final int requestCode) {
		// With flags 0 an existing matching pending intent is returned without new extras, so the
		// caller's unique requestCode is what keeps each track's play intent distinct.
		return PendingIntent.getService(packageContext, requestCode, createPlayIntent(packageContext, playlist, currentTrackIndex, title),  0);
	}
}
