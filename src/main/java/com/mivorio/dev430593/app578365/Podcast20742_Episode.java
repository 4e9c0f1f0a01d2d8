/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching. In
 * onStart the activity binds to an audio playback service and an audio cache service and registers
 * three local broadcast receivers; onStop unbinds both and unregisters all three. While a service
 * is unbound its field is null, so nearly every method checks it first. Buttons, the context and
 * options menus and seek-bar drags become direct service calls, or intents started on those
 * services. The services answer with broadcasts that update the seek bar, time labels, status line
 * and menu items, and most checks compare trackIndex and the playlist with what the audio service
 * is playing.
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

public class Podcast20742_Episode extends MivorioActivity
{
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Stays -1 until onCreate looks it up; showTrack uses it only to fetch a section title for the
	 * analytics event.
	 */
	int sectionId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown. showTrack sets it only
	 * when the playlist has an item at that index, onCreate restores it from the "Track" key, and
	 * onSaveInstanceState writes it back.
	 */
	private int trackIndex = -1;
	/**
	 * Either the playlist manager's current playlist or the audio service's own instance.
	 * onServiceConnected adopts the service's instance when the two are the same playlist, so both
	 * sides then refer to one object.
	 */
	private Playlist playlist;
	private boolean showShare = true;
	private AudioService audioService;
	private TextView statusText;
	/**
	 * serviceBound turns true only once the connection delivers a live service. serviceBinding
	 * turns true when bindService is called and stays true until onStop. Together they keep
	 * onStart from binding twice and tell onStop whether unbindService is needed.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private int toolbarColor;
	/**
	 * Gates the download entries in both menus; the options menu hides download, cancel and delete
	 * unless this is true.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences on every onStart; the play button
	 * and context item 15 use it.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Same roles as serviceBound and serviceBinding, but for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
	 * use is null-checked.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * Created when the activity is constructed, on that thread; it is used only for the delayed
	 * status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioReceiver;

	/**
	 * Overwritten by applyTintColor; this initial value is kept only if the toolbar theme
	 * attribute does not resolve.
	 */
	private int tintColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable queries
	 * it.
	 */
	private static MivorioActivity.NavigationChecker parentNavHelper = new MivorioActivity.NavigationChecker();

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			// The binder carries a weak reference. If it is already cleared, the method returns
			// with serviceBound still false, and serviceBinding stays set so onStop still unbinds.
			audioService = (AudioService) ( (WeakBinder) service ).reference.get();

			if ( audioService == null )
			{
				return;
			}

			serviceBound = true;

			// Refreshes the seek bar as soon as the service is reachable, so a track that is
			// already playing shows its live position.
			refreshSeekBar();

