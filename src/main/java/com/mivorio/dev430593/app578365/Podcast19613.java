/*
 * Shows a podcast's episode list and drives playback of it through a bound audio service and a
 * bound audio cache service. Unless the playlist manager service is already busy, onCreate either
 * builds the playlist from resource arrays or asks that manager to load or expand it; the
 * manager's broadcasts later replace the playlist field and rebuild the list. onStart binds both
 * services and registers four local broadcast receivers, and onStop unbinds and unregisters them.
 * When a service connects, the activity reconciles its playlist with the one the service holds and
 * runs a background task that brings cache records in line with files on disk and the player's
 * state. Episode context menus, toolbar buttons and options items become service intents or direct
 * service calls, and a two-stage dialog flow (progress dialog 3, then info dialog 2) shows track
 * metadata fetched by async tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * row-menu listener; each row handler receives a playlist position, which the code uses as the
 * track index.
 */
public class Podcast19613 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();
    /**
     * -1 until onCreate replaces it with ActivityHelper.getActivityIndex; the share actions pass
     * it to ActivityHelper.getActivityTitle for the fallback text.
     */
    int themeColor;
    private View infoDialogView;
    private Toast toast;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Gates the download entries (groups 11 and 12) of the episode context menu; being static, one
     * value holds for every instance.
     */
    private static boolean downloadMenuEnabled;
    /**
     * The constructor sets these four to false; the ringtone, notification and alarm context
     * actions (groups 1 to 3) and the share entry (group 4) run only when the matching flag is
     * true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise it removes the
     * item.
     */
    private boolean shareMenuVisible;
    private boolean blinkOn;
    private int unsetTrackIndex;
    private int unsetSeekPosition;
    private boolean playlistExpandable;
    /**
     * Ringtone request code (1 to 3) and playlist index, held across the rationale dialog, the
     * runtime permission prompt and the write-settings screen; -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionItem;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in progress is also released.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    /**
     * Same pairing for the cache service: audioCacheStarted marks that onStart started and bound
     * it, audioCacheBound that the connection arrived.
     */
    private boolean audioCacheStarted;
    private boolean audioCacheBound;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true and autoPlayTrack is -1, track 0 is played once the player service and the list
     * are ready; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Remembers that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can expand it then. Survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none. setupList or
     * the player connection plays it once and resets it to -1.
     */
    private int autoPlayTrack;
    private Playlist playlist;
    private PlayerType playerType;
    private AudioService audioService;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in the constructor on the thread that builds the activity; the info-dialog flow
     * posts its view updates through it.
     */
    private final Handler handler;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    /**
     * The metadata task feeding dialog 2; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    private LoadTask metadataTask;
    private CacheSyncTask cacheSyncTask;
    private Blinker blinkController;
    private Runnable progressRunnable;
    /**
     * Contents of track info dialog 2. The metadata callbacks fill them, and they are saved and
     * restored across recreation under the TrackInfo* keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int infoScrollY;
    /**
     * True while dialog 2 should show content; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata the progress dialog is fetching; saved as GettingTrackInfo so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose info fetch failed with code -3 or -1; isNewTrackInfo skips
     * a new fetch for it. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static final String ANALYTICS_ACTIVITY_TYPE = "Podcast";
    /**
     * Keys in the activity's private preferences, written by saveListPosition; only LIST_INDEX is
     * read back here.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Rotation of the default display, recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Last color other than -1 passed to onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    /**
     * Both ServiceConnection objects are built once here, so the same instance passed to
     * bindService is later the one handed to unbindService.
     */
    public Podcast19613() {
        themeColor = -1;
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        unsetTrackIndex = -536870913;
        unsetSeekPosition = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = false;
        shareMenuVisible = false;
        blinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Connection to the playback service. On connect it decides whose playlist the list shows,
        // starts a cache sync and fires any pending auto-play.
        playerConnection = new ServiceConnection() {
			public void onServiceConnected(final ComponentName name, final IBinder binder) {
				// The binder must be a WeakBinder holding the service; any other binder type
				// throws ClassCastException, and a cleared reference leaves audioService null so
				// the block below is skipped.
				audioService = (AudioService) ((WeakBinder) binder).reference.get();
				serviceBound = true;
				if (playlist != null && audioService != null) {
					Playlist service = audioService.getPlaylist();
					// A null or empty service playlist counts as none, so ours is handed over in
					// the else branch.
					if (service != null && service.size() != 0) {
						// If the service holds the same playlist, the activity adopts the
						// service's instance so rows show its live current index and state; a
						// different non-empty playlist is left alone and keeps playing.
						if (playlist.isSamePlaylist(service)) {
							playlist = service;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(service);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					// Runs after the playlist choice above, so the sync sees the playlist the list
					// will show.
					startCacheSync();
					// An explicit index wins over autoPlayPending, and both are cleared so the
					// auto-play fires at most once. Example: AutoPlayTrack=2 plays track 2 and
					// sets autoPlayTrack to -1.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track
				// now that the service is known.
				supportInvalidateOptionsMenu();
			}
			
			public void onServiceDisconnected(final ComponentName name) {
				serviceBound = false;
			}
		};
        // Connection to the cache service. It points the service at its two cache files, hands it
        // to the adapter and starts a sync.
        cacheConnection = new ServiceConnection() {
			public void onServiceConnected(final ComponentName name, final IBinder binder) {
				audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
				audioCacheBound = true;
				// A LOADED broadcast for either of these file names triggers a further sync in
				// AudioCacheServiceReceiver.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast19613_cache.dat");
				// Reactivates the player only when it is playing this screen's playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheService(audioCacheService);
				}
				startCacheSync();
			}
			
			public void onServiceDisconnected(final ComponentName name) {
				audioCacheBound = false;
				metadataTask = null;
				// The adapter lets go of the disconnected service.
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheService((LoadTask) null);
				}
			}
		};
        // Toggles the current-time label between visible and invisible on each tick, so it
        // blinks. blinkOn records the state for the next tick.
        blinkController = new Blinker(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
        // Shows the service's position on the seek bar and label, then reschedules itself every
        // 1000 ms through seekBar.postDelayed while the service reports playing; once playback
        // stops the chain ends until the runnable is posted again. A position of -1 shows as 0:00.
        progressRunnable = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
						}
						else {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no color was extracted, so the previous value is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
     * value, so separate PendingIntents built here are not matched to one another by the system.
     */
    static PendingIntent createPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for the audio service carrying player type 2, the track index, the
     * playlist id when there is a playlist, the title when it is non-empty, and the playlist
     * manager's key prefix.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast19613_PlaylistManager.getKeyPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        }
        // Also carries, as an extra, a PendingIntent that starts the playlist manager on
        // Podcast19613_playlist.json, with its own request code from RequestCodes.next().
        Intent playlistLoadIntent = Podcast19613_PlaylistManager.createLoadIntent(context, "Podcast19613_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return intent;
    }

    /**
     * Builds the share sentence for an item: the title, then a parenthesised album, artist and
     * formatted date for whichever are non-empty, then the uri, all passed to the listening_to
     * string. Example: title Ep 1, album Show, no artist and no date give Ep 1 (Show), a space,
     * then the uri. Without a title only the uri is used, and with neither the format argument is
     * empty.
     */
    private String buildShareText(final AudioItem item) {
        String s = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
				final String artist = item.artist;
				final String date = item.date;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasDate = date != null && date.length() > 0;
                String augmentedTitle = title;
                Date dt = null;
				if (hasAlbum || hasArtist || hasDate) {
					augmentedTitle += " (";
					// With an album, the artist and date follow it after commas; without one, the
					// artist leads; a date alone fills the parentheses with no comma.
					if (hasAlbum) {
						augmentedTitle += album;
						if (hasArtist) {
							augmentedTitle += (", " + artist);
						}
						if (hasDate) {
							dt = DateParser.parse(date);
							augmentedTitle += (", " + DateUtils.formatDateTime(this, dt.getTime(), 524304));
						}
					}
					else if (hasArtist) {
						augmentedTitle += artist;
						if (hasDate) {
							dt = DateParser.parse(date);
							augmentedTitle += (", " + DateUtils.formatDateTime(this, dt.getTime(), 524304));
						}
					}
					else if (hasDate) {
						dt = DateParser.parse(date);
						augmentedTitle += DateUtils.formatDateTime(this, dt.getTime(), 524304);
					}
					augmentedTitle += ")";
				}
				// The title is non-empty in this branch, so a space always separates the text from
				// the uri.
				if (augmentedTitle.length() > 0) {
					augmentedTitle += " ";
				}
				augmentedTitle += item.uri;
				s = augmentedTitle;
			}
			else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, s);
	}

	/**
	 * Posted when dialog 3 opens without a track: closes the progress dialog and shows dialog 2
	 * titled no_track with every other field blank. The weak reference lets a destroyed activity
	 * be collected; the runnable then does nothing.
	 */
	static class NoTrackRunnable implements Runnable
	{
		WeakReference<Podcast19613> activityRef;
		
		NoTrackRunnable(final Podcast19613 activity) {
			activityRef = new WeakReference<Podcast19613>(activity);
		}
		
		@Override
		public void run() {
			Podcast19613 activity = activityRef.get();
			if (activity != null) {
				activity.removeDialog(3);
				activity.trackInfoTitle = activity.getString(R.string.no_track);
				activity.trackInfoAlbum = "";
				activity.trackInfoArtist = "";
				activity.trackInfoYear = "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = "";
				activity.infoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		}
	}
	
	/**
	 * Receives metadata for a track that is not a live stream. Artist, album and year come from
	 * the metadata, while the title and description come from the playlist item; the progress
	 * dialog is then swapped for dialog 2.
	 */
	static class TrackInfoCallback implements TrackInfoListener
	{
		WeakReference<Podcast19613> activityRef;
		AudioItem item;
		
		TrackInfoCallback(final Podcast19613 activity, final AudioItem item) {
			activityRef = new WeakReference<Podcast19613>(activity);
			this.item = item;
		}
		
		@Override
		public void onTrackInfo(final TrackInfo metaData) {
			Podcast19613 activity = activityRef.get();
			if (activity != null) {
				// Clearing infoTask and pendingTrackItem first marks the fetch as finished, so a
				// later cancel of the progress dialog does nothing and the item is no longer saved
				// as in progress.
				activity.infoTask = null;
				activity.pendingTrackItem = null;
				activity.trackInfoTitle = item.title;
				activity.trackInfoArtist = metaData.artist;
				activity.trackInfoAlbum = metaData.album;
				activity.trackInfoYear = metaData.year;
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.infoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.removeDialog(3);
				activity.showDialog(2);
			}
		}
	}
	
	/**
	 * Receives the result of a live stream's remote info fetch and hands it to showTrackInfoAsync.
	 */
	static class ExpandCallback implements RemoteTrackInfoTask.DownloadListener
	{
		WeakReference<Podcast19613> activityRef;
		AudioItem item;
		
		ExpandCallback(final Podcast19613 activity, final AudioItem item) {
			activityRef = new WeakReference<Podcast19613>(activity);
			this.item = item;
		}
		
		@Override
		public void onStreamInfo(final StreamInfo info) {
			Podcast19613 activity = activityRef.get();
			if (activity != null) {
				activity.showTrackInfoAsync(item, info);
			}
		}
		
		@Override
		public void onError(final String url, final int code) {
			Podcast19613 activity = activityRef.get();
			// Only codes -3 and -1 keep the url; any other code drops it.
			if (activity != null && (code == -3 || code == -1)) {
				activity.lastBadHtml = url;
			}
		}
	}
	
	/**
	 * Posted when a bundled asset cannot be opened: shows dialog 2 with the item's own title and
	 * description and blank metadata.
	 */
	static class AssetErrorRunnable implements Runnable
	{
		WeakReference<Podcast19613> activityRef;
		AudioItem item;
		
		AssetErrorRunnable(final Podcast19613 activity, final AudioItem item) {
			activityRef = new WeakReference<Podcast19613>(activity);
			this.item = item;
		}
		
		@Override
		public void run() {
			final Podcast19613 activity = activityRef.get();
			if (activity != null) {
				activity.removeDialog(3);
				activity.trackInfoTitle = item.title;
				activity.trackInfoAlbum = "";
				activity.trackInfoArtist = "";
				activity.trackInfoYear = "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.infoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		}
	}
	
	/**
	 * Reconciles each playlist entry's cache record with the files on disk and with the player's
	 * state, off the main thread; returns whether any record changed so onPostExecute can redraw
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		protected Object doInBackground(final Object[] array) {
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast19613.this.playlist;
			AudioService audioService = Podcast19613.this.audioService;
			boolean changed = false;
			final AudioCacheService cacheService = audioCacheService;
			if (playlist != null && cacheService != null) {
				// Both policy flags are read once per run, so one pass works from a single view of
				// them.
				final boolean cacheUsable = NetworkPolicy.isCacheAvailable();
				final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (audioService != null) {
					// When the service plays another playlist, theTrack is AudioItem.empty() and
					// the samePlaylist checks below decide each branch without relying on theOne.
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem theTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					changed = false;
					// The loop ends early once the task is cancelled, as onStop does.
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem track = playlist.getItem(i);
						if (track == null) continue;
						final String uri = track.uri;
						final boolean theOne = track.isSameAs(theTrack);
						if (cacheService.contains(uri)) {
							final CacheItem item = cacheService.getItem(uri);
							// Pinned records are unpinned when the cache is unusable or their file
							// is gone. Unpinned DOWNLOADED records are pinned when the file
							// exists, otherwise reset to NONE.
							if (item.pinned) {
								if (!(cacheUsable && cachedFileExists(item.fileName))) {
									cacheService.setPinned(uri, false);
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheUsable && cachedFileExists(item.fileName)) {
									cacheService.setPinned(uri, true);
								}
								else {
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							final CacheItem.CacheState state = item.state;
							// QUEUED entries start downloading when policy allows, except local
							// tracks and live streams. A record left PLAYING or STREAMING on any
							// row other than the one the service is on is marked STOPPED.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (track.isRemote() && !track.type.isLiveStream()) {
									cacheService.download(track.uri, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !theOne)) {
								cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current track gets STREAMING or PLAYING while it plays and
						// PAUSED while paused; when it is neither, its record is left as it is.
						// Example: the service paused on row 4 sets row 4 to PAUSED and changed to
						// true.
						if (samePlaylist && theOne) {
							CacheItem.CacheState newState;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								}
								else {
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							cacheService.setStatus(uri, newState);
							changed = true;
						}
					}
				}
				else {
					final int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem track = playlist.getItem(i);
						if (track == null) continue;
						final String uri = track.uri;
						if (!cacheService.contains(uri)) continue;
						final CacheItem item = cacheService.getItem(uri);
						if (item.pinned) {
							if (cacheUsable && cachedFileExists(item.fileName)) {
								continue;
							}
							cacheService.setPinned(uri, false);
						}
						else {
							if (item.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (cacheUsable && cachedFileExists(item.fileName)) {
								cacheService.setPinned(uri, true);
							}
							else {
								cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}
			return changed;
		}
		
		protected void onPostExecute(final Object result) {
			// A cancelled run or one with no changes leaves the list as it is.
			if (!this.isCancelled() && (Boolean) result && Podcast19613.this.recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		protected void onCancelled() {
		}
	}
	
	/**
	 * Reacts to cache service broadcasts: STATUS_CHANGE redraws the list, DELETED warns only when
	 * the uri belongs to this playlist, LOADED of either cache file resyncs and redraws, and ERROR
	 * shows its message when non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(final Context receiverContext, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
            else if (!("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                    final String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                    if (from != null && from.length() > 0 && playlist != null && playlist.indexOfUri(from) != -1) {
                        Toast.makeText(Podcast19613.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                    final String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                    // Only the two files selected in the cache connection count; a LOADED
                    // broadcast for another file is ignored.
                    if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast19613_cache.dat"))) {
                        startCacheSync();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast19613.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			}
		}
	}
	
	/**
	 * True only when the player service is bound and its playlist is this screen's playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Updates the list and progress from player broadcasts, but ignores every broadcast while the
	 * service plays some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing seek position reads as 0 and shows 0:00.
					int seekPos = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(FormatUtils.formatDurationMillis(seekPos));
				}
			}
			else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text is not shown in this list.
			}
            else if (!"com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
                // The error text replaces the title line through setStatusText, which also keeps
                // it for the saved state.
                final String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the field with
	 * repeat forced OFF and the shuffle mode from getShuffleMode, picks up the service's position,
	 * rebuilds the list, and is handed to the service when the service held the old playlist or
	 * none.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares against the playlist the
				// service may hold now; a service with no playlist counts as the same.
				final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode defShuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast19613_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defShuffleMode;
					restorePlaybackState(playlist);
					setupList();
					// The expanded branch below does not save; expandPlaylist already sets
					// SAVE_AFTER_EXPANDING on its request.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
            else if ("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode defShuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast19613_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defShuffleMode;
                    restorePlaybackState(playlist);
                    setupList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion is over, so the refresh spinner is collapsed whether or not a playlist
                // arrived.
                hideRefreshAction();
            } else if (!"com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                if (status != null && PlaylistStatus.ERROR_EXPANDING == PlaylistStatus.valueOf(status)) {
                    hideRefreshAction();
                }
            }
		}
	}

	// Carries the service's current track and player state over to a freshly loaded playlist.
	private void restorePlaybackState(final Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. A service with no playlist simply
		// receives newPlaylist.
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// When the service's playlist equals the old field, the index search is skipped;
				// when its identity differs from the new playlist, the method returns before
				// handing anything over.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if the same item sits there; otherwise the item
					// is looked up by value, then by uri. Example: the service is on index 3 and a
					// new episode added at the top moves that item to 4; areSame fails at 3 and
					// indexOf finds 4.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or past the end of the new list leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so rows and menus show it
				// as playing or paused.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks for the
	 * file at the path the service resolves.
	 */
	private boolean cachedFileExists(final String fileName) {
		AudioCacheService service = audioCacheService;
		return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
	}

	/**
	 * Looks the label up on first use and keeps it; a layout without time_current makes this a
	 * no-op.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Each call starts a new task and overwrites the field, so onStop cancels only the most recent
	 * one.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute((Object[]) new Void[0]);
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAgeMsecs as
	 * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED actions.
	 */
	private void startPlaylistLoad(final long maxAgeMsecs) {
		final Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.action.LOAD", null, this, Podcast19613_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19613_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
		this.startService(intent);
	}
	
	/**
	 * Clears the fetch state at once, then posts the dialog swap to the handler so the view work
	 * runs on the handler's thread. Stream info, when present, is added to the title and turned
	 * into a multi-line status block for the trackInfoShoutcast section.
	 */
	private void showTrackInfoAsync(final AudioItem item, final StreamInfo result) {
		this.infoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Podcast19613.this.removeDialog(3);
					String statusString;
					// StreamInfo.empty() is compared by reference; that value and null both give a
					// dialog with only the title.
					if (result != null && result != StreamInfo.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						// Example: item title News and song title Song A give News, two line
						// separators, then Song A.
						if (result.getSongTitle().length() > 0) {
							Podcast19613.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						}
						else {
							Podcast19613.this.trackInfoTitle = item.title;
						}
						// A non-zero status picks the online string; the listener counts and the
						// bitrate follow, one per line.
						statusString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						Podcast19613.this.trackInfoTitle = item.title;
						statusString = "";
					}
					Podcast19613.this.trackInfoShoutcast = statusString;
					Podcast19613.this.trackInfoArtist = "";
					Podcast19613.this.trackInfoAlbum = "";
					Podcast19613.this.trackInfoYear = "";
					Podcast19613.this.trackInfoDescription = item.description;
					Podcast19613.this.infoScrollY = 0;
					Podcast19613.this.showingTrackInfo = true;
					Podcast19613.this.showDialog(2);
					Podcast19613.this.isNewTrackInfo(item.uri);
				}
			});
		}
	}
	
	private void expandPlaylist() {
		// Start the PlaylistManager service to expand the playlist
		final Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19613_PlaylistManager.class);
		// Publishes a new playlist with the name and modes set here as the manager's current one,
		// then sends the four track resource arrays; the spinner stays up until PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING status arrives.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast19613/podcast_playlist_14";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19613_Episode";
		Podcast19613_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19613_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19613_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19613_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19613_track_types);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19613_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist and
	 * cache service, so the list keeps one adapter across reloads. It then restores the scroll
	 * position and runs any pending auto-play.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast19613));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped OR (paused AND a different playlist), since && binds tighter
				// than ||. Example: the service is paused on this same playlist, so nothing plays,
				// yet autoPlayTrack is still reset.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Supplies the shuffle mode given to each playlist built or loaded in this activity.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the first-visible index that saveListPosition stored, or to 0 if none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (for example an empty
	 * list), together with the playlist's state name and current index. commit writes
	 * synchronously before returning.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(LIST_INDEX, index);
					if (playlist != null) {
						edit.putString(PLAYER_STATE, playlist.state.name());
						edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle restoreState) {
        super.onRestoreInstanceState(restoreState);
    }

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receivers registered in onStart go through this manager, so their broadcasts stay
		// inside the app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast19613_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
		// relayout of itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an unset color; the activity index from ActivityHelper is used instead.
		if (themeColor == -1) {
			themeColor = ActivityHelper.getActivityIndex(this);
		}
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		// Restores the track info dialog, the failed-stream uri, any fetch in progress and the
		// toolbar state saved by onSaveInstanceState; the keys must match those written there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch; a recreated activity ignores the intent's
		// index.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is made and its result
		// is left to PlaylistManagerReceiver.
		if (!Podcast19613_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19613_track_types, R.array.Podcast19613_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. The age is 0 when the restored state had dialog 2
				// showing or a fetch pending; a fresh launch with no saved state passes 86400000.
				long maxAge = !this.showingTrackInfo && !(showingTrackInfo || gettingTrackInfo) ? 86400000L : 0L;
				startPlaylistLoad(maxAge);
			}
			else {
				// A playlist that is not expandable is built here directly from the four resource
				// arrays and shown at once, without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast19613/podcast_playlist_14";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast19613_track_files, R.array.Podcast19613_track_titles, R.array.Podcast19613_track_descriptions, R.array.Podcast19613_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast19613_Episode";
				playlist = tracksBuilder.build();
				setupList();
			}
		}
		else {
			// On a fresh launch while the manager is busy, the expandable flag is worked out here;
			// after recreation the saved values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19613_track_types, R.array.Podcast19613_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Keeps the spinner up while an expansion started earlier is still running.
			if (Podcast19613_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys control media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19613_activity_title);
	}

	private static String getEventCategory() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels any metadata fetch with interruption and drops the pending item and the player
	 * reference before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Runs in order: saves an expandable playlist unless the manager is saving or expanding,
	 * cancels the latest cache sync, unbinds the player, detaches the cache service from the
	 * adapter, asks the cache service to save, unbinds it, unregisters all four receivers, forgets
	 * cached views and collapses the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast19613_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The adapter lets go of the cache service before the service is unbound below.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((LoadTask) null);
		}
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			// Cleared so code after unbinding sees no cache service; the next onStart binds a new
			// connection.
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
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// setStatusText looks titleView up again on its next use.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Handles the player buttons. Play hands this playlist to the service and starts it at the
	 * playlist's current index, or 0 without a playlist. Prev and next go through the service only
	 * while it plays this playlist; otherwise they move the local index and redraw the list.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					this.startService(intent);
					getEventCategory();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast19613");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					final String toastStr = this.getString(R.string.audio_shuffle_is_on);
				}
				else {
					final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					final String toastStr = this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// currentMode is the playlist's mode, so a click on the repeat indicator moves on to
				// the next mode.
				final Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
					case OFF:
					{
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onCreateEpisodeMenu(final ContextMenu menu, final int position) {
		// Builds the row menu for a valid position. The group id names the action
		// onContextItemSelected runs: 11 download and play, 12 download, 13 cancel download, 14
		// stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. The item id is the
		// row position.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without a bound cache service only the share entry can be added.
			if (audioCacheService != null) {
				boolean isCurrent = true;
				// The first branch covers remote items that are neither local files nor cached;
				// the else branch covers everything else, including cached remote items.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (downloadMenuEnabled) {
						boolean canDownload = false;
						if (audioCacheService != null) {
							final CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; while it streams, download is offered but
							// download-and-play is not.
							canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
									&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
						}
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					if (audioCacheService != null) {
						final CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
						canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent stays true only when the service plays this playlist and this row
					// is its current track.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
						isCurrent = false;
					}
					// Pause needs the service playing this row; stop needs it playing or paused
					// and then adds rewind when the position is past 0.
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
						isCurrent = false;
					}
					// This branch reads the playback state stored on the playlist rather than
					// asking the service. Example: current row, state Paused, position 12000 gives
					// play, stop and rewind, but no pause.
					final AudioService.PlaybackState state = playlist.state;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items the cache holds.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateEpisodeMenu, using the item id as the playlist
	 * index. Group 6 opens the track info flow; unknown groups and item id -1 go to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					// Dialog 3's onPrepareDialog starts the fetch for this item.
					pendingTrackItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Ringtone, notification and alarm each check write-settings access first; without
				// it the system settings screen is requested, and onActivityResult continues with
				// the storage permission check once access is granted.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String text = buildShareText(track);
							// Falls back to the activity title when the share text comes back
							// empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				// Download and play skips live streams and local tracks. The play PendingIntent
				// goes straight to the cache service when it is bound, otherwise into a DOWNLOAD
				// intent with AUTOPLAY set that starts the service.
				if (playlist != null) {
					final AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isRemote() && !track.type.isLiveStream()) {
						final int requestCode = RequestCodes.next();
						final PendingIntent playIntent = createPendingIntent(this, playlist, itemId, track.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(track.uri, false, true, playIntent);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadIntent);
							}
							getEventCategory();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast19613");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download only: the same routing without a play intent, and with AUTOPLAY false.
				if (playlist != null) {
					final AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isRemote() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.download(track.uri, false);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
			// Stream and play both go through playTrack.
			case 15:
				playTrack(itemId);
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast19613");
				break;
			case 16:
				// Pause and stop act only on the row the service is currently playing from this
				// playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind seeks the service to 0 for the current row; for any other row it only
				// clears the saved progress, which needs a bound cache service.
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						rewound = true;
					}
					if (rewound) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete goes through a DELETE intent when the cache service is not bound.
				if (playlist != null) {
					final AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCachedFile(track.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Makes index current, then sends a PLAY intent with that index when both the adapter row and
	 * the service exist; otherwise only the playlist's current index changes.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				// Resumes from the progress the cache saved for this uri; a negative value adds no
				// SEEK_TO extra.
				final int savedPosition = audioCacheService.getProgress(item.uri);
				if (savedPosition >= 0) {
					intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", savedPosition);
				}
			}
			startService(intent);
			// Cleared so the next status text looks up the title view again.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// The bind happens only if no binding exists yet, which covers a play issued before
				// onStart's bind completed.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for a call ringtone, that the device has telephony; each
	 * failure shows a toast. On success SetRingtoneService receives the item, the playlist folder
	 * and the type.
	 */
	private void setRingtone(final int index, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A device without telephony cannot take a call ringtone, but notification and alarm
					// sounds are still allowed.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM to a display name; any
	 * other value throws IllegalArgumentException, so callers must pass one of those three.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Compares with the literal state string, so read-only media counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Dialog 2 inflates the info view and keeps it in infoDialogView so onPrepareDialog and
	 * onSaveInstanceState can reach its children. Dialog 3 is an indeterminate progress dialog
	 * whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: {
			final DialogInterface.OnClickListener positiveClicked = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Podcast19613.this.showingTrackInfo = false;
				}

			};
			final DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					Podcast19613.this.showingTrackInfo = false;
				}
			};
			this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info);
			builder.setView(this.infoDialogView);
			builder.setPositiveButton(android.R.string.ok, positiveClicked);
			builder.setOnCancelListener(cancelClickListener);
			dialog = builder.create();
			break;
		}
		case 3: {
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(this.getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog1) {
					// A cancel after the fetch finished does nothing, because the callbacks have
					// already cleared infoTask.
					if (Podcast19613.this.infoTask == null) {
						return;
					}
					Podcast19613.this.infoTask.cancel(true);
					Podcast19613.this.infoTask = null;
					Podcast19613.this.pendingTrackItem = null;
					Podcast19613.this.removeDialog(3);
				}

			};
			pd.setOnCancelListener(cancelListener);
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 fills its fields, hiding the heading, line and text of every empty section.
	 * Dialog 3 starts the metadata fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Leaves the dialog untouched when showingTrackInfo is false or the view was never
			// inflated.
			if (!this.showingTrackInfo) {
				return;
			}
			if (this.infoDialogView == null) {
				return;
			}
			final TextView txtTitle = (TextView)this.infoDialogView.findViewById(R.id.title_text);
			if (txtTitle != null) {
				String title = this.trackInfoTitle;
				// A null or empty title shows the track_has_no_title string.
				if (title == null || title.length() <= 0) {
					title = this.getString(R.string.track_has_no_title);
				}
				txtTitle.setText(title);
			}
			final View artistHeader = this.infoDialogView.findViewById(R.id.artist_heading);
			final View artistLine = this.infoDialogView.findViewById(R.id.artist_line);
			final TextView artistView = (TextView)this.infoDialogView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(this.trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}
			final View albumHeader = this.infoDialogView.findViewById(R.id.album_heading);
			final View albumLine = this.infoDialogView.findViewById(R.id.album_line);
			final TextView albumView = (TextView)this.infoDialogView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(this.trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}
			final View yearHeader = this.infoDialogView.findViewById(R.id.year_heading);
			final View yearLine = this.infoDialogView.findViewById(R.id.year_line);
			final TextView yearView = (TextView)this.infoDialogView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(this.trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeader = this.infoDialogView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.infoDialogView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastView = (TextView)this.infoDialogView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(this.trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}
			final View descriptionHeader = this.infoDialogView.findViewById(R.id.description_heading);
			final View descriptionLine = this.infoDialogView.findViewById(R.id.description_line);
			final TextView descriptionView = (TextView)this.infoDialogView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeader != null) {
					descriptionHeader.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(this.trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView)this.infoDialogView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// The scroll is posted so it runs after the new text is laid out,
						// restoring the offset saved in onSaveInstanceState.
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, Podcast19613.this.infoScrollY);
							}
						});
					}
				}
				// The description is the last section, so the method returns here once it has
				// text.
				return;
			}
			if (descriptionHeader != null) {
				descriptionHeader.setVisibility(View.GONE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.GONE);
			}
			if (descriptionView != null) {
				descriptionView.setVisibility(View.GONE);
			}
		}
		else if (id == 3) {
			// Without a pending track the no-track dialog is posted instead of a fetch.
			final AudioItem track = this.pendingTrackItem;
			if (track == null) {
				if (this.handler != null) {
					this.handler.post(new NoTrackRunnable(this));
				}
				return;
			}
			if (track.type.isLiveStream()) {
				// A live stream whose uri failed last time skips the remote fetch and shows its
				// plain info straight away.
				if (this.isNewTrackInfo(track.uri)) {
					this.pendingTrackItem = track;
					final ExpandCallback callback = new ExpandCallback(this, track);
					final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
					this.infoTask = remoteTask;
					remoteTask.execute(new String[] { track.uri });
				}
				else {
					this.showTrackInfoAsync(track, StreamInfo.empty());
				}
			}
			else {
				this.pendingTrackItem = track;
				final TrackInfoCallback taskDone = new TrackInfoCallback(this, track);
				if (track.isAsset()) {
					final AssetMetadataTask assetTask = new AssetMetadataTask(taskDone);
					this.infoTask = assetTask;
					try {
						final String fileName = track.uri;
						// Assets are opened relative to the playlist folder when it is non-empty.
						// Example: folder audio and uri ep1.mp3 open audio/ep1.mp3.
						final String folder = this.playlist != null ? this.playlist.folder : null;
						String path;
						if (folder == null || "".equals(folder)) {
							path = fileName;
						}
						else {
							path = folder + "/" + fileName;
						}
						final AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(path);
						assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
					}
					catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new AssetErrorRunnable(this, track));
						}
						return;
					}
				}
				else {
					final StreamMetadataTask streamTask = new StreamMetadataTask(taskDone);
					this.infoTask = streamTask;
					streamTask.execute(new String[] { track.uri });
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or a
	 * touch outside goes to cancelListener.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from checkPermissionAndSetRingtone.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_SET_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			}
			case NOTIFICATION_SET_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			}
			case ALARM_SET_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared whatever the outcome, so a denied request leaves nothing pending.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionItem = -1;
	}

	private static final int RINGTONE_SET_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SET_REQUEST_CODE = 2;
	private static final int ALARM_SET_REQUEST_CODE = 3;

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE: if missing, shows a rationale or
	 * asks the system directly with requestCode, which onRequestPermissionsResult maps back to a
	 * ringtone type; if granted, sets the ringtone at once.
	 */
	private void checkPermissionAndSetRingtone(final int requestCode, final int index) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionItem = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				final DialogInterface.OnClickListener requestSettingsClicked = 
                        new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						// Only positive goes on to the system permission request.
						case DialogInterface.BUTTON_NEGATIVE: {
							Podcast19613.this.pendingPermissionRequest = -1;
							Podcast19613.this.pendingPermissionItem = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							// pendingPermissionRequest still holds the requestCode stored at the
							// top.
							ActivityCompat.requestPermissions(Podcast19613.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast19613.this.pendingPermissionRequest);
							break;
						}
						default: {
							Podcast19613.this.pendingPermissionRequest = -1;
							Podcast19613.this.pendingPermissionItem = -1;
							break;
						}
						}
					}

				};
				final DialogInterface.OnCancelListener requestSettingsCanceled = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Podcast19613.this.pendingPermissionRequest = -1;
						Podcast19613.this.pendingPermissionItem = -1;
					}

				};
				this.showPermissionRationale(this.getString(R.string.file_save_permission_request), requestSettingsClicked, requestSettingsCanceled);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
			return;
		}
		// Permission is already granted.
		switch (requestCode) {
		case RINGTONE_SET_REQUEST_CODE: {
			this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case NOTIFICATION_SET_REQUEST_CODE: {
			this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case ALARM_SET_REQUEST_CODE: {
			this.setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionItem = -1;
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean can;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		else {
			can = true;
		}
		return can;
	}

	/**
	 * Stores the request, then shows a rationale whose OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionItem = index;
		final DialogInterface.OnClickListener requestSettingsClicked = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE: {
					Podcast19613.this.pendingPermissionRequest = -1;
					Podcast19613.this.pendingPermissionItem = -1;
					break;
				}
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
					Podcast19613.this.startActivityForResult(intent, 50);
					break;
				}
				default: {
					Podcast19613.this.pendingPermissionRequest = -1;
					Podcast19613.this.pendingPermissionItem = -1;
					break;
				}
				}
			}

		};
		final DialogInterface.OnCancelListener requestSettingsCanceled = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				Podcast19613.this.pendingPermissionRequest = -1;
				Podcast19613.this.pendingPermissionItem = -1;
			}

		};
		this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), requestSettingsClicked, requestSettingsCanceled);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case 50: {
			// Back from the write-settings screen: with access granted and a request pending,
			// continues with the storage check; otherwise drops the request.
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
					this.checkPermissionAndSetRingtone(this.pendingPermissionRequest, this.pendingPermissionItem);
				}
				break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingPermissionItem = -1;
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Negative positions are ignored. An existing episode screen on the back stack is reused.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) return;
		Intent detail = new Intent(this, Podcast19613_Episode.class);
		detail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detail.putExtra("TRACK_INDEX", position);
		// The detail screen gets the playlist through the manager's static current playlist, set
		// just before launch.
		Podcast19613_PlaylistManager.setCurrentPlaylist(playlist);
		// The interstitial helper is handed an IntentLauncher that starts the detail intent.
		AdHelper.showInterstitial(this, new IntentLauncher(this, detail));
	}

	/**
	 * Stores the text even when the view is missing, so onSaveInstanceState keeps it.
	 */
	private void setStatusText(final String statusText) {
		this.statusText = statusText;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(statusText);
		}
	}

	/**
	 * False for a null uri or for the uri of the last failed stream fetch.
	 */
	private boolean isNewTrackInfo(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so the list position survives leaving the screen.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The dialog's scroll offset is read only while dialog 2 is showing; otherwise the key is
		// not written and a restore reads 0.
		if (this.showingTrackInfo && this.infoDialogView != null) {
			final View v = this.infoDialogView.findViewById(R.id.scrollview);
			if (v != null) {
				infoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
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
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, an EXPANDED manager status triggers a new expansion and
		// SAVED a reload with a 24-hour (86400000 ms) max age; other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			final PlaylistStatus status = Podcast19613_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// goto_current_track shows only when the service plays this playlist and the playlist has
		// a current index.
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			boolean show = false;
			if (playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (samePlaylist && currentTrack != -1) {
					show = true;
				}
			}
			gotoCurrent.setVisible(show);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void hideRefreshAction() {
		// Collapses the spinner if the item exists and clears any deferred request.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void showRefreshAction() {
		// Without a menu item yet, progressWhenReady defers the spinner until onCreateOptionsMenu
		// calls this again.
		boolean needProgressView = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needProgressView = false;
		}
		progressWhenReady = needProgressView;
	}

	private void savePlaylist() {
		// Hands the playlist to the manager through its static current playlist, then starts a
		// SAVE to Podcast19613_playlist.json.
		Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.action.SAVE", null, this, Podcast19613_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast19613_playlist.json");
		Podcast19613_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Keeps share and refresh only when their flags allow; refreshMenuItem is kept so the
		// spinner methods can expand or collapse it later.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		MenuItem share;
		if (shareMenuVisible) {
			share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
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
		Intent intent;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Saves the scroll position before expanding, so the reloaded list can return to
				// it.
				saveListPosition();
				expandPlaylist();
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast19613");
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				boolean foundTrack = false;
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (samePlaylist && currentTrack != -1) {
						intent = new Intent(this, Podcast19613_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast19613_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						foundTrack = true;
					}
				}
				if (!foundTrack) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				// Share prefers the service's now-playing text plus the current uri while it is
				// active, skipping the no_track text; otherwise it uses the playlist's current
				// item; an empty result falls back to the activity title.
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildShareText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeColor));
				}
				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
	 * shared preferences file. A single Toast is reused so repeated clicks replace its text; a
	 * null or empty message, as the options-menu path passes, shows nothing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		final String toastStr = message;
		if (toastStr != null && toastStr.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastStr);
				toast.show();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The default play mode is read from the podcast preferences on each start.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds to the player once; the requested flag stops a second bind while the first is
		// still pending.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.audioCacheBound && !this.audioCacheStarted) {
			this.audioCacheStarted = true;
			final Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it outlives the binding.
			this.startService(intent);
			this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast19613_cache.dat");
		}
		// Each receiver is registered once per start with the DEFAULT category; onStop unregisters
		// and clears it, so this runs again on the next start.
		if (audioCacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}
		if (audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev430593.app578365.Podcast19613.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
	}
}
