/*
 * Shows a podcast playlist in a RecyclerView and drives playback, caching, sharing and ringtone
 * actions for its tracks through two bound services, AudioService and AudioCacheService. The
 * playlist is built straight from string-array resources, or, when those resources are expandable,
 * requested from Podcast20367_PlaylistManager with start-service intents whose results come back
 * as local broadcasts. onStart binds both services and registers four local receivers, and onStop
 * saves the playlist, unbinds and unregisters them. Each track's context menu is built from its
 * cache state and playback state. A selection goes to the bound service objects, or to service
 * intents when the cache service is not bound. A background CacheSyncTask reconciles cache entries
 * with files on disk and with the track the audio service is playing.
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
 * Show playlist; launch AudioService to play selected track.
 */
public class Podcast20367 extends MivorioActivity
            implements
                View.OnClickListener,
                PlaylistAdapter.EpisodeClickListener,
                PlaylistAdapter.OnEpisodeMenuListener
{
	/**
	 * A value of -1 means not yet resolved; onCreate fills it from
	 * ActivityHelper.getActivityIndex, and it is used to look up the activity title for fallback
	 * share text.
	 */
	int themeId = -1;
	/**
	 * Static, so it is shared by every instance; onCreateEpisodeMenu offers the Download and
	 * Download-and-play entries only when it is set.
	 */
	private static boolean downloadMenuEnabled;

	/**
	 * Static checker shared across instances; isParentReachable asks it about the "material"
	 * parent on each call.
	 */
	private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast20367_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Lowercases the fixed word and appends a suffix, so the result is always "podcast_event".
	 */
	private static String buildEventName()
	{
		String simpleName = ("Podcast").toLowerCase();
		return simpleName + "_event";
	}

	/*
	 * Pending intent that starts playback of a track of the playlist.
	 */

	static PendingIntent buildPlayPendingIntent( Context c, Playlist playlist, int trackIndex, String label, int requestCode)
	{
        // The PendingIntent takes the PLAY intent built below. With flags 0 the system hands back
        // an existing PendingIntent whose intent matches on action, component and request code,
        // keeping that one's extras. Callers therefore pass a fresh RequestCodes.next() value, so
        // each track index and title gets its own PendingIntent.
        Intent intent = buildPlayIntent(c, playlist, trackIndex, label);
        
        int flags = 0;
        PendingIntent p = PendingIntent.getService(c, requestCode, intent, flags);
        return p;
	}
	
	private static Intent buildPlayIntent( Context c, Playlist playlist, int trackIndex, String label)
	{
        // The PLAY intent carries the track index, player type 2, the playlist id when there is a
        // playlist, and the manager's action prefix. It also nests a second PendingIntent that
        // starts a Podcast20367_PlaylistManager load of the JSON playlist file.
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, c, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        	intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast20367_PlaylistManager.getActionPrefix());

		// A title extra is added only for a non-null, non-empty label, so the receiver sees no
		// TITLE key at all rather than an empty one.
		if (label != null && label.length() > 0)
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", label);

        String playlistFilename = "Podcast20367_playlist.json";

        Intent playlistIntent = Podcast20367_PlaylistManager.createLoadIntent(c, playlistFilename);
        
        // The nested PendingIntent takes its own RequestCodes.next() code, so it does not collide
        // with the outer play PendingIntent or with earlier load requests.
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT",
        		PendingIntent.getService(c, RequestCodes.next(), playlistIntent, 0));
        
        return intent;
	}

	/*
	 * OnEpisodeMenuListener
	 */

	private static final int TRACK_MENU_RINGTONE	= 1;
	private static final int TRACK_MENU_NOTIFY		= 2;
	private static final int TRACK_MENU_ALARM		= 3;
	private static final int TRACK_MENU_SHARE		= 4;
	private static final int TRACK_MENU_EPISODE		= 6;

	/**
	 * These values are menu group ids, not item ids. onCreateEpisodeMenu adds each entry with the
	 * action as groupId and the track position as itemId, and onContextItemSelected switches on
	 * getGroupId() and uses getItemId() as the track index.
	 */
	private static final int TRACK_MENU_DOWNLOAD_AND_PLAY		= 11;
	private static final int TRACK_MENU_DOWNLOAD				= 12;
	private static final int TRACK_MENU_CANCEL_DOWNLOAD			= 13;
	private static final int TRACK_MENU_STREAM					= 14;
	private static final int TRACK_MENU_PLAY					= 15;
	private static final int TRACK_MENU_PAUSE					= 16;
	private static final int TRACK_MENU_STOP					= 17;
	private static final int TRACK_MENU_REWIND					= 18;
	private static final int TRACK_MENU_DELETE				= 19;

    @Override
	public final void onEpisodeClick(int index)
	{
    	// Negative indexes, such as a click outside any row, are ignored. Before launching, the
    	// playlist is published as the manager's current playlist, so the episode screen receives
    	// the index through TRACK_INDEX and the playlist through the manager.
    	if (index < 0)
    		return;

    	Intent intent = new Intent(this, Podcast20367_Episode.class);
    	// CLEAR_TOP brings back an episode screen already in the task, closing activities above
    	// it, instead of stacking a second one.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		
		Podcast20367_PlaylistManager.setCurrentPlaylist(playlist);

		// The launch goes through AdHelper.showInterstitial with an IntentLauncher, so the episode
		// screen opens by way of the interstitial flow rather than straight away.
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Without a bound cache service nothing can be downloaded. Otherwise download is allowed in
	 * any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, STREAMING, STOPPED
	 * and PAUSED tracks can still be fetched.
	 */
	private boolean canDownloadFile(String uri)
	{
		if (cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
				&& (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
	}

	private boolean canCancelDownload(String uri)
	{
		// Cancel is offered only while a transfer is actually running; a QUEUED entry does not
		// qualify.
		return (cacheService != null) && (cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean canPlayFile(String uri)
	{
		// Streaming is offered unless the track is already streaming, downloading, downloaded or
		// playing; QUEUED and STOPPED tracks can still be streamed.
		if (cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
				&& (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
	}

	@Override
	public final void onCreateEpisodeMenu(ContextMenu menu, int position)
	{
		// With no playlist or an out-of-range position the menu is left completely empty, so not
		// even Share is added.
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null)
		{
			// This is the displayed playlist's own recorded state, not the service's; the
			// local-file branch below uses it, while the remote branch queries the service
			// directly.
			AudioService.PlaybackState mode = playlist.state;
			
			// isCurrent needs a bound service holding this same playlist, and isCurrentTrack also
			// needs the position to be that playlist's current index. isCurrentTrack is true only
			// when audioService is non-null, and the calls on audioService further down depend on
			// that.
			boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack = isCurrent && playlist.isCurrent(position);

			// Remote tracks that are neither local files nor cached get download, cancel and
			// stream options. Everything else, meaning local files, cached remote tracks and a
			// null item, falls to the play, pause, stop and delete branch.
			if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri))
			{
				if (downloadMenuEnabled)
				{
					if (canDownloadFile(item.uri))
					{
						// A track that is already streaming is not offered Download-and-play, but
						// it still gets the plain Download entry. For example, in state STREAMING
						// canDownloadFile is true and only Download is added.
						if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							menu.add(TRACK_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(TRACK_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}
				if (canCancelDownload(item.uri))
					menu.add(TRACK_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				if (canPlayFile(item.uri))
					menu.add(TRACK_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);

				if (isCurrentTrack && audioService.isPlaying())
					menu.add(TRACK_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

				// Stop and Rewind come from the service's own playing and paused flags here.
				// Rewind is offered only when the service reports a position past 0 ms.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(TRACK_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					
					if ((audioService != null) && (audioService.getPosition() > 0))
						menu.add(TRACK_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					// For a track the service is not on, Rewind appears only if the cache service
					// holds saved progress above 0 ms. Resetting that progress is all Rewind does
					// for such a track.
					boolean isAbleToRewind = false;
					if (cacheService.getProgress(item.uri) > 0)
						isAbleToRewind = true;
					
					if (isAbleToRewind)
						menu.add(TRACK_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{				
				// Play is left out only when this is the current track and the playlist state is
				// Playing; a paused, preparing or stopped current track still gets Play.
				if (isCurrentTrack && (mode == AudioService.PlaybackState.Playing))
				{
				}
				else
					menu.add(TRACK_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				
				if (isCurrentTrack)
				{
					// Pause is offered for Playing or Preparing, and Stop for any state except
					// Stopped, so a paused current track shows Play and Stop but not Pause.
					if ((mode == AudioService.PlaybackState.Playing) || (mode == AudioService.PlaybackState.Preparing))
						menu.add(TRACK_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					if (mode != AudioService.PlaybackState.Stopped)
						menu.add(TRACK_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

					if ((audioService != null) && (audioService.getPosition() > 0))
						menu.add(TRACK_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					boolean isAbleToRewind = false;
					if (cacheService.getProgress(item.uri) > 0)
						isAbleToRewind = true;
					
					if (isAbleToRewind)
						menu.add(TRACK_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}

				// Delete is offered only when a cached copy of the track exists.
				if ((item != null) && (cacheService.isCached(item.uri)))
				{
					menu.add(TRACK_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
				}					
			}
		}
		
		// Share does not depend on the cache service, so it appears even while AudioCacheService
		// is unbound.
		if ((shareEnabled))
			menu.add(TRACK_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateEpisodeMenu. A value of -1, and any
		// group not listed below, goes to the superclass. Every handled group returns true, even
		// when its preconditions fail and nothing happens.
		final int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		switch (groupId)
		{		
		default:
			return super.onContextItemSelected(item);
		case TRACK_MENU_SHARE:
		{
			// The share flag is checked again because the menu could have been built before the
			// flag changed.
			if (!shareEnabled)
				break;

			Intent intent = null;
			
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					String shareText = buildTrackDescription(selectedItem);
					
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeId));
					
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
				}
				else
				{
					Toast.makeText(this,
        					R.string.error_could_not_get_selected_item,
        					Toast.LENGTH_LONG)
        					.show();
				}
			}
			else
			{
				Toast.makeText(this,
    					R.string.error_no_playlist,
    					Toast.LENGTH_LONG)
    					.show();
			}

			if (intent != null)
				startActivity(intent);
		}
			break;

		case TRACK_MENU_RINGTONE:
		{		
			// If system settings are already writable, the flow moves straight to the
			// storage-permission step. Otherwise the user is first sent to the write-settings
			// screen, and onActivityResult resumes with the stored request code and index.
			if (ringtoneAllowed && canWriteSettings())
			{
				startRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, index);
			}
			else if (ringtoneAllowed)
			{
				requestWriteSettingsThenSet(RINGTONE_PERMISSION_REQUEST, index);
			}
		}
			break;

		case TRACK_MENU_NOTIFY:
			if (notificationAllowed && canWriteSettings())
			{
				startRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
			}
			else if (notificationAllowed)
			{
				requestWriteSettingsThenSet(NOTIFICATION_PERMISSION_REQUEST, index);
			}
			break;
		case TRACK_MENU_ALARM:
			if (alarmAllowed && canWriteSettings())
			{
				startRingtoneWithPermission(ALARM_PERMISSION_REQUEST, index);
			}
			else if (alarmAllowed)
			{
				requestWriteSettingsThenSet(ALARM_PERMISSION_REQUEST, index);
			}
			break;
		// The item is stored in pendingItem before showDialog(3) because onPrepareDialog for id 3
		// reads pendingItem to decide which metadata fetch to start.
		case TRACK_MENU_EPISODE:
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					pendingItem = selectedItem;
					showDialog(3);
				}
			}
			break;
		case TRACK_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem download_item = playlist.getItem(index);
				// Only remote, non-live tracks can be downloaded; a live stream has no finite file
				// to cache.
				if ((download_item != null) && download_item.isRemote() && !download_item.type.isLiveStream())
				{
					int service_request_code = RequestCodes.next();
					
					// The play PendingIntent is handed to the cache service so it can start
					// playback of this index once the download finishes. The unbound fallback
					// sends the same PendingIntent as AUTOPLAY_INTENT with AUTOPLAY set to true.
					PendingIntent p = buildPlayPendingIntent(this, playlist, index, download_item.title, service_request_code);					

					if (p != null)
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(download_item.uri, false, true, p);
						}
						else
						{
							// With no bound cache service the request is sent as a DOWNLOAD start
							// intent to AudioCacheService, so the action still works before the
							// binding completes.
							Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", download_item.uri);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", p);

							startService(intent);
						}

						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast20367");
					}
					else
					{
						Toast.makeText(this,
	        					R.string.error_unable_to_start_audio_service,
	        					Toast.LENGTH_LONG)
	        					.show();
					}
				}
			}
			break;
		case TRACK_MENU_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem download_item = playlist.getItem(index);
				// This entry downloads only and carries no play intent; the unbound fallback sets
				// AUTOPLAY to false.
				if ((download_item != null) && download_item.isRemote() && !download_item.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(download_item.uri, false);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", download_item.uri);
						intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
			}
			break;
		case TRACK_MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; unlike download and delete there is no
			// start-intent fallback, so it does nothing while unbound.
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case TRACK_MENU_STREAM:	// same action as TRACK_MENU_PLAY
		case TRACK_MENU_PLAY:
		{
			playTrack(index);

			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast20367");
		}
			break;
		case TRACK_MENU_PAUSE:
		{
			// Pause acts only when the chosen row is the service's current track in this same
			// playlist. It sets player type 2 and marks the service active before sending the
			// pause action to the service's own class.
			if ((audioService != null) && (playlist != null))
			{
				boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrack = isCurrent && playlist.isCurrent(index);

				if (isCurrentTrack)
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast20367.this, audioService.getClass());
					startService(intent);
				}
			}
		}
			break;
		case TRACK_MENU_STOP:
		{
			// Stop follows the same rule as Pause: it is ignored unless the chosen row is the
			// current track of the playlist the service holds.
			if ((audioService != null) && (playlist != null))
			{
				boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrack = isCurrent && playlist.isCurrent(index);

				if (isCurrentTrack)
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast20367.this, audioService.getClass());
					startService(intent);
				}
			}
		}
			break;
		case TRACK_MENU_REWIND:
		{
			// Both branches sit under the audioService check, so nothing happens while the audio
			// service is unbound. The current track is sought to 0 in the player and its saved
			// progress cleared; any other track only has its saved progress reset.
			boolean trackSet = false;
			if ((audioService != null) && (playlist != null))
			{
				boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrack = isCurrent && playlist.isCurrent(index);

				if (isCurrentTrack)
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(index), 0);
					trackSet = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(index), 0);
					
					trackSet = true;
				}
				if (trackSet)
				{
					// The adapter is redrawn so row progress indicators show the reset position.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
			break;
		case TRACK_MENU_DELETE:
		{
			AudioItem selectedItem = null;
			// The item is fetched and null-checked in one condition. Deletion goes to the bound
			// cache service, or to a DELETE start intent when unbound; a DELETED broadcast later
			// shows a toast if the track belongs to this playlist.
			if ((playlist != null) && ((selectedItem = playlist.getItem(index)) != null))
			{
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(selectedItem.uri);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", selectedItem.uri);
					
					startService(intent);
				}
			}
		}
			break;
		}

		return true;
	}

	// Preferences
	private PlayerType playerMode = PlayerType.STREAM;

	// Toast
	private Toast toast = null;

	// Audio support.
	
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	/**
	 * These codes are passed to ActivityCompat.requestPermissions and come back in
	 * onRequestPermissionsResult, where each maps to one RingtoneManager type.
	 */
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * This request code marks the return from the system write-settings screen in
	 * onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Together with pendingTrackIndex, this carries the ringtone request across permission
	 * dialogs, the settings screen and the permission result. A value of -1 means nothing is
	 * pending, and every cancel or negative path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The displayed playlist. It is replaced when the playlist manager broadcasts a load or
	 * expansion, and by the service's own instance when the audio service connects holding the
	 * same playlist.
	 */
	private Playlist playlist;

	private int pendingState = -536870913;
	private int pendingPosition = -536870913;
	
	private AudioService audioService;
	/**
	 * audioBound is set on connection, while audioBindRequested is set as soon as bindService is
	 * called. onStart checks both so it does not bind twice, and onStop unbinds when either is
	 * set.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	private AudioCacheService cacheService;
	/**
	 * Same pairing for the cache service: cacheStartRequested is set when the start and bind calls
	 * go out, and cacheBound only when the connection arrives.
	 */
	private boolean cacheBound;
	private boolean cacheStartRequested;
	/**
	 * The latest CacheSyncTask, cancelled and cleared in onStop.
	 */
	private CacheSyncTask loadTask;

	/**
	 * These flags gate the ringtone, notification, alarm and share actions in the context menu and
	 * options menu; all start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareInMenu = false;

	/**
	 * True when the track resources need expansion by the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads it, and it is kept across
	 * instance-state restore.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once both the playlist and the audio service are ready; refreshList
	 * and the audio connection clear it after acting.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set true when the activity hands over a non-configuration instance, and reset in onPause.
	 */
	private boolean retainingInstance;

	private int toolbarColor;
	private int displayRotation = -1;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips currentTimeView between visible and invisible, so repeated posts make the
	 * elapsed-time text blink; it does nothing until that view has been looked up.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable()
	{

		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}    	
    });
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	// Refresh is available.
	private MenuItem refreshItem;
	/**
	 * progressWhenReady records that a refresh spinner was requested before the refresh menu item
	 * existed, and onCreateOptionsMenu starts it later. needRefreshAction decides whether the
	 * refresh item stays in the menu.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	
	// Track properties.
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata dialog 3 is fetching; it is cleared when the result is shown, when
	 * the fetch is cancelled and in onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * The last text put in the title view, saved so onCreate can show it again.
	 */
	private String statusText;
	
	/**
	 * The metadata task that is running. Cancelling dialog 3 or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask currentTask;
	
	/**
	 * URL of the last live stream whose info fetch failed with code -3 or -1.
	 * isDifferentFromLastBad compares against it, so that stream gets an empty StreamInfo instead
	 * of a new request.
	 */
	volatile String lastBadHtml;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
	 * means none, and it is reset to -1 once used.
	 */
	private int autoPlayIndex = -1;

	private String buildTrackDescription(AudioItem selectedItem)
	{
		// The text is built as "title (artist, album, date) uri" with each missing part skipped.
		// For example, title "T", artist "A" and album "B" with no date give "T (A, B) uri". With
		// no title only the uri is used, and with neither the empty string is formatted. The
		// result is always wrapped in the listening_to string.
		String shareText = "";
		
		if ((selectedItem != null) && (selectedItem.title != null) && (selectedItem.title.length() > 0))
		{
			String artist = selectedItem.artist;
			String album = selectedItem.album;
			String releaseDate = selectedItem.date;
		
			boolean haveArtist = ((artist != null) && (artist.length() > 0));
			boolean haveAlbum = ((album != null) && (album.length() > 0));
			boolean haveDate = ((releaseDate != null) && (releaseDate.length() > 0));
			
			shareText = selectedItem.title;
			
			if (haveArtist || haveAlbum || haveDate)
			{
				shareText = shareText + " (";
				if (haveArtist)
				{
					shareText = shareText + artist;
					if (haveAlbum)
						shareText = shareText + ", " + album;
					if (haveDate)
					{
						// The release date string is parsed by DateParser and shown as an
						// abbreviated, date-only string in the device's locale.
						Date d = DateParser.parse(releaseDate);
						shareText = shareText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
				}
				else if (haveAlbum)
				{
					shareText = shareText + album;
					if (haveDate)
					{
						Date d = DateParser.parse(releaseDate);
						shareText = shareText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
				}
				else
				{
					Date d = DateParser.parse(releaseDate);
					shareText = shareText + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				}
				shareText = shareText + ")";
			}
			if (shareText.length() > 0)
				shareText = shareText + " ";
			shareText = shareText + selectedItem.uri;
			
		}
		else if ((selectedItem != null) && (selectedItem.uri != null) && (selectedItem.uri.length() > 0))
			shareText = selectedItem.uri;

		// The listening_to string resource is filled in even when shareText is empty, so the
		// caller always receives formatted text.
		return getString(R.string.listening_to, shareText);
	}
	
	private void startRingtoneWithPermission(int requestCode, int index)
	{
		// The request is recorded before any dialog so the asynchronous permission callbacks know
		// which type and track to apply.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// WRITE_EXTERNAL_STORAGE is checked because SetRingtoneService works with the track on
		// external storage. When permission is missing, the result arrives in
		// onRequestPermissionsResult under the same request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the explanation dialog comes first
			// and only its positive button sends the real request, using the stored
			// pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast20367.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
							// Placing default before BUTTON_NEGATIVE makes any non-positive button
							// drop the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
						
					},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
						
					}
					);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}			
		}
		else
		{
			// Each request code maps to a ringtone type; ringtoneTypeName accepts only these three.
			switch (requestCode)
			{
			case RINGTONE_PERMISSION_REQUEST:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The pending request is cleared only after setRingtone has run with the
			// already-granted permission.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void loadPlaylistWithMaxAge(long milliseconds)
	{
		// Asks the playlist manager to load the JSON playlist file with the given maximum age. The
		// answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
		// reloadPlaylist.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.action.LOAD", null, Podcast20367.this,
				Podcast20367_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20367_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clearing the task and pending item first ensures a later cancel of dialog 3 does not
		// cancel a finished task.
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// UI work is posted to the handler because this is called from metadata-task
			// callbacks. The runnable swaps the progress dialog (id 3) for the info dialog (id 2).
			handler.post(new Runnable(){

				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}

			});
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		// For a live stream with info, the title is the item title, a blank line, then the current
		// song; for example "Radio" with song "Tune" becomes "Radio", an empty line, "Tune".
		// Status reads online for any non-zero info.status. Artist, album and year are blanked so
		// onPrepareDialog hides those sections.
		String shoutcast = "";
		// StreamInfo.empty() is compared by reference, so only that shared instance is treated as
		// no data.
		if (info != null && info != StreamInfo.empty())
		{
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			
			int resId;
			
			if (info.status != 0)
				resId = R.string.metadata_status_online;
			else
				resId = R.string.metadata_status_offline;
			
			shoutcast = getString(resId) + newLine;
			shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The mode goes to the service and the playlist and is persisted by enum name under
	 * REPEAT_MODE in a shared preferences file, written synchronously with commit().
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String infoText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((infoText != null) && (infoText.length() > 0))
		{
			if (infoText != null && infoText.length() > 0)
			{
				// One Toast is created lazily and reused, so quick repeated taps replace its text
				// instead of queueing several toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(infoText);
					toast.show();
				}
			}
		}
	}

	private void showPermissionDialog(String title, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons, so each caller tells them apart by the
		// which argument; back or an outside tap goes to the cancel listener instead.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	private boolean isDifferentFromLastBad(String uri)
	{
		// Returns false for a null uri, so a live stream with no URL never starts a remote fetch.
		boolean isDifferent = false;
		if ((uri != null) && !uri.equals(lastBadHtml))
			isDifferent = true;
		return isDifferent;
	}

	private boolean cachedFileExists(String fileName)
	{
		// The field is read once into a local because CacheSyncTask calls this off the main thread
		// while onStop may null the field. The check is false with no service or an empty name,
		// and otherwise tests whether the file at the service's path exists.
		AudioCacheService service = cacheService;
		return (service != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(service.getFilePath(fileName)).exists();
	}

	private void setTitleText(String text)
	{
		// statusText is recorded before the view lookup so the text survives recreation even when
		// the view is missing. titleView is looked up lazily because playTrack and onStop set it
		// to null.
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void requestWriteSettingsThenSet(int requestCode, int index)
	{
		// The pending request is stored before the dialog. The positive button opens the system
		// write-settings page for this package and onActivityResult resumes; any other outcome
		// clears the request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
					
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
					
				}
				);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen, canWriteSettings() is checked again rather than
		// resultCode. The ringtone flow resumes only when both pending values are set; if
		// permission is still missing, the request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					startRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    private boolean canWriteSettings()
    {
		boolean canWrite;
		// Below API 23 (M) there is no runtime grant for system settings, so writing is assumed
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
    }
    
	private void playTrack(int index)
	{
		// The playlist's current index moves even when playback cannot start, so the list
		// highlight follows the user's choice.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		
		// Playback needs both a row item from the adapter and a bound service. The service gets
		// this playlist and player type 2 and is marked active before the PLAY intent is sent.
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
	        if (cacheService != null)
	        {
	        	// Saved cache progress becomes a SEEK_TO extra, so a partly heard episode resumes
	        	// where it stopped. A value of 0 starts from the beginning, and a negative value
	        	// adds no extra.
	        	int playFromMillis = cacheService.getProgress(item.uri);
	        	if (playFromMillis >= 0)
	        		intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", playFromMillis);
	        }

	        startService(intent);
	
			// titleView is cleared so the next setTitleText looks the view up again.
			titleView = null;
			// When the service is not yet bound, the same PLAY intent is used to bind, so
			// onServiceConnected can pick up the service after the start.
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, then telephony for ringtones. Each failure shows its own toast, and only a
		// request that passes every check reaches SetRingtoneService.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index))
					selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this,
		    					getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
		    					Toast.LENGTH_LONG)
		    					.show();
						return;
					}
					
					Intent intent = null;
					// A ringtone needs telephony; notification and alarm sounds do not.
					if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
					    // The item, playlist folder and ringtone type are passed by intent;
					    // SetRingtoneService answers with RINGTONE_SET or ERROR broadcasts to
					    // SetRingtoneReceiver.
					    intent = new Intent(this, SetRingtoneService.class);
					    
					    intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
						startService(intent);
					}
					else
					{
						Toast.makeText(this,
		    					R.string.unable_to_set_ringtone_on_wifi,
		    					Toast.LENGTH_LONG)
		    					.show();
					}
				}
				else
				{
					Toast.makeText(this,
        					R.string.error_could_not_get_selected_item,
        					Toast.LENGTH_LONG)
        					.show();
				}
			}
			else
			{
				Toast.makeText(this,
    					R.string.error_no_playlist,
    					Toast.LENGTH_LONG)
    					.show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		// Maps a RingtoneManager type to the localized noun used in the "unable to set" toasts.
		int trackTypeResId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			trackTypeResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			trackTypeResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			trackTypeResId = R.string.alarm_sound;
			break;
		default:
			// Any other type throws, so new types must be added here too.
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(trackTypeResId);
	}

	private void reloadPlaylist()
	{
		// Asks the manager to expand the playlist from the four resource arrays and save the
		// result. First, a playlist built without tracks, but with the same name, modes and detail
		// activity, is published as the manager's current playlist. The spinner runs until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Podcast20367_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.name = "Podcast20367/podcast_playlist_24";
		b.expandMode = Playlist.ExpandMode.MANUAL;
		b.shuffleMode = currentOrderMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20367_Episode";
		Podcast20367_PlaylistManager.setCurrentPlaylist(b.build());
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20367_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20367_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20367_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20367_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20367_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	
	private void refreshList()
	{
		if (trackList == null)
			return;
		// The adapter is created once, then updated in place so scroll position and view holders
		// are kept; a null cacheService does not replace the adapter's existing one.
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast20367));
		}
		else
		{
		    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		    if (adapter != null)
		    {
		    	adapter.setPlaylist(playlist);
		    	if (cacheService != null)
		    		adapter.setCacheService(cacheService);
		    }
		}
		restoreScroll();
		
		// Auto-play starts only when the service is stopped, or paused on a different playlist, so
		// it never interrupts this playlist's own paused or playing session. For example, with
		// autoPlayIndex 2 and the service paused here, nothing plays but autoPlayIndex is still
		// reset to -1.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayIndex >= 0)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isCurrent))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isCurrent))
					playTrack(0);
			}
			else
			{
				// Returning here skips the autoPlayFirst reset below, which matters only when
				// neither auto-play option is set.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private Playlist.ShuffleMode currentOrderMode()
	{
		// As written, the result is SEQUENTIAL, and onCreate, reloadPlaylist and the playlist
		// receiver apply it to every playlist they build or adopt.
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void restoreScroll()
    {
		// Reads the first fully visible row saved by saveScrollAndState from this activity's
		// private preferences, defaulting to the top.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			int firstVisible = sp.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisible);
		}
    }

	private void saveScrollAndState()
	{
		if (layoutManager != null)
		{
	    	// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
	    	// example with an empty list, and that is stored as 0 so restoreScroll gets a valid
	    	// position.
	    	int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstVisible == -1)
	    		firstVisible = 0;

	    	SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
	    	if (sp != null)
	    	{
		    	SharedPreferences.Editor e = sp.edit();
		    	if (e != null)
		    	{
		    		e.putInt("listIndex", firstVisible);
		    		
		    		if (playlist != null)
		    		{
		    			// Playback state and current index are saved next to the scroll position;
		    			// nothing at all is saved when the layout manager has not been created.
		    			e.putString("playerState", playlist.state.name());
		    			e.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
		    		e.commit();
		    	}
	    	}
		}
    }

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the bound service holds this same playlist, whatever its playback state;
		// receivers and the prev and next buttons use it to decide whether the service or the
		// local playlist should act.
		boolean isPlaying = false;
		
		if ((audioService != null) && (playlist != null))
		{
			boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (isCurrent)
				isPlaying = true;
		}
		return isPlaying;
	}
	
    private boolean hasTelephony()
    {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A null TelephonyManager counts as having telephony, so only a device that reports
    	// PHONE_TYPE_NONE is refused a ringtone.
    	return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	private void startCacheSync()
	{
		// The task is kept in loadTask so onStop can cancel it; it is started on service connect
		// and on the cache LOADED broadcast.
		loadTask = new CacheSyncTask();
		if (loadTask != null)
			loadTask.execute(new Void[0]);
	}

	// If the audio service is playing this playlist, synchronize it.
	private void syncAudioServicePlaylist(Playlist newPlaylist)
	{
		// Nothing changes without a service or a new playlist. When the service already holds this
		// same playlist under a different instance, the new playlist's current index is realigned
		// to the service's current item. The service's playback state is then copied over and the
		// new playlist handed to the service.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			
			if (audioServicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					// A service playing some other playlist is left alone; the early return also
					// skips setPlaylist.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = audioServicePlaylist.getCurrentIndex();
					// The saved index is kept only if the new playlist has the same item there.
					// Otherwise the playing item is looked up first as an item and then by uri.
					// For example, if the service is on item X at index 3 and the new list has X
					// at 5, the index becomes 5, and it stays -1 when X is gone.
					if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		// Play hands the displayed playlist to the service and starts at its current index, or 0
		// with no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast20367");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist it moves the track; otherwise only the local
			// selection moves and the list is redrawn, with no playback started.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (currentOrderMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast each time. A
			// missing playlist counts as OFF, so a tap then sets ONE_TRACK on the service alone.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20367_activity_title);
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (themeId == -1)
			themeId = ActivityHelper.getActivityIndex(this);

		boolean restoringTrackInfo;
		// Track-info and refresh state are restored before the playlist is requested, because the
		// load decision below reads showingTrackInfo and restoringTrackInfo.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a metadata fetch was cut off by recreation, so it counts
			// as restoring track info.
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch; after recreation it would replay a
		// track the user had already left.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is already loading, no second request is sent and the coming broadcast
		// supplies the playlist. Otherwise an expandable playlist is requested from the manager,
		// and a plain one is built straight from resources and shown at once.
		if (!Podcast20367_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20367_track_types, R.array.Podcast20367_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 86,400,000 ms, one day, in the normal case, and 0 when a
				// track-info dialog is showing or being restored.
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.name = "Podcast20367/podcast_playlist_24";
				Playlist.PlaylistBuilder loaded = b.addTracks(this, R.array.Podcast20367_track_files,
						R.array.Podcast20367_track_titles,
						R.array.Podcast20367_track_descriptions,
						R.array.Podcast20367_track_types);
				loaded.expandMode = Playlist.ExpandMode.MANUAL;
				loaded.shuffleMode = currentOrderMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20367_Episode";
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20367_track_types, R.array.Podcast20367_track_files);
			if (Podcast20367_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is captured once at creation.
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		// Dialog 2 holds track info. Its content is filled each time it is shown, in
		// onPrepareDialog. OK and cancel clear showingTrackInfo, so the dialog is not reopened
		// after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface d, int which)
				{
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface d)
				{
					showingTrackInfo = false;
				}

			}).create();
			break;
		case 3:
		{
			// Dialog 3 is an indeterminate progress dialog shown while metadata loads. Cancelling
			// it aborts the running task and removes the dialog so a later show builds it again.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface d)
				{
					if (currentTask != null)
					{
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share action is kept, and forced into the toolbar with its icon, only when
		// shareInMenu is set; otherwise it is removed.
		if (shareInMenu)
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
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only while the refresh action is wanted; if a spinner was requested
		// before the menu existed, it starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The task is cancelled so its callback cannot post dialogs to a destroyed activity. The
		// service reference is dropped here, while the binding itself was released in onStop.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
		{
			// Opens the episode screen for the service's current track only when the service holds
			// this playlist and a current index exists; every other case shows a toast and still
			// consumes the item.
			if ((playlist != null) && (audioService != null))
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if (isCurrent && (current != -1))
				{
					Intent intent = new Intent(this, Podcast20367_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", current);
					Podcast20367_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.refresh:
			// The scroll position is saved before expanding, so restoreScroll can return to it
			// when refreshList runs after PLAYLIST_EXPANDED.
			saveScrollAndState();
			reloadPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast20367");
			return true;
		case R.id.repeat_mode_all:
			// Repeat choices need a playlist; without one the item falls through to the
			// superclass.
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
		case R.id.share:
		{
			String shareText = "";
			// While the service is active, its now-playing text is used unless it is empty or
			// equals the no_track placeholder, followed by the current item's uri. Otherwise the
			// displayed playlist's current track is described, and as a last resort the activity
			// title.
			if ((audioService != null) && audioService.isActive())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0)
						&& !nowPlaying.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, nowPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + currentItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				shareText = buildTrackDescription(playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			return true;
		}
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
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
	public void onPause()
	{
		super.onPause();
		// The scroll position and player state are saved on every pause so restoreScroll finds
		// them on return.
		saveScrollAndState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section of dialog 2 is shown only when its text is non-empty, and otherwise
			// hidden with GONE along with its heading and divider.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it applies after the description text has
							// been laid out; before layout the ScrollView has no content height to
							// scroll into.
							scrollView.post(new Runnable() {

								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// pendingItem is read once because the task callbacks clear it.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams use RemoteTrackInfoTask unless their URL failed before, in which
				// case an empty StreamInfo shows the basic info at once. Assets go through
				// AssetMetadataTask, and anything else through StreamMetadataTask on the uri.
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastBad(item.uri))
					{
						pendingItem = item;
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {

							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code)
							{
								// Only codes -3 and -1 record the url as bad; other failures are ignored.
								if ((code == -3) || (code == -1))
									lastBadHtml = url;
							}

						});
						currentTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				pendingItem = item;
				TrackInfoListener listener = new TrackInfoListener() {

					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						currentTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {

								@Override
								public void run()
								{
									removeDialog(3);
									// The metadata title is used only when it is non-empty,
									// otherwise the item title. Null info blanks artist, album and
									// year, and the description always comes from the playlist
									// item.
									trackInfoTitle = ((info != null) && (info.title.length() > 0)) ? info.title : item.title;
									trackInfoArtist = (info != null) ? info.artist : "";
									trackInfoAlbum = (info != null) ? info.album : "";
									trackInfoYear = (info != null) ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
						}
					}

				};

				if (item.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					currentTask = task;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty playlist folder is prefixed to the asset name; for example
						// folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {

								@Override
								public void run()
								{
									removeDialog(3);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
						}
					}
					return;
				}

				StreamMetadataTask task = new StreamMetadataTask(listener);
				currentTask = task;
				task.execute(new String[] {item.uri});
				return;
			}

			// With no pending item, for example after it was cleared, the progress dialog is
			// removed and an error toast shown.
			if (handler != null)
			{
				handler.post(new Runnable() {

					@Override
					public void run()
					{
						removeDialog(3);
						Toast.makeText(Podcast20367.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}

				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The visibility rule matches the goto_current_track handler. supportInvalidateOptionsMenu
		// calls after service connect and playlist loads rerun it.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if ((playlist != null) && (audioService != null))
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if (isCurrent && (current != -1))
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_PERMISSION_REQUEST:
			// An empty grantResults means the request was interrupted and counts as a denial.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_PERMISSION_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_PERMISSION_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including denials and other request
		// codes.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion,
		// and a SAVED status a reload with a one-day maximum age; other statuses leave the list as
		// it is.
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast20367_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				reloadPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved so onCreate can treat the interrupted fetch as restoring track
		// info.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the info dialog is open; otherwise the
		// last stored trackInfoScrollY is not written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The default play mode is reread on each start so changes made in PodcastPreferences take
		// effect.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			// The START action with player type 2 is used only to bind; BIND_AUTO_CREATE creates
			// the service if needed.
			Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStartRequested)
		{
			cacheStartRequested = true;
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT asks the system to treat it at the client's importance while
			// bound.
			Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && (cacheService != null))
		{
			// If the cache is still bound, the shared cache file is selected and this screen's
			// cache file preloaded again, as cacheConnection does on a new connection.
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast20367_cache.dat");
		}
		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so a receiver is never registered twice.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, which would
		// overwrite that work.
		if (playlistExpandable && !Podcast20367_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		if (audioBound || audioBindRequested)
		{
			// unbindService is also needed when a bind was requested but has not connected yet,
			// because bindService has already been called.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null)
			adapter.setCacheService((LoadTask) null);
		// The cache service is asked to save before its binding and reference are dropped below.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheStartRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		// The spinner is collapsed so a restart does not show a stale refresh indicator; an
		// expansion still running is picked up by isExpanding in onCreate.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service holds this same playlist, so playback of
			// another playlist does not touch this list.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				int audioPlayerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();	// so item state updates
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action))
			{
		    	// Position updates need the seek bar; the time view is looked up lazily and shows
		    	// the position formatted as a duration.
		    	if (seekBar != null)
		    	{
		    		int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
		    		if (currentTimeView == null)
		    			currentTimeView = (TextView)findViewById(R.id.time_current);
		    		if (currentTimeView != null)
		    			currentTimeView.setText(FormatUtils.formatDurationMillis(position));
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
				// Service errors replace the title text instead of showing a toast, and
				// setTitleText saves them in statusText.
				String errorText = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTitleText(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// A status change redraws every row because the broadcast is handled without a
				// position here.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUriString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUriString != null && fromUriString.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUriString);
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUriString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if ((fromUriString != null) && (fromUriString.length() > 0))
				{
					// The toast is shown only for a deleted file belonging to this playlist.
					if ((playlist != null) && (playlist.indexOfUri(fromUriString) != -1))
					{
						Toast.makeText(Podcast20367.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
							.show();
					}	
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// A reload of either the shared cache file or this screen's file starts a new
				// CacheSyncTask and redraws the rows.
				if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast20367_cache.dat")))
				{
					startCacheSync();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				// Only non-empty cache error messages are shown.
				if ((error != null) && (error.length() > 0))
				{
					Toast.makeText(Podcast20367.this, error, Toast.LENGTH_LONG)
						.show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
		
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateAudioService = false;
				// This is computed before the playlist field is replaced, so it compares the
				// service's playlist with the previous one; a service with no playlist is always
				// updated.
				if (audioService != null)
					updateAudioService = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode orderMode = currentOrderMode();
				Playlist p = Podcast20367_PlaylistManager.getCurrentPlaylist();
				
				if (p != null)
				{
					// The manager's playlist is adopted with repeat reset to OFF and the current
					// order mode. It is synced with the service, shown and saved back to the JSON
					// file.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = orderMode;

					syncAudioServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the playlist is expanded from the
				// resource arrays instead.
				reloadPlaylist();
			}
			else if ("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateAudioService = false;
				if (audioService != null)
					updateAudioService = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode orderMode = currentOrderMode();
				Playlist p = Podcast20367_PlaylistManager.getCurrentPlaylist();
				
				// An expansion result is adopted like a load but not saved here, because
				// reloadPlaylist already asked the manager to save after expanding. The spinner
				// stops whether or not a playlist came back.
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = orderMode;

					syncAudioServicePlaylist(playlist);
					refreshList();
					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING is acted on, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
		}
	}

	private void startRefreshSpinner()
	{
		// When the refresh item exists, its action view is expanded now. Otherwise
		// progressWhenReady records the request so onCreateOptionsMenu starts the spinner once the
		// item is created.
		boolean saveStart = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			saveStart = false;
		}
		progressWhenReady = saveStart;
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void savePlaylist()
	{
		// The playlist is published as the manager's current playlist just before the SAVE
		// request, so the manager writes this instance to the JSON file.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20367.PlaylistManager.action.SAVE", null, Podcast20367.this,
				Podcast20367_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20367_playlist.json");
		Podcast20367_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
    
    /**
     * The binder is a WeakBinder whose reference yields the service. Disconnection only clears
     * audioBound, and audioService keeps its last value until onDestroy.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((WeakBinder) binder).reference.get();
			audioBound = true;
			if ((playlist != null) &&(audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();
	            // A service with no playlist, or an empty one, is given this playlist. If it
	            // already holds the same playlist, its instance is adopted here and in the adapter
	            // so both share one current index and state.
	            if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
	            {
	            	audioService.setPlaylist(playlist);
	    			audioService.playerType = 2;
	    			audioService.setActive(true);
	            }
	            else if (playlist.isSamePlaylist(currentPlaylist))
	            {
	            	playlist = currentPlaylist;
	    			audioService.playerType = 2;
	    			audioService.setActive(true);

	    			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
	    			if (adapter != null)
	    			{
	    				adapter.setPlaylist(currentPlaylist);
	    			}
	            }
	            // A cache sync runs on every connection with a playlist, because the current
	            // track's cache state depends on what the service is doing.
	            startCacheSync();
	            // A pending auto-play index wins over autoPlayFirst, and both are cleared once one
	            // has been used.
	            if (autoPlayIndex >= 0)
	            {
	            	playTrack(autoPlayIndex);
	            	autoPlayIndex = -1;
	            	autoPlayFirst = false;
	            }
	            else if (autoPlayFirst)
	            {
	            	playTrack(0);
	            	autoPlayFirst = false;
	            }
			}
			supportInvalidateOptionsMenu();
		}
	};

	final class CacheSyncTask extends AsyncTask
	{

		@Override
		protected Object doInBackground(Object... params)
		{
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast20367.this.playlist;
			AudioService audioService = Podcast20367.this.audioService;
			AudioCacheService cacheService = Podcast20367.this.cacheService;
			boolean cacheChanged = false;
			
			if ((playlist != null) && (cacheService != null))
			{
				// Two bits record the network policy, 0x02 for cache available and 0x01 for
				// download allowed, read back into the two booleans below.
				byte b = 0x00;
				if (NetworkPolicy.isCacheAvailable())
					b |= 0x02;
				if (NetworkPolicy.isDownloadAllowed())
					b |= 0x01;
				boolean useCache = (b & 0x02) != 0;
				boolean phoneAllowsAutoDownload = (b & 0x01) != 0;
				
				// With the audio service bound, each cached entry is reconciled: pins, DOWNLOADED
				// entries, queued downloads, and stale playing states. The current track's cache
				// state is then set from the service. Without the service, only pins and
				// DOWNLOADED entries are checked.
				if (audioService != null)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						
						if (item == null)
							continue;

						String uri = item.uri;
						
						boolean isCurrentTrack = item.isSameAs(currentItem);
						
						if (cacheService.contains(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);
							
							// A pinned entry is unpinned when caching is unavailable or its file
							// no longer exists.
							if (cacheItem.pinned)
							{
								boolean changePin = false;
								boolean canCache = useCache;

								if (useCache)
									canCache = cachedFileExists(cacheItem.fileName);
					    		
								if (!canCache)
									changePin = true;
								if (changePin)
								{
									cacheService.setPinned(uri, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean changeStatus = true;
								boolean canCache = useCache;

								if (useCache)
									canCache = cachedFileExists(cacheItem.fileName);
									
					    		if (canCache)
					    			changeStatus = false;
					    	
					    		if (changeStatus)
					    		{
					    			cacheService.setStatus(uri, CacheItem.CacheState.NONE);
					    		}
					    		else
					    		{
					    			cacheService.setPinned(uri, true);
					    		}
					    		cacheChanged = true;
							}
							CacheItem.CacheState mode = cacheItem.state;
							// Queued entries start downloading only when policy allows and the
							// track is remote and not live. PLAYING or STREAMING entries that are
							// not the service's current track become STOPPED.
							if (phoneAllowsAutoDownload && (mode == CacheItem.CacheState.QUEUED))
							{
								if (item.isRemote() && !item.type.isLiveStream())
								{
									cacheService.download(item.uri, false);
								}
							}
							else if (((mode == CacheItem.CacheState.PLAYING) || (mode == CacheItem.CacheState.STREAMING))
									&& (!isCurrent || !isCurrentTrack))
							{
								cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
						// The current track's cache state follows the service: STREAMING or
						// PLAYING while playing, and PAUSED while paused. A stopped service leaves
						// the entry as it is.
						if (isCurrent && isCurrentTrack)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								cacheChanged = true;
							}
							else if (audioService.isPaused())
							{
								cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
				else
				{
					int size = playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						
						if (item == null)
							continue;

						String uri = item.uri;
						if (cacheService.contains(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.pinned)
							{
								boolean canCache = useCache;
								if (useCache)
									canCache = cachedFileExists(cacheItem.fileName);
								// A pinned entry with a usable file is skipped with continue, so
								// cacheChanged is set only for entries that were actually changed.
								if (!canCache)
									cacheService.setPinned(uri, false);
								else
									continue;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean canCache = useCache;
								if (useCache)
									canCache = cachedFileExists(cacheItem.fileName);
									
					    		if (canCache)
					    			cacheService.setPinned(uri, true);
					    		else
					    			cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							else
								continue;
				    		cacheChanged = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				@SuppressWarnings("unused")
				AudioCacheService acs = cacheService;
			}

			return Boolean.valueOf(cacheChanged);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The background result reports whether any entry changed. Rows are redrawn only for a
			// task that was not cancelled and only while the list exists.
			Boolean changed = (Boolean)result;

			if (!isCancelled() && changed && (trackList != null))
			{
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
	}
    
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// On disconnect, the adapter is detached from the cache service so rows stop reading
			// it. The cacheService field itself stays set until onStop.
			loadingSource = null;
			
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService((LoadTask) null);
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
			cacheBound = true;
			// The shared cache file is selected and this screen's cache file preloaded; their
			// LOADED broadcasts trigger another sync.
			cacheService.switchFile("audio_cache.dat");
			cacheService.preloadFile("Podcast20367_cache.dat");
			
			// If the service already holds this playlist it is marked active, as in the audio
			// connection path.
			if ((audioService != null) && (playlist != null))
			{
           		boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
           		if (isCurrent)
           		{
           			audioService.setActive(true);
           		}
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService(cacheService);
			}
			
			// The adapter is given the service before the sync, so redraws after the sync read
			// live cache state.
			startCacheSync();
		}
	};
	private LoadTask loadingSource;

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
        	// Each run copies the service position to the seek bar and the time text. A position
        	// of -1 sets the bar to -1 and shows "0:00". While the service is playing the runnable
        	// reposts itself on the seek bar every 1000 ms, and it stops once playback stops or
        	// the seek bar or service is gone.
        	if (audioService != null)
        	{
        		if (seekBar != null)
        		{
	        		int position = audioService.getPosition();
	    	    	if (position != -1)
	    	    	{
			    		seekBar.setProgress(position);
			    		if (currentTimeView == null)
			    			currentTimeView = (TextView)findViewById(R.id.time_current);
			    		if (currentTimeView != null)
			    			currentTimeView.setText(FormatUtils.formatDurationMillis(position));
	    	    	}
	    	    	else
	    	    	{
	    	    		seekBar.setProgress(position);
	    	    		if (currentTimeView == null)
	    	    			currentTimeView = (TextView)findViewById(R.id.time_current);
	    	    		if (currentTimeView != null)
	    	    			currentTimeView.setText("0:00");
	    	    	}
	    	    
	    	    	if (audioService.isPlaying())
	    	    		seekBar.postDelayed(progressUpdater, 1000L);
        		}
        	}
		}
		
	};
}