			// With no playlist of its own yet, the screen may adopt the service's playlist. With
			// one, it reconciles its playlist with the service's.
			if ( playlist == null )
			{
				final Playlist svcPlaylist = audioService.getPlaylist();

				// Adopts the service's playlist only if it is non-empty, the service's player type
				// is 2, and the playlist was built for this activity class.
				if ( svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2 )
				{
					final String activityClassName = getClass().getName();

					// Matches when the class name equals the playlist's className or contains its
					// classNameFragment.
					if ( activityClassName.equals( svcPlaylist.className ) || activityClassName.contains( svcPlaylist.classNameFragment ) )
					{
						playlist = svcPlaylist;
						showTrack( playlist.getCurrentIndex() );
					}
				}
			}
			else
			{
				final Playlist svcPlaylist = audioService.getPlaylist();

				// An empty or missing service playlist is simply replaced by this screen's
				// playlist, with player type 2.
				if ( svcPlaylist == null || svcPlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
				}
				else
				{
					// When both describe the same playlist, the service's instance replaces the
					// local one so the current index and state are shared.
					if ( playlist.isSamePlaylist( svcPlaylist ) )
					{
						playlist = svcPlaylist;
					}
					else
					{
						final PlaybackState state = svcPlaylist.state;

						// A different playlist is replaced only when the service is idle. While it
						// is preparing, playing or paused, the other playlist keeps the service
						// and this screen only displays.
						if ( state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused )
						{
							audioService.setPlaylist( playlist );
							audioService.playerType = 2;
						}
					}
				}

				// Rebuilds the options menu, because the goto-track item's visibility depends on
				// audioService, which was null until now.
				supportInvalidateOptionsMenu();

				// If the service is paused on exactly this playlist item, the time label stops
				// blinking at once and does not wait for a STATE_CHANGED broadcast.
				if ( audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused )
				{
					final AudioItem item = playlist.getCurrentItem();

					if ( item != null && item.isSameAs( audioService.getCurrentItem() ) )
					{
						stopBlink();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			// serviceBinding is left as it is, so onStop still calls unbindService for this
			// connection.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Each run flips the time label between VISIBLE and INVISIBLE using blinkOn. It does nothing
	 * until currentTimeText has been looked up by setCurrentTime.
	 */
	private Blinker blinker = new Blinker( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeText != null )
			{
				currentTimeText.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	} );

	private boolean blinkOn;

	/**
	 * Polls the service position into the seek bar and time label, then reposts itself one second
	 * later while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( seekBar != null && audioService != null )
			{
				if ( audioService.isPlaying() || audioService.isPaused() )
				{
					// Moves the bar only when the service is on this playlist at this screen's
					// trackIndex; otherwise the bar keeps the value shown for this episode.
					final boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
					final boolean isCurrentTrack = audioService.trackIndex == trackIndex;

					if ( isCurrentPlaylist && isCurrentTrack )
					{
						final int pos = audioService.getPosition();

						// A position of 0 or less shows "0:00"; for example, 65000 is formatted by
						// formatDurationMillis.
						if ( pos > 0 )
						{
							seekBar.setProgress( pos );
							setCurrentTime( FormatUtils.formatDurationMillis( pos ) );
						}
						else
						{
							seekBar.setProgress( 0 );
							setCurrentTime( "0:00" );
						}
					}

					// The chain ends on its own: a paused service gets one update and no repost,
					// and after onStop seekBar is null, so the next run exits.
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			// As with the audio connection, the binder holds a weak reference that may already be
			// cleared.
			cacheService = (AudioCacheService) ( (WeakBinder) service ).reference.get();

			// Set even when the reference is null, so onStart's else-branch is skipped and that
			// branch's switchFile call cannot reach a null service.
			cacheBound = true;

			if ( cacheService != null )
			{
				// Selects the shared cache file, then preloads this podcast's file. onStart
				// repeats the same pair when the service is already bound.
				cacheService.switchFile( "audio_cache.dat" );
				cacheService.preloadFile( "Podcast20742_cache.dat" );

				if ( playlist != null )
				{
					final AudioItem checkItem = playlist.getItem( trackIndex );

					if ( checkItem != null )
					{
						// Now that cache status is available, the shown episode's status line and
						// download menu items are refreshed.
						updateStatusFor( checkItem.uri );

						boolean isCurrentTrack = false;

						if ( audioService != null )
						{
							final Playlist playlist2 = audioService.getPlaylist();
							isCurrentTrack = playlist.isSamePlaylist( playlist2 ) && audioService.trackIndex == trackIndex;
						}

						// Saved progress is restored only when the service is not on this track;
						// otherwise refreshSeekBar already shows the live position.
						if ( !isCurrentTrack )
						{
							restoreCachedProgress( checkItem.uri );
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Handles broadcasts from the audio service about state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			if ( "com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals( action ) )
			{
				// sState must name a PlaybackState constant; Enum.valueOf throws on null or an
				// unknown name.
				final String sState = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.STATE" );
				final int playerType = intent.getIntExtra( "com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0 );
				final AudioItem currentItem = intent.getParcelableExtra( "com.mivorio.dev430593.app578365.extra.CURRENT_ITEM" );

				boolean isSamePlaylist = true;

				// With player type 2, the broadcast counts only if this screen shows the
				// playlist's current index and the broadcast item is that same item. For other
				// player types the check on 281 fails on playerType, so the else-branch runs.
				if ( playerType == 2 )
				{
					isSamePlaylist = playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs( playlist.getCurrentItem() );
				}

				if ( playerType == 2 && isSamePlaylist )
				{
					final PlaybackState state = PlaybackState.valueOf( sState );

					updatePlayPauseButtons( state == PlaybackState.Playing );

					if ( state == PlaybackState.Playing )
					{
						refreshSeekBar();
						startBlink();

						final String currentFile = getCurrentFileUrl();
						// The cache status wins over the fallback. For example, a DOWNLOADED file
						// shows DOWNLOADED, while a file whose status is NONE shows PLAYING.
						final CacheState cacheState = resolveCacheStatus( currentFile, CacheState.PLAYING );
						showCacheStatus( cacheState );
					}
					else if ( state == PlaybackState.Paused )
					{
						stopBlink();
						showCacheStatus( CacheState.PAUSED );
					}
					else if ( state == PlaybackState.Stopped )
					{
						// A stop clears the position to 0:00 and blinks the time label. The status
						// shows the cache state, or STOPPED, which showCacheStatus renders as
						// blank.
						resetProgress();

						startBlink();

						final String currentFile = getCurrentFileUrl();
						final CacheState cacheState = resolveCacheStatus( currentFile, CacheState.STOPPED );
						showCacheStatus( cacheState );
					}
					else if ( state == PlaybackState.Preparing )
					{
						// "Buffering" appears only for remote items not in the cache; local or
						// cached items keep their current status text.
						startBlink();

						if ( playlist != null )
						{
							final AudioItem item = playlist.getItem( trackIndex );

							if ( item != null && item.isRemote() )
							{
								final boolean cached = cacheService != null && cacheService.isCached( item.uri );

								if ( !cached )
								{
									setStatusMessage( getString( R.string.buffering ) );
								}
							}
						}
					}

					// Playing can make the service's track differ from the one shown, so
					// goto-track visibility is rechecked.
					if ( state == PlaybackState.Playing )
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					// Another player type, or another track of the playlist, took over, so this
					// screen falls back to stopped controls.
					resetProgress();
					updatePlayPauseButtons( false );
					startBlink();
				}
			}
			else if ( "com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// The file URL is compared through isCurrentFile, so a missing or empty extra
				// never matches.
				final String currentFile = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FILE" );

				if ( isCurrentFile( currentFile ) )
				{
					final int pos = intent.getIntExtra( "com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0 );

					// getSeekBar fills the seekBar field when needed, so the field is non-null
					// inside this block.
					if ( getSeekBar() != null )
					{
						seekBar.setProgress( pos );
						setCurrentTime( FormatUtils.formatDurationMillis( pos ) );
					}

					if ( cacheService != null )
					{
						// Stores the position so restoreCachedProgress and refreshSeekBar can show
						// it later when the track is not playing.
						cacheService.setProgress( currentFile, pos );
					}
				}
			}
			else if ( "com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// Not used
			}
			else if ( "com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals( action ) )
			{
				// Follows the service to a new index only while it plays this screen's playlist; a
				// missing extra gives -1.
				final int index = intent.getIntExtra( "com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1 );

				if ( index != trackIndex && isPlaylistActive() )
				{
					showTrack( index );
				}
			}
			else if ( "com.mivorio.dev430593.app578365.broadcast.ERROR".equals( action ) )
			{
				if ( audioService != null )
				{
					showCacheStatus( CacheState.ERROR );
				}
			}
		}
	}

	/**
	 * Each branch acts only when the broadcast's URL equals the shown episode's URL, so events
	 * about other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			if ( "com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
			{
				// STATUS_CHANGE carries its URL in the FILE extra, while the other actions here
				// use FROM_URI.
				final String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FILE" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFileUrl() ) )
					{
						final String status = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.STATUS" );

						if ( status != null )
						{
							// status must name a CacheState constant; Enum.valueOf throws
							// otherwise.
							final CacheState cacheState = CacheState.valueOf( status );
							showCacheStatus( cacheState );
							updateMenuItems();
						}
					}
				}
			}
			else if ( "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFileUrl() ) )
					{
						updateMenuItems();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFileUrl() ) )
					{
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus( CacheState.DOWNLOADED );

						// Saves the DOWNLOADED status, plus the live position when the service is
						// on this track; -1 marks no live position.
						if ( cacheService != null && playlist != null )
						{
							int pos = -1;

							if ( isServicePlayingCurrent() )
							{
								pos = audioService.getPosition();
							}

							if ( pos != -1 )
							{
								cacheService.setStatusProgress( fromUri, pos, CacheState.DOWNLOADED );
							}
							else
							{
								cacheService.setStatus( fromUri, CacheState.DOWNLOADED );
							}
						}
					}
				}
			}
			else if ( "com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFileUrl() ) )
					{
						// The "deleted" message stays for 4.5 seconds before the delayed task
						// replaces it.
						setStatusMessage( context.getString( R.string.status_deleted ) );

						if ( handler != null )
						{
							handler.postDelayed( new Runnable()
							{
								@Override
								public void run()
								{
									// The status comes from the service first (PLAYING or PAUSED),
									// then from the cache. If the service is bound but neither
									// playing nor paused and the cache is unbound, the message is
									// left as it was.
									CacheState cacheState;

									if ( audioService != null )
									{
										if ( audioService.isPlaying() )
										{
											cacheState = CacheState.PLAYING;
											showCacheStatus( cacheState );
										}
										else if ( audioService.isPaused() )
										{
											cacheState = CacheState.PAUSED;
											showCacheStatus( cacheState );
										}
										else if ( cacheService != null )
										{
											cacheState = cacheService.getStatus( getCurrentFileUrl() );
											showCacheStatus( cacheState );
										}
									}
									else if ( cacheService != null )
									{
										cacheState = cacheService.getStatus( getCurrentFileUrl() );
										showCacheStatus( cacheState );
									}

									updateMenuItems();
								}
							}, 4500 );
						}

						Toast.makeText( Podcast20742_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFileUrl() ) )
					{
						showCacheStatus( CacheState.CANCELLED );
						updateMenuItems();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFileUrl() ) )
					{
						// A non-empty error text is shown formatted; otherwise the generic ERROR
						// label is shown.
						final String errorMessage = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE" );

						if ( errorMessage != null && errorMessage.length() > 0 )
						{
							setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
						}
						else
						{
							showCacheStatus( CacheState.ERROR );
						}

						updateMenuItems();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals( action ) )
			{
				// Refreshes menus when either cache file opened by the cache connection finishes
				// loading, because cached flags may have changed.
				final String filename = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FILENAME" );

				if ( filename != null )
				{
					if ( filename.equals( "audio_cache.dat" ) || filename.equals( "Podcast20742_cache.dat" ) )
					{
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles byte-level download progress, cancellation and errors from the file downloader for
	 * the shown episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			if ( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFileUrl() ) )
					{
						final long bytes = intent.getLongExtra( "com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0 );
						final long total = intent.getLongExtra( "com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0 );

						// With a known total the status reads "x of y" and the bar is updated.
						// With a total of 0 or less only the byte count is shown and the bar is
						// left alone.
						if ( total > 0 )
						{
							setStatusMessage( FormatUtils.formatByteProgress( context, bytes, total, context.getString( R.string.downloading_x_of_y_bytesize ) ) );

							// ProgressBar takes int values, so the long byte counts are converted
							// through FormatUtils.toIntChecked.
							final int smallBytes = FormatUtils.toIntChecked( bytes );
							final int smallTotal = FormatUtils.toIntChecked( total );

							if ( downloadProgress == null )
							{
								downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
							}

							if ( downloadProgress != null )
							{
								downloadProgress.setMax( smallTotal );
								downloadProgress.setProgress( smallBytes );

								// For example, 500 of 2000 bytes shows the bar at a quarter. When
								// bytes reach 2000 the bar is hidden.
								downloadProgress.setVisibility( smallBytes < smallTotal ? View.VISIBLE : View.GONE );
							}
						}
						else
						{
							setStatusMessage( FormatUtils.formatBytes( context, bytes, context.getString( R.string.downloading_x_bytesize ) ) );
						}

						updateMenuItems();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
			{
				// Not used
			}
			else if ( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFileUrl() ) )
					{
						showCacheStatus( CacheState.CANCELLED );
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals( action ) )
			{
				final String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI" );

				if ( fromUri != null && fromUri.length() > 0 )
				{
					if ( fromUri.equals( getCurrentFileUrl() ) )
					{
						final String errorMessage = intent.getStringExtra( "com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE" );

						if ( errorMessage != null && errorMessage.length() > 0 )
						{
							setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
						}
						else
						{
							showCacheStatus( CacheState.ERROR );
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick( View view )
		{
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick( View view )
		{
			// Uses the preferred play mode read in onStart, not always streaming.
			playEpisode( playbackMode );

			getActivityTitleForAnalytics();
			Analytics.trackEvent( "Podcast Episode", "Play", "Podcast20742" );
		}
	}

	/**
	 * Handles context items 11 to 19, as added in onCreateContextMenu. Items 11 (with a track), 14
	 * and 15 leave the switch and reach the analytics call below; every other item returns
	 * directly.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case 11 ->
			{
				// Download and play: builds a PendingIntent that plays this track, to be passed
				// with the download.
				if ( playlist != null )
				{
					final AudioItem item2 = playlist.getItem( trackIndex );

					if ( item2 != null )
					{
						final int requestCode = RequestCodes.next();
						final PendingIntent p = Podcast20742.buildPlayPendingIntent( this, playlist, trackIndex, item2.title, requestCode );

						// When the cache service is unbound, the same request goes as a DOWNLOAD
						// intent through startService.
						if ( cacheService != null )
						{
							cacheService.downloadFile( getCurrentFileUrl(), false, true, p );
						}
						else
						{
							final Intent downloadIntent = new Intent( "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );

							downloadIntent.putExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl() );
							downloadIntent.putExtra( "com.mivorio.dev430593.app578365.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", p );
							startService( downloadIntent );
						}

						break;
					}
				}

				return true;
			}
			// Download only: the same two routes as item 11, with autoplay off and no
			// PendingIntent.
			case 12 ->
			{
				if ( cacheService != null )
				{
					cacheService.download( getCurrentFileUrl(), false );
				}
				else
				{
					final Intent downloadIntent = new Intent( "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );

					downloadIntent.putExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl() );
					downloadIntent.putExtra( "com.mivorio.dev430593.app578365.extra.AUTOPLAY", false );
					startService( downloadIntent );
				}

				return true;
			}
			// Cancel works only while the cache service is bound; there is no intent fallback.
			case 13 ->
			{
				if ( cacheService != null )
				{
					cacheService.cancelDownload( getCurrentFileUrl() );
				}

				return true;
			}
			// Item 14 always streams, whatever the preference; item 15 uses the preferred mode.
			case 14 -> playEpisode( PlayerType.STREAM );
			case 15 -> playEpisode( playbackMode );
			case 16 ->
			{
				// Pauses only when the service is on this playlist at this track index.
				if ( isServicePlayingCurrent() )
				{
					pausePlayback();
				}

				return true;
			}
			case 17 ->
			{
				if ( isPlaylistActive() )
				{
					// Stops through a STOP intent, whenever the service plays this playlist,
					// whichever track.
					final Intent stopIntent = new Intent( "com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class );

					startService( stopIntent );
				}

				return true;
			}
			case 18 ->
			{
				// Rewind seeks the service to 0 and clears the stored progress of the playlist's
				// current item. The bar resets only if the service is on the shown track.
				if ( isPlaylistActive() )
				{
					audioService.seekTo( 0 );

					if ( cacheService != null )
					{
						if ( playlist != null )
						{
							final AudioItem currentItem = playlist.getCurrentItem();

							if ( currentItem != null )
							{
								cacheService.setProgress( currentItem.uri, 0 );
							}
						}
					}

					if ( getSeekBar() != null )
					{
						if ( isServicePlayingCurrent() )
						{
							seekBar.setProgress( 0 );
							setCurrentTime( "0:00" );
						}
					}
				}

				return true;
			}
			case 19 ->
			{
				if ( cacheService != null )
				{
					cacheService.deleteCachedFile( getCurrentFileUrl() );
				}
				else
				{
					final Intent deleteIntent = new Intent( "com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );

					deleteIntent.putExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl() );
					startService( deleteIntent );
				}

				return true;
			}
			default ->
			{
				return super.onContextItemSelected( item );
			}
		}

		// Reached only by items 11 (with a track), 14 and 15, which are logged as a play event.
		getActivityTitleForAnalytics();
		Analytics.trackEvent( "Podcast Episode", "Play", "Podcast20742" );
		return true;
	}

	/**
	 * Adds the entry only if the id is not yet in the menu, so one id never appears twice.
	 */
	private static void addMenuItem( ContextMenu menu, int id, int stringResId )
	{
		MenuItem existingItem = menu.findItem( id );

		if ( existingItem == null )
		{
			menu.add( 0, id, 0, stringResId );
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Podcast20742_activity_title );

		// Inflates the episode controls into the stub. With NO_ID set, the inflated root keeps the
		// id from its own layout.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );

		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.episode_controls );
			stub.setInflatedId( View.NO_ID );

			if ( stub.inflate() == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		// The controls are long-press targets for the context menu; the buttons container also
		// takes the play and pause click listener later.
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( playButton != null )
		{
			playButton.setOnClickListener( playClickListener );
			registerForContextMenu( playButton );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}

		if ( buttonsView == null )
		{
			buttonsView = findViewById( R.id.buttons );
		}

		if ( buttonsView != null )
		{
			registerForContextMenu( buttonsView );
		}

		// Looked up once per instance, from the parent podcast activity's class name.
		if ( sectionId == -1 )
		{
			sectionId = ActivityHelper.findActivityIndex( this, "com.mivorio.dev430593.app578365.Podcast20742" );
		}

		if ( savedInstanceState != null )
		{
			// Restores the shown index. playlist is normally still null here, so onStart shows it
			// once the playlist is loaded.
			trackIndex = savedInstanceState.getInt( "Track" );

			if ( playlist != null )
			{
				if ( trackIndex != -1 )
				{
					showTrack( trackIndex );
				}
			}
		}

		if ( playlist != null )
		{
			if ( trackIndex == -1 )
			{
				final Intent intent = getIntent();

				if ( intent != null )
				{
					final int index = intent.getIntExtra( "TRACK_INDEX", -1 );
					playlist = Podcast20742_PlaylistManager.getCurrentPlaylist();
					showTrack( index );
				}
			}
		}

		// The same banner load is repeated in onDelayedAdLoad.
		final LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdHelper.loadBanner( this, adLayout );
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
		// Passing -1 takes the tint from the toolbar theme.
		applyTintColor( -1 );
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );

		// Only the header is added unless the cache service is bound and a playlist is present.
		if ( menu == null )
		{
			return;
		}

		menu.setHeaderTitle( R.string.audio_context_menu_title );

		if ( cacheService != null )
		{
			if ( playlist != null )
			{
				final AudioItem item = playlist.getItem( trackIndex );
				// Downloadable means a remote item that is not yet cached; local, asset or cached
				// items take the play branch.
				boolean canDownload = item != null && item.isRemote() && !cacheService.isCached( getCurrentFileUrl() );

				if ( canDownload )
				{
					if ( downloadsEnabled && isDownloadable( getCurrentFileUrl() ) )
					{
						addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
						addMenuItem( menu, 12, R.string.audio_context_menu_download );
					}

					if ( isQueuedOrDownloading( getCurrentFileUrl() ) )
					{
						addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
					}

					final String currentFile = getCurrentFileUrl();
					boolean isPlayable = false;

					// The Stream entry appears only for statuses outside STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING and PAUSED, such as QUEUED or CANCELLED.
					if ( cacheService != null )
					{
						final CacheState status = cacheService.getStatus( currentFile );
						isPlayable = status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
								status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
					}

					if ( isPlayable )
					{
						addMenuItem( menu, 14, R.string.audio_context_menu_stream );
					}

					if ( isServicePlayingCurrent() && audioService.isPlaying() )
					{
						addMenuItem( menu, 16, R.string.audio_context_menu_pause );
					}

					if ( isServicePlayingCurrent() && ( audioService.isPlaying() || audioService.isPaused() ) )
					{
						addMenuItem( menu, 17, R.string.audio_context_menu_stop );
					}
				}
				else
				{
					if ( audioService == null )
					{
						if ( !isServicePlayingCurrent() || !audioService.isPlaying() )
						{
							addMenuItem( menu, 15, R.string.audio_context_menu_play );
						}
					}
					else
					{
						if ( !isServicePlayingCurrent() || !audioService.isPlaying() )
						{
							addMenuItem( menu, 15, R.string.audio_context_menu_play );
						}

						if ( isServicePlayingCurrent() && audioService.isPlaying() )
						{
							addMenuItem( menu, 16, R.string.audio_context_menu_pause );
						}

						if ( isServicePlayingCurrent() && ( audioService.isPlaying() || audioService.isPaused() ) )
						{
							addMenuItem( menu, 17, R.string.audio_context_menu_stop );
						}
					}
				}

				// Rewind is offered whenever the bar shows progress, whether that came from
				// playback or from saved progress.
				if ( seekBar != null && seekBar.getProgress() > 0 )
				{
					addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
				}

				if ( cacheService.isCached( getCurrentFileUrl() ) )
				{
					addMenuItem( menu, 19, R.string.audio_context_menu_delete );
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.podcast_episode_options_menu, menu );

		// These references let updateMenuItems and onPrepareOptionsMenu toggle visibility later
		// without looking the items up again.
		gotoTrackItem = menu.findItem( R.id.goto_current_track );
		downloadItem = menu.findItem( R.id.download );
		cancelDownloadItem = menu.findItem( R.id.cancel_download );
		deleteItem = menu.findItem( R.id.delete );

		if ( showShare )
		{
			final MenuItem item = menu.findItem( R.id.share );

			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}

			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
		{
			// With sharing disabled, the share item is removed from the inflated menu.
			menu.removeItem( R.id.share );
		}

		return super.onCreateOptionsMenu( menuInflater, menu, true );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdHelper.loadBanner( this, adLayout );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onNewIntent( Intent intent )
	{
		if ( intent != null )
		{
			setIntent( intent );

			// A new intent adopts the manager's current playlist if there is one. A TRACK_INDEX of
			// -1 keeps the episode already shown.
			final Playlist currentPlaylist = Podcast20742_PlaylistManager.getCurrentPlaylist();

			if ( currentPlaylist != null )
			{
				this.playlist = currentPlaylist;
			}

			final int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );

			if ( trackIndex != -1 )
			{
				showTrack( trackIndex );
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Intent intent;

		switch ( item.getItemId() )
		{
			case R.id.share ->
			{
				// Builds "title (author, subtitle, date) uri", dropping missing parts. For
				// example, author "Ann" and a parsable date with no subtitle give "Ep (Ann, date)
				// uri".
				String shareString = "";
				String title = getTitle().toString();

				if ( playlist != null )
				{
					final AudioItem track = playlist.getItem( trackIndex );

					if ( track != null )
					{
						String episodeTitle = track.title;
						String author = track.artist;
						String subtitle = track.album;
						String pubDate = track.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;

						if ( hasAuthor || hasSubtitle || hasPubDate )
						{
							episodeTitle += " (";

							if ( hasAuthor )
							{
								episodeTitle += author;

								if ( hasSubtitle )
								{
									episodeTitle += ", " + subtitle;
								}

								if ( hasPubDate )
								{
									// A date that DateParser cannot parse is left out, and the
									// separator before it is omitted too.
									final Date d = DateParser.parse( pubDate );

									if ( d != null )
									{
										episodeTitle += ", " + DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
									}
								}
							}
							else if ( hasSubtitle )
							{
								episodeTitle += subtitle;

								if ( hasPubDate )
								{
									final Date d = DateParser.parse( pubDate );

									if ( d != null )
									{
										episodeTitle += ", " + DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
									}
								}
							}
							else if ( hasPubDate )
							{
								final Date d = DateParser.parse( pubDate );

								if ( d != null )
								{
									episodeTitle += DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
								}
							}

							episodeTitle += ")";
						}

						shareString = episodeTitle + " ";
						shareString += track.uri;
					}

					// When a playlist exists, the share text replaces the screen title, even if it
					// stayed empty because no track was found.
					title = shareString;
				}

				intent = new Intent( android.content.Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				// The final text is the listening_to string with the title filled in.
				final String stext = getString( R.string.listening_to, title );
				intent.putExtra( android.content.Intent.EXTRA_TEXT, stext );
				startActivity( intent );
			}
			case R.id.preferences ->
			{
				intent = new Intent( Podcast20742_Episode.this, PodcastPreferences.class );
				startActivity( intent );
			}
			case R.id.goto_current_track ->
			{
				int messageId = -1;

				if ( playlist != null )
				{
					final int playlistTrackIndex = playlist.getCurrentIndex();

					// Shows the playlist's current track, or shows a toast when there is none or
					// no playlist.
					if ( playlistTrackIndex != -1 )
					{
						showTrack( playlistTrackIndex );
					}
					else
					{
						messageId = R.string.no_current_track;
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}

				if ( messageId != -1 )
				{
					Toast.makeText( this, messageId, Toast.LENGTH_LONG ).show();
				}
			}
			case R.id.cancel_download ->
			{
				if ( cacheService != null )
				{
					cacheService.cancelDownload( getCurrentFileUrl() );
				}
			}
			case R.id.download ->
			{
				if ( cacheService != null )
				{
					cacheService.download( getCurrentFileUrl(), false );
				}
				else
				{
					final Intent downloadIntent = new Intent( "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );

					downloadIntent.putExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl() );
					downloadIntent.putExtra( "com.mivorio.dev430593.app578365.extra.AUTOPLAY", false );
					startService( downloadIntent );
				}
			}
			case R.id.delete ->
			{
				if ( cacheService != null )
				{
					cacheService.deleteCachedFile( getCurrentFileUrl() );
				}
				else
				{
					final Intent deleteIntent = new Intent( "com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );

					deleteIntent.putExtra( "com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFileUrl() );
					startService( deleteIntent );
				}
			}
			// Same rewind steps as context item 18.
			case R.id.rewind ->
			{
				if ( isPlaylistActive() )
				{
					audioService.seekTo( 0 );

					if ( cacheService != null )
					{
						if ( playlist != null )
						{
							final AudioItem currentItem = playlist.getCurrentItem();

							if ( currentItem != null )
							{
								cacheService.setProgress( currentItem.uri, 0 );
							}
						}
					}

					if ( getSeekBar() != null )
					{
						if ( isServicePlayingCurrent() )
						{
							seekBar.setProgress( 0 );
							setCurrentTime( "0:00" );
						}
					}
				}
			}
			case R.id.stop ->
			{
				if ( isPlaylistActive() )
				{
					final Intent stopIntent = new Intent( "com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( stopIntent );
				}
			}
			default ->
			{
				return super.onOptionsItemSelected( item );
			}
		}

		// Every handled item returns true; unknown items go to the superclass.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		if ( gotoTrackItem != null )
		{
			// Goto-track needs both a playlist and a bound service.
			if ( playlist == null || audioService == null )
			{
				gotoTrackItem.setVisible( false );
			}
			else
			{
				final boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				final int playlistTrackIndex = playlist.getCurrentIndex();
				// For example, a current index of 4 while index 2 is shown makes the item visible.
				// A current index of -1, or 2, hides it.
				final boolean isDifferentTrack = playlistTrackIndex != -1 && playlistTrackIndex != trackIndex;
				gotoTrackItem.setVisible( isCurrentPlaylist && isDifferentTrack );
			}
		}

		// When the download feature is off or a service or playlist is missing, download, cancel
		// and delete are all hidden.
		if ( downloadsEnabled && cacheService != null && playlist != null )
		{
			final String currentFile = getCurrentFileUrl();
			final AudioItem item = playlist.getItem( trackIndex );
			boolean canDownload = item != null && item.isRemote() && !cacheService.isCached( currentFile );

			if ( downloadItem != null )
			{
				downloadItem.setVisible( canDownload && isDownloadable( currentFile ) );
			}

			if ( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible( canDownload && isQueuedOrDownloading( currentFile ) );
			}

			if ( deleteItem != null )
			{
				deleteItem.setVisible( canDownload && cacheService.isCached( getCurrentFileUrl() ) );
			}
		}
		else
		{
			if ( downloadItem != null )
			{
				downloadItem.setVisible( false );
			}

			if ( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible( false );
			}

			if ( deleteItem != null )
			{
				deleteItem.setVisible( false );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// Restored in onCreate under the same "Track" key.
		outState.putInt( "Track", trackIndex );
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from the manager when none is held yet; an existing trackIndex is
		// preferred over the intent's TRACK_INDEX.
		if ( playlist == null )
		{
			playlist = Podcast20742_PlaylistManager.getCurrentPlaylist();
		}

		if ( playlist != null )
		{
			int index;

			if ( trackIndex != -1 )
			{
				index = trackIndex;
				showTrack( index );
			}
			else
			{
				final Intent intent = getIntent();

				if ( intent != null )
				{
					index = intent.getIntExtra( "TRACK_INDEX", -1 );

					if ( index != -1 )
					{
						showTrack( index );
					}
				}
			}
		}

		// Reread on every start, so a changed preference applies on return to this screen.
		playbackMode = PodcastPreferences.getDefaultPlayMode( this );

		// serviceBinding is set before bindService, so a second onStart before the connection
		// arrives does not bind again.
		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			final Intent intent = new Intent( "com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class );
			intent.putExtra( "com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		if ( !cacheBound && !cacheBindRequested )
		{
			cacheBindRequested = true;
			final Intent cacheIntent = new Intent( "com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );

			// The cache service is started as well as bound, so under Android's rules it does not
			// end when onStop unbinds.
			startService( cacheIntent );
			bindService( cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if ( cacheBound && cacheService != null )
		{
			cacheService.switchFile( "audio_cache.dat" );
			cacheService.preloadFile( "Podcast20742_cache.dat" );
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// the field back to null.
		if ( audioReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioReceiver = new AudioServiceReceiver();

			if ( audioReceiver != null )
			{
				broadcastManager.registerReceiver( audioReceiver, intentFilter );
			}
		}

		if ( fileDownloaderReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if ( fileDownloaderReceiver != null )
			{
				broadcastManager.registerReceiver( fileDownloaderReceiver, intentFilter );
			}
		}

		if ( cacheReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED" );
			intentFilter.addAction( "com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			cacheReceiver = new AudioCacheServiceReceiver();

			if ( cacheReceiver != null )
			{
				broadcastManager.registerReceiver( cacheReceiver, intentFilter );
			}
		}

		// Shows saved or live progress right away; refreshSeekBar does nothing while the audio
		// service is still unbound.
		refreshSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Asks the cache service to save before it is unbound and its field cleared below.
		AudioCacheService.requestSave( this, cacheService );

		if ( serviceBound || serviceBinding )
		{
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if ( cacheBound || cacheBindRequested )
		{
			unbindService( cacheConnection );
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if ( audioReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( fileDownloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}

		if ( cacheReceiver != null )
		{
			broadcastManager.unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}

		// Cached view references are dropped, so setStatusMessage, getSeekBar and refreshSeekBar
		// look them up again after a restart.
		statusText = null;
		seekBar = null;
	}

	private void applyTintColor( int color )
	{
		// -1 means: take the text color from the toolbar theme
		if ( color == -1 )
		{
			final int toolbarThemeRes = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );

			if ( toolbarThemeRes != 0 )
			{
				tintColor = ThemeUtils.getToolbarTextColor( this, toolbarThemeRes );
			}
		}
		else
		{
			tintColor = color;
		}

		// Tint the play/pause icons and the text labels.
		final ImageView playIcon = (ImageView) findViewById( R.id.play );
		if ( playIcon != null )
		{
			playIcon.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}

		final ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
		if ( pauseIcon != null )
		{
			pauseIcon.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}

		final TextView currentTime = (TextView) findViewById( R.id.time_current );
		if ( currentTime != null )
		{
			currentTime.setTextColor( tintColor );
		}

		final TextView statusText = (TextView) findViewById( R.id.status_text );
		if ( statusText != null )
		{
			statusText.setTextColor( tintColor );
		}

		final TextView totalTime = (TextView) findViewById( R.id.time_total );
		if ( totalTime != null )
		{
			totalTime.setTextColor( tintColor );
		}

		final TextView trackNumber = (TextView) findViewById( R.id.track_text );
		if ( trackNumber != null )
		{
			trackNumber.setTextColor( tintColor );
		}

		final TextView date = (TextView) findViewById( R.id.date_text );
		if ( date != null )
		{
			date.setTextColor( tintColor );
		}
	}

	/**
	 * Falls back only on NONE. For example, with the cache unbound this returns defaultStatus, and
	 * with status QUEUED it returns QUEUED.
	 */
	private CacheState resolveCacheStatus( String url, CacheState defaultStatus )
	{
		CacheState result = CacheState.NONE;

		if ( cacheService != null )
		{
			result = cacheService.getStatus( url );
		}

		return result != CacheState.NONE ? result : defaultStatus;
	}

	/**
	 * Sends the intent. Binding happens only when not yet bound; when already bound, the seek bar
	 * is refreshed instead.
	 */
	private void startAudioService( final Intent intent )
	{
		startService( intent );

		if ( !serviceBound )
		{
			serviceBinding = true;
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		else
		{
			refreshSeekBar();
		}
	}

	/**
	 * Does nothing unless trackIndex is valid in the playlist. Local files and assets always play,
	 * live streams are skipped, and remote items need a bound cache service.
	 */
	private void playEpisode( final PlayerType playerType )
	{
		if ( playlist == null || !playlist.isValidIndex( trackIndex ) )
		{
			return;
		}

		// Gives the service this playlist before the PLAY intent, so the intent's TRACK_INDEX
		// refers to it.
		if ( audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 2;
			audioService.setActive( true );
		}

		final AudioItem item = playlist.getItem( trackIndex );

		if ( item != null )
		{
			if ( ( item.isLocalFile() || item.isAsset() ) )
			{
				final Intent playIntent = new Intent( "com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
				playIntent.putExtra( "com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex );
				playIntent.putExtra( "com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2 );
				// Playback resumes from the seek bar's value, which restoreCachedProgress or a
				// drag set. The same value is stored as cache progress.
				final int seekTo = getSeekPosition();
				playIntent.putExtra( "com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo );

				if ( cacheService != null )
				{
					cacheService.setProgress( item.uri, seekTo );
				}

				showCacheStatus( CacheState.PLAYING );
				startAudioService( playIntent );
			}
			else if ( !item.type.isLiveStream() && item.isRemote() )
			{
				// Remote items depend on cache state, so an unbound cache service only shows a
				// toast.
				if ( cacheService != null )
				{
					if ( cacheService.isCached( item.uri ) )
					{
						final Intent playIntent = new Intent( "com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
						playIntent.putExtra( "com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex );
						playIntent.putExtra( "com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2 );
						final int seekTo = getSeekPosition();
						playIntent.putExtra( "com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo );
						cacheService.setProgress( item.uri, seekTo );
						boolean streaming = false;

						if ( audioService != null )
						{
							final AudioItem currentItem = audioService.getCurrentItem();
							final String currentFile = currentItem.uri;
							streaming = isCurrentFile( currentFile ) && audioService.isStreaming();
						}

						// A cached file shows STREAMING only when the service is already streaming
						// this same file; otherwise it shows PLAYING.
						final CacheState state = streaming ? CacheState.STREAMING : CacheState.PLAYING;
						showCacheStatus( state );
						startAudioService( playIntent );
					}
					else
					{
						// An uncached file in STREAM mode is played directly. The status is
						// PLAYING only if the service is already playing this file locally.
						if ( playerType == PlayerType.STREAM )
						{
							final Intent playIntent = new Intent( "com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
							playIntent.putExtra( "com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex );
							playIntent.putExtra( "com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2 );
							final int seekTo = getSeekPosition();
							playIntent.putExtra( "com.mivorio.dev430593.app578365.extra.SEEK_TO", seekTo );
							cacheService.setProgress( item.uri, seekTo );
							boolean playing = false;

							if ( audioService != null )
							{
								final AudioItem currentItem = audioService.getCurrentItem();
								final String currentFile = currentItem.uri;
								playing = isCurrentFile( currentFile ) && audioService.isPlayingLocalFile();
							}

							final CacheState state = playing ? CacheState.PLAYING : CacheState.STREAMING;
							showCacheStatus( state );
							startAudioService( playIntent );
						}
						else if ( isDownloadable( item.uri ) )
						{
							final String fromUri = item.uri;

							if ( fromUri != null && fromUri.length() > 0 )
							{
								if ( NetworkPolicy.isExternalStorageAvailable() )
								{
									cacheService.setProgress( item.uri, getSeekPosition() );
									boolean success = cacheService.download( fromUri, true );

									if ( !success )
									{
										Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
									}
								}
								else
								{
									Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
								}
							}
						}
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
				}
			}
		}
	}

	/**
	 * Swaps the visible button and the container's click listener, so a tap on the container
	 * pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( buttonsView == null )
		{
			buttonsView = findViewById( R.id.buttons );
		}

		if ( buttonsView != null )
		{
			buttonsView.setOnClickListener( isPlaying ? pauseClickListener : playClickListener );
		}

		if ( playButton != null )
		{
			playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
		}

		if ( pauseButton != null )
		{
			pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * False while the cache is unbound; otherwise true for any status but QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING.
	 */
	private boolean isDownloadable( String currentFile )
	{
		if ( cacheService == null )
		{
			return false;
		}

		final CacheState state = cacheService.getStatus( currentFile );

		return state != CacheState.QUEUED &&
				state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED &&
				state != CacheState.PLAYING;
	}

	/**
	 * Ignores indexes the playlist has no item for, leaving the screen and trackIndex unchanged.
	 * Otherwise it fills every field, then syncs status, progress, menus and playback controls.
	 */
	private void showTrack( int trackIndex )
	{
		if ( playlist != null )
		{
			final AudioItem track = playlist.getItem( trackIndex );

			if ( track != null )
			{
				this.trackIndex = trackIndex;
				String title = track.title;
				String description = track.description;
				String date;

				if ( track.date != null && track.date.length() > 0 )
				{
					Date d = DateParser.parse( track.date );
					Date currentDate = new Date();

					if ( d != null )
					{
						// A parsable date is shown as a relative span with abbreviations; an
						// unparsable one is shown as the raw text.
						date = DateUtils.getRelativeTimeSpanString( d.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
					}
					else
					{
						date = track.date;
					}
				}
				else
				{
					date = "";
				}

				TextView titleText = (TextView) findViewById( R.id.title_text );

				if ( titleText != null )
				{
					titleText.setText( title );
				}

				TextView trackText = (TextView) findViewById( R.id.track_text );
				final String trackLabel;

				if ( this.trackIndex != -1 && playlist != null )
				{
					// The label is 1-based; for example, index 2 in a 10-item playlist passes 3
					// and 10 to x_of_y.
					int trackNumber = this.trackIndex + 1;
					trackLabel = getString( R.string.x_of_y, trackNumber, playlist.size() );

					if ( trackText != null )
					{
						trackText.setText( trackLabel );
						trackText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( trackText != null )
					{
						trackText.setVisibility( View.GONE );
					}
				}

				TextView dateText = (TextView) findViewById( R.id.date_text );

				if ( date != null && date.length() > 0 )
				{
					if ( dateText != null )
					{
						dateText.setText( date );
						dateText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( dateText != null )
					{
						dateText.setVisibility( View.GONE );
					}
				}

				TextView descriptionText = (TextView) findViewById( R.id.description_text );

				if ( descriptionText != null )
				{
					if ( description == null )
					{
						description = getString( R.string.no_description );
					}

					descriptionText.setText( description );
				}

				// The artist display is disabled for podcasts.
				String artist = "";

				TextView label = (TextView) findViewById( R.id.artist_heading );
				View line = findViewById( R.id.artist_line );
				TextView artistText = (TextView) findViewById( R.id.artist_text );
				boolean validArtist = artist != null && artist.length() > 0;

				if ( validArtist )
				{
					if ( label != null )
					{
						label.setVisibility( View.VISIBLE );
					}

					if ( line != null )
					{
						line.setVisibility( View.VISIBLE );
					}

					if ( artistText != null )
					{
						artistText.setText( artist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( label != null )
					{
						label.setVisibility( View.GONE );
					}

					if ( line != null )
					{
						line.setVisibility( View.GONE );
					}

					if ( artistText != null )
					{
						artistText.setVisibility( View.GONE );
					}
				}

				updateStatusFor( track.uri );

				// The download bar stays visible only while this file is DOWNLOADING.
				CacheState cacheState = getCacheStatus( track.uri );

				if ( cacheState != CacheState.DOWNLOADING )
				{
					hideDownloadProgress();
				}

				// Duration is multiplied by 1000 to match the millisecond positions; for example,
				// 1800 gives a maximum of 1,800,000. A duration of 0 keeps the previous total and
				// maximum.
				if ( track.duration > 0 )
				{
					setTotalTime( FormatUtils.formatDuration( track.duration ) );

					if ( getSeekBar() != null )
					{
						seekBar.setMax( track.duration * 1000 );
					}
				}

				// Saved progress is shown first; syncPlaybackState below may replace it with the
				// live position.
				restoreCachedProgress( track.uri );

				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();
				final String sectionTitle = ActivityHelper.getActivityTitle( this, sectionId );
				Analytics.trackEvent( "Podcast (" + sectionTitle + ")", "Show Track", title );
			}
		}
	}

	/**
	 * Looks up the view only while the field is null; onStop clears the field so the next call
	 * looks it up again.
	 */
	private SeekBar getSeekBar()
	{
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}

		return seekBar;
	}

	private int getSeekPosition()
	{
		int seekPosition = 0;

		if ( getSeekBar() != null )
		{
			seekPosition = seekBar.getProgress();
		}

		return seekPosition;
	}

	/**
	 * Returns "" when there is no playlist or item, which isCurrentFile and the receivers' length
	 * checks never treat as a match.
	 */
	private String getCurrentFileUrl()
	{
		String currentFile = "";

		if ( playlist != null )
		{
			final AudioItem item = playlist.getItem( trackIndex );

			if ( item != null )
			{
				currentFile = item.uri;
			}
		}

		return currentFile;
	}

	private boolean isCurrentFile( String currentFile )
	{
		String otherFile = getCurrentFileUrl();
		return currentFile != null && currentFile.length() > 0 && currentFile.equals( otherFile );
	}

	private CacheState getCacheStatus( String currentFile )
	{
		CacheState result = CacheState.NONE;

		if ( cacheService != null )
		{
			result = cacheService.getStatus( currentFile );
		}

		return result;
	}

	/**
	 * Checks only the playlist and track index, so this is also true while the service is paused
	 * or stopped on this track.
	 */
	private boolean isServicePlayingCurrent()
	{
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.trackIndex == trackIndex;
		return result;
	}

	private boolean isQueuedOrDownloading( String currentFile )
	{
		boolean result = false;

		if ( cacheService == null )
		{
			return result;
		}

		final CacheState state = cacheService.getStatus( currentFile );

		result = state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
		return result;
	}

	/**
	 * Compares with the playlist's own current index, not with the service's trackIndex.
	 */
	private boolean isCurrentTrack()
	{
		boolean result = playlist != null && playlist.getCurrentIndex() == trackIndex;
		return result;
	}

	private boolean isDownloading( String currentFile )
	{
		boolean result = false;

		if ( cacheService == null )
		{
			return result;
		}

		final CacheState state = cacheService.getStatus( currentFile );

		result = state == CacheState.DOWNLOADING;
		return result;
	}

	private boolean isPlaylistActive()
	{
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
		return result;
	}

	/**
	 * Records PAUSED in the cache before sending PAUSE, and only when the service is on this exact
	 * track.
	 */
	private void pausePlayback()
	{
		if ( audioService == null )
		{
			return;
		}

		final boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
		final boolean isCurrentTrack = audioService.trackIndex == trackIndex;

		if ( isCurrentPlaylist && isCurrentTrack )
		{
			if ( cacheService != null )
			{
				final String currentFile = getCurrentFileUrl();
				cacheService.setStatus( currentFile, CacheState.PAUSED );
			}

			final Intent pauseIntent = new Intent( "com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );

			startService( pauseIntent );
		}
	}

	private void setCurrentTime( String currentTime )
	{
		if ( currentTimeText == null )
		{
			currentTimeText = (TextView) findViewById( R.id.time_current );
		}

		if ( currentTimeText != null )
		{
			currentTimeText.setText( currentTime );
		}
	}

	private void setTotalTime( String totalTime )
	{
		if ( totalTimeText == null )
		{
			totalTimeText = (TextView) findViewById( R.id.time_total );
		}

		if ( totalTimeText != null )
		{
			totalTimeText.setText( totalTime );
		}
	}

	/**
	 * Only positive progress is applied; 0 leaves the bar as it is.
	 */
	private void restoreCachedProgress( String currentFile )
	{
		if ( cacheService != null )
		{
			int cachedProgress = cacheService.getProgress( currentFile );

			if ( cachedProgress > 0 )
			{
				if ( getSeekBar() != null )
				{
					seekBar.setProgress( cachedProgress );
					setCurrentTime( FormatUtils.formatDurationMillis( cachedProgress ) );
				}
			}
		}
	}

	private void setStatusMessage( String message )
	{
		if ( statusText == null )
		{
			statusText = (TextView) findViewById( R.id.status_text );
		}

		if ( statusText != null )
		{
			statusText.setText( message );
		}
	}

	private void updateGotoTrackItem()
	{
		if ( gotoTrackItem != null )
		{
			boolean isVisible = gotoTrackItem.isVisible();
			boolean canGoto = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

			// Changes the item and rebuilds the menu only when visibility actually flips, which
			// avoids needless invalidations from frequent broadcasts.
			if ( isVisible != canGoto )
			{
				gotoTrackItem.setVisible( canGoto );
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void hideDownloadProgress()
	{
		if ( downloadProgress == null )
		{
			downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
		}

		if ( downloadProgress != null )
		{
			downloadProgress.setVisibility( View.GONE );
		}
	}

	private void showCacheStatus( CacheState cacheState )
	{
		if ( statusText == null )
		{
			statusText = (TextView) findViewById( R.id.status_text );
		}

		if ( statusText != null )
		{
			// STOPPED and READY blank the status line; every other state shows its label.
			if ( cacheState == CacheState.STOPPED || cacheState == CacheState.READY )
			{
				statusText.setText( "" );
			}
			else
			{
				statusText.setText( cacheState.getLabel( this ) );
			}
		}
	}

	private void updateStatusFor( String currentFile )
	{
		if ( cacheService != null )
		{
			CacheState cacheState = cacheService.getStatus( currentFile );
			showCacheStatus( cacheState );
		}
	}

	/**
	 * Like onPrepareOptionsMenu, but it only flips items that need it and invalidates the menu
	 * once, only if something changed.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;

		if ( cacheService != null && playlist != null )
		{
			final String currentFile = getCurrentFileUrl();
			final AudioItem item = playlist.getItem( trackIndex );
			boolean downloadable = item != null && item.isRemote() && !cacheService.isCached( currentFile );

			if ( downloadItem != null )
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean nowVisible = downloadable && isDownloadable( currentFile );

				if ( wasVisible != nowVisible )
				{
					downloadItem.setVisible( nowVisible );
					invalidate = true;
				}
			}

			if ( cancelDownloadItem != null )
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Here only DOWNLOADING shows Cancel, while onPrepareOptionsMenu and the context
				// menu also count QUEUED.
				boolean nowVisible = downloadable && isDownloading( currentFile );

				if ( wasVisible != nowVisible )
				{
					cancelDownloadItem.setVisible( nowVisible );
					invalidate = true;
				}
			}

			if ( deleteItem != null )
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean nowVisible = downloadable && cacheService.isCached( getCurrentFileUrl() );

				if ( wasVisible != nowVisible )
				{
					deleteItem.setVisible( nowVisible );
					invalidate = true;
				}
			}
		}
		else
		{
			if ( downloadItem != null && downloadItem.isVisible() )
			{
				downloadItem.setVisible( false );
				invalidate = true;
			}

			if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
			{
				cancelDownloadItem.setVisible( false );
				invalidate = true;
			}

			if ( deleteItem != null && deleteItem.isVisible() )
			{
				deleteItem.setVisible( false );
				invalidate = true;
			}
		}

		if ( invalidate )
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Always looks the seek bar up again. A prepared service on this track supplies the live
	 * position and duration; otherwise saved cache progress is shown. It then installs the drag
	 * listener and updates the buttons, doing nothing while the service is unbound.
	 */
	private void refreshSeekBar()
	{
		final SeekBar seekBar = (SeekBar) findViewById( R.id.seekbar );
		this.seekBar = seekBar;

		if ( seekBar != null && audioService != null )
		{
			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
			boolean isCurrentTrack = audioService.trackIndex == trackIndex;

			isCurrentPlaylist = isCurrentPlaylist && isCurrentTrack;

			if ( audioService.isPrepared() && isCurrentPlaylist )
			{
				// The maximum comes from the service's duration in milliseconds, replacing the
				// playlist duration set by showTrack.
				seekBar.setMax( audioService.getDuration() );

				final int pos = audioService.getPosition();

				if ( pos > 0 )
				{
					seekBar.setProgress( pos );
					final String time = FormatUtils.formatDurationMillis( pos );
					setCurrentTime( time );
				}
				else
				{
					seekBar.setProgress( 0 );
					final String time = "0:00";
					setCurrentTime( time );
				}

				String totalTime = "0:00";
				int duration = audioService.getDuration();

				if ( duration > 0 )
				{
					totalTime = FormatUtils.formatDurationMillis( duration );
				}

				setTotalTime( totalTime );

				// Starts the polling loop. Calling this while playing posts another run of
				// progressUpdater.
				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
			else
			{
				AudioItem item = null;

				if ( playlist != null )
				{
					item = playlist.getItem( trackIndex );
				}

				// Without the cache service or a track, only the bar is zeroed and the time label
				// keeps its text.
				if ( cacheService != null && item != null )
				{
					int seekPosition = cacheService.getProgress( item.uri );

					if ( seekPosition > 0 )
					{
						seekBar.setProgress( seekPosition );
						final String time = FormatUtils.formatDurationMillis( seekPosition );
						setCurrentTime( time );
					}
					else
					{
						seekBar.setProgress( 0 );
						final String time = "0:00";
						setCurrentTime( time );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}
			}

			// A new listener replaces the old one on each refresh.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					// Only seek the player when the user drags the thumb on the track being played.
					if ( fromUser && audioService != null )
					{
						boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
						boolean isCurrentTrack = audioService.trackIndex == trackIndex;

						if ( isCurrentPlaylist && isCurrentTrack )
						{
							audioService.seekTo( progress );
						}

						final String time = FormatUtils.formatDurationMillis( progress );
						setCurrentTime( time );

						// The dragged position is saved for the shown file even when it is not
						// playing, so the next play starts there through getSeekPosition.
						if ( cacheService != null )
						{
							final String currentFile = getCurrentFileUrl();
							cacheService.setProgress( currentFile, progress );
						}
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
				}
			} );

			// Shows the pause button only if the service is playing this playlist at this exact
			// track.
			final boolean isPlaying = audioService.isPlaying() && isCurrentPlaylist;
			updatePlayPauseButtons( isPlaying );
		}
	}

	private void resetProgress()
	{
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}

		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}

		final String time = "0:00";
		setCurrentTime( time );
	}

	/**
	 * Mirrors the STATE_CHANGED handling for the service's current state, so a track shown without
	 * a broadcast still gets matching controls.
	 */
	private void syncPlaybackState()
	{
		if ( audioService != null )
		{
			updatePlayPauseButtons( audioService.isPlaying() );
			final PlaybackState serviceState = audioService.getPlaybackState();

			if ( serviceState == PlaybackState.Playing )
			{
				refreshSeekBar();
				startBlink();

				final String currentFile = getCurrentFileUrl();
				final CacheState cacheState = resolveCacheStatus( currentFile, CacheState.PLAYING );
				showCacheStatus( cacheState );
			}
			else if ( serviceState == PlaybackState.Paused )
			{
				stopBlink();
				showCacheStatus( CacheState.PAUSED );
			}
			else if ( serviceState == PlaybackState.Stopped )
			{
				resetProgress();
				startBlink();

				final String currentFile = getCurrentFileUrl();
				final CacheState cacheState = resolveCacheStatus( currentFile, CacheState.STOPPED );
				showCacheStatus( cacheState );
			}
			else if ( serviceState == PlaybackState.Preparing )
			{
				startBlink();

				if ( playlist != null )
				{
					final AudioItem item = playlist.getItem( trackIndex );

					if ( item != null && item.isRemote() )
					{
						final boolean cached = cacheService != null && cacheService.isCached( item.uri );

						if ( !cached )
						{
							setStatusMessage( getString( R.string.buffering ) );
						}
					}
				}
			}
		}
	}

	private void stopBlink()
	{
		if ( blinker != null )
		{
			blinker.stop();
		}
	}

	/**
	 * Blinking starts only after setCurrentTime has looked up the time label, and the label is
	 * made visible at the start.
	 */
	private void startBlink()
	{
		if ( blinker != null && currentTimeText != null )
		{
			blinker.start();
			currentTimeText.setVisibility( View.VISIBLE );
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Podcast20742_activity_title );
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_episode_main );
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * A swatch of -1 leaves the backgrounds unchanged. The text tint is always applied, and a text
	 * color of -1 means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor )
	{
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );

			if ( musicControls != null )
			{
				musicControls.setBackgroundColor( toolbarColor );
			}

			LinearLayout episodeOverlay = (LinearLayout) findViewById( R.id.episode_header );

			if ( episodeOverlay != null )
			{
				episodeOverlay.setBackgroundColor( toolbarColor );
			}
		}

		applyTintColor( textColor );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentNavHelper.isReachable( this, "material" );
	}
}
