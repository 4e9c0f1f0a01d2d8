/*
 * Runs a podcast episode list screen. It builds a Playlist from resource arrays, or has the
 * playlist manager service load or expand one, and shows it in a RecyclerView through
 * PlaylistAdapter. Taps, toolbar items and context-menu entries become Intents for AudioService,
 * AudioCacheService, SetRingtoneService and the manager service, mostly sent with startService.
 * onStart binds the audio and cache services and registers four local broadcast receivers, and
 * onStop undoes all of it, so service references can be null between those calls. Manager results
 * come back through a static current playlist plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast. A background CacheRefreshTask reconciles each track's cache entry with the files on
 * disk and the service's playback state, and two managed dialogs fetch and show track details.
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

public class Podcast20408 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.EpisodeClickListener,
	PlaylistAdapter.OnEpisodeMenuListener
{
	/**
	 * -1 means not resolved yet; onCreate replaces it with ActivityHelper.getActivityIndex, and
	 * the share actions later pass it to ActivityHelper.getActivityTitle for their fallback text.
	 */
	int themeId = -1;
	/**
	 * Keeps the last toolbar swatch color; onToolbarSwatchReady skips a -1 color, so the previous
	 * value stays.
	 */
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false on every onPause.
	 */
	private boolean retainingConfiguration;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list on screen. It starts null for an expandable playlist until a manager broadcast
	 * delivers one, and onServiceConnected can swap it for the service's own object when both
	 * describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to setStatusText; it goes into the saved state so a recreated activity can
	 * show it again.
	 */
	private String statusText;

	/**
	 * Gate the alarm context action, the share toolbar item and the share context-menu entry in
	 * that order; while false, each of those paths does nothing or removes its item.
	 */
	private boolean alarmAllowed = false;
	private boolean shareMenuEnabled = false;
	private boolean shareEnabled = false;

	/**
	 * True when the track resources call for expansion. onRestart and onStop then route reloads
	 * and saves through the manager service. The flag goes into the saved state because onCreate
	 * does not recompute it while the manager is busy with a recreated activity.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item was
	 * removed. showRefreshIndicator treats null as "menu not ready".
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
	 * the flag survives recreation through the saved state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * When set, track 0 starts once both the playlist and the service exist; onCreate clears it,
	 * and updateList and the service connection clear it after one attempt.
	 */
	private boolean autoPlayOnConnect;

	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

	/**
	 * Filled from the binder in onServiceConnected; onDestroy nulls it, and most callers check for
	 * null first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;

	/**
	 * Content of the track info dialog. It is saved and restored with the instance state so the
	 * dialog can be refilled after recreation. trackInfoScrollY is the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated once in onCreateDialog and filled by onPrepareDialog each time the dialog is shown.
	 */
	private View trackInfoView;

	/**
	 * These views are looked up lazily. onStop clears titleView and progressBar, and playTrack
	 * clears titleView, so the next use finds them again.
	 */
	private SeekBar progressBar;
	private TextView titleView;
	private TextView currentTimeView;

	/**
	 * Static and initially false; it gates the download entries in onCreateEpisodeMenu.
	 */
	private static boolean downloadEnabled;

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker, passing "material" as the key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// Reads the string array resource on every call; nothing is cached.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20408_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent with flags 0. The system matches
	 * PendingIntents by action, data and component but not by extras. A matching request code with
	 * flags 0 therefore returns the earlier PendingIntent and its old extras, so callers pass a
	 * fresh RequestCodes.next() value.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
		Intent playIntent = createPlayIntent(
			context,
			playlist,
			trackIndex,
			trackTitle);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
		return pendingIntent;
	}

	/**
	 * Builds the PLAY action for AudioService. The playlist id is added only when a playlist is
	 * given and the title only when it is non-empty. The manager's action prefix always goes in.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		String action = "com.mivorio.dev430593.app578365.audio.action.PLAY";
		Intent playIntent = new Intent(action, null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast20408_PlaylistManager.getActionPrefix());

		if ((trackTitle != null) && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", trackTitle);
		}

		// Nests a second PendingIntent that asks the playlist manager to load
		// "Podcast20408_playlist.json". It goes into the play intent as an extra, so the receiving
		// service holds a ready-made load request.
		Intent playlistLoadIntent = Podcast20408_PlaylistManager.createLoadIntent(context, "Podcast20408_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(
			context,
			RequestCodes.next(),
			playlistLoadIntent,
			0);
		playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return playIntent;
	}

	/**
	 * Builds the share text for one item. With a title it appends the non-empty author, album and
	 * formatted date in parentheses, then the uri. Example: title "Ep 1", album "Season 2", no
	 * author or date gives "Ep 1 (Season 2) " plus the uri. With no title the label is just the
	 * uri. A null item or empty uri leaves the label empty. The label is always passed through the
	 * listening_to format string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String author = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasAuthor = (author != null) && (author.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);
				// The parentheses are added only when at least one detail exists, so a bare title
				// is never followed by "()".
				if (hasAuthor || hasAlbum || hasDate) {
					String dateText = null;
					if (hasDate) {
						// The raw date string is parsed first and then formatted for the current
						// locale as an abbreviated date without time.
						Date parsedDate = DateParser.parse(date);
						dateText = DateUtils.formatDateTime(this, parsedDate.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					String details = title + " (";
					// The commas go only between present parts: author first, then album, then
					// date, and each part is skipped when empty.
					if (hasAuthor) {
						details += author;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasDate) {
							details += ", " + dateText;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasDate) {
							details += ", " + dateText;
						}
					} else if (hasDate) {
						details += dateText;
					}
					title = details + ")";
				}
				label = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
			} else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					label = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20408_activity_title);

		// initialize the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// improve performance if you know that changes in content
		// do not change the size of the RecyclerView

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolves the activity index only while the field still holds its -1 "unresolved" value.
		if (themeId == -1) {
			themeId = ActivityHelper.getActivityIndex(this);
		}

		boolean justCreated = false;
		if(icicle != null)
		{
			// A visible track info dialog or an unfinished lookup both count as justCreated, which
			// later forces a fresh playlist load with max age 0.
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			justCreated = showingTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html");
			// A lookup that was running during recreation is restored here; onPrepareDialog for
			// DIALOG_GETTING_TRACK_INFO starts it again from this item.
			pendingTrackItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				justCreated = true;
			}

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			// Puts the restored status text back into the title view right away, so it shows
			// before any new broadcast arrives.
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}

		Intent nowIntent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreating the activity, for
		// example on rotation, does not start the requested track again.
		if (nowIntent != null && icicle == null) {
			autoPlayTrack = nowIntent.getIntExtra("AutoPlayTrack", -1);
			nowIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnConnect = false;

		// While the manager is idle, this code decides how the playlist is built. Expandable track
		// types go through the manager; anything else is built here from the four parallel
		// resource arrays.
		if (!Podcast20408_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Podcast20408_track_types,
				R.array.Podcast20408_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Max age 86400000 ms is 24 hours. It drops to 0 when a dialog was open or a
				// lookup was pending before recreation.
				loadPlaylist(showingTrackInfo || justCreated ? 0L : 86400000L);
			} else {
				// The builder takes the files, titles, descriptions and types arrays, which share
				// the same index per track. Expand mode is manual, repeat is off, and the detail
				// screen class is named so entries can open it.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast20408/podcast_playlist_8";
				builder = builder.addTracks(
					this,
					R.array.Podcast20408_track_files,
					R.array.Podcast20408_track_titles,
					R.array.Podcast20408_track_descriptions,
					R.array.Podcast20408_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20408_Episode";
				playlist = builder.build();

				// A statically built list is complete already, so it goes to the adapter at once,
				// with no broadcast to wait for.
				updateList();
			}
		} else {
			// the manager is still loading the playlist
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast20408_track_types,
					R.array.Podcast20408_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion is still running, so the refresh spinner is shown, or deferred until
			// the menu exists.
			if (Podcast20408_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// we want the volume control to control the media player volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the banner into the content ad container; onDelayedAdLoad repeats the same call.
        AdHelper.loadBanner(this, contentAdLayout);

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file and passes the max age in
	 * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.action.LOAD",
			null,
			this,
			Podcast20408_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
			"Podcast20408_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	@Override
	public void onDestroy() {
		// Cancels any metadata lookup still running and drops the pending item, so no lookup is
		// left tied to this destroyed instance.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// save the playback state to show the same list when the activity is resumed again
		savePlaybackState();
		retainingConfiguration = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color; the previous toolbarColor is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs after the system write-settings screen closes. If the permission is now granted and
		// a ringtone request is pending, the flow goes on to the storage permission step.
		// Otherwise the pending request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Finishes a storage permission request for one of the three ringtone kinds. grantResults
		// can be empty when the request is interrupted, so the length is checked before index 0.
		// The pending fields are cleared in every branch, including the default one.
		switch (requestCode) {
			case REQUEST_CODE_SET_AS_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_AS_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_AS_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs before each display of a managed dialog. The track info dialog is refilled from the
		// trackInfo fields, and the progress dialog starts the lookup for pendingTrackItem.
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the five sections (title, artist, album, year, shoutcast, description
				// after title) is shown with its heading and divider when its text is non-empty.
				// Otherwise all three views are set to GONE, so an empty field leaves no blank
				// row.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title falls back to the track_has_no_title string,
						// so the title row is never blank.
						final String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
								// The scroll is posted so it runs after the new description text
								// has been laid out. ScrollView clamps scrollTo to the current
								// content height, so an early call could land short of the saved
								// offset.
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
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem queryItem = pendingTrackItem;
				if (queryItem != null) {
					// Live streams query the remote stream page unless the uri matches
					// lastBadHtml; a match gets empty info at once. Assets are read through their
					// file descriptor, and other uris go through StreamMetadataTask. Every branch
					// stores its task in trackInfoTask so a cancel can stop it.
					if (queryItem.type.isLiveStream()) {
						if (isNewBadHtml(queryItem.uri)) {
							RemoteTrackInfoTask.DownloadListener listener = new Podcast20408$15(this, queryItem);
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{queryItem.uri});
						} else {
							showTrackInfo(queryItem, StreamInfo.empty());
						}
					} else {
						TrackInfoListener listener = new Podcast20408$16(this, queryItem);

						if (queryItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							trackInfoTask = assetTask;
							try {
								String fileNameInAssets = queryItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// With folder "audio" and uri "ep1.mp3" the asset path is
								// "audio/ep1.mp3"; a null or empty folder uses the uri alone.
								AssetFileDescriptor afd = getAssets().openFd(
									((folder == null) || "".equals(folder)) ?
										fileNameInAssets :
										folder + "/" + fileNameInAssets
								);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ie) {
								ie.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Podcast20408$17(this, queryItem));
								}
							}
						} else {
							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{queryItem.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Podcast20408$18(this));
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed dialog framework calls this once per id and reuses the result until
		// removeDialog; onPrepareDialog refreshes the content each time.
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog builds a fresh one through onCreateDialog.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. EXPANDED status re-expands from
		// resources, SAVED reloads the file if it is younger than 24 hours, and other statuses
		// leave the list as is.
		if (playlistExpandable) {
            AdHelper.onActivityRestart();
			PlaylistStatus status = Podcast20408_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An unfinished lookup is parcelled so onCreate can restore pendingTrackItem and start it
		// again.
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise no
		// TrackInfoScrollY key is written and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode preference is read on every start, so a change made in PodcastPreferences
		// takes effect when the user comes back.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bind the audio service if it is not bound yet
		if(!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent serviceIntent = new Intent(
				"com.mivorio.dev430593.app578365.audio.action.START",
				null,
				this,
				AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
			// The START intent carries the same player type 2 that every other request from this
			// screen uses.
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// bind the audio cache service if it is not bound yet
		if(!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			String serviceAction = "com.mivorio.dev430593.app578365.AudioCache.action.START";
			Intent cacheIntent = new Intent(
				serviceAction,
				null,
				getApplicationContext(),
				AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// Already bound, so the connection callback will not run again; the cache file switch
			// and preload it would do happen here instead.
			if (cacheServiceBound && (audioCacheService != null)) {
			    audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20408_cache.dat");
			}
		}

		// listen for the audio cache broadcasts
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
				localBroadcastManager.registerReceiver(
					cacheReceiver,
					intentFilter);
			}
		}

		// listen for the audio service broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
								audioServiceReceiver,
								intentFilter);
			}
		}

		// listen for ringtone created broadcast
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
								ringtoneReceiver,
								intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
								playlistManagerReceiver,
								intentFilter);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The current list is saved through the manager on stop, unless the manager is already
		// saving or expanding.
		if (playlistExpandable && !Podcast20408_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheRefreshTask != null)
		{
			// Interrupts the reconcile task; its loop checks isCancelled before each track.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinding also covers a bind still waiting for its connection, because
		// serviceStartRequested counts too; both flags are reset so the next onStart binds again.
		if(serviceBound || serviceStartRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter drops its cache service before the service is unbound, so rows stop
			// asking a service this screen no longer holds. The cast picks the setCacheService
			// overload that takes a LoadTask.
			adapter.setCacheService((LoadTask) null);
		}

		// Asks the cache service to persist its state while the reference is still set, before it
		// is cleared a few lines below.
		AudioCacheService.requestSave(this, audioCacheService);

		if(cacheServiceBound || cacheServiceStarted)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if(cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Drops cached view references; setStatusText and the position broadcast look them up
		// again when needed.
		titleView = null;
		progressBar = null;

		hideRefreshIndicator();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the flag
		// again.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When sharing is enabled the share item is forced into the action bar with its icon;
		// otherwise it is removed from the inflated menu.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Only expandable playlists keep the refresh item. A spinner requested before the menu
		// existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only when the service is playing this same playlist and
		// that playlist has a current index other than -1.
		MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoTrackItem != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				visible = isPlayingPlaylist && (currentTrackIndex != -1);
			}
			gotoTrackItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = false;
        switch (item.getItemId())
        {
			// Saves the scroll row and state, then starts a full re-expansion, and returns true
			// right away without reaching the shared return.
			case R.id.refresh:
				savePlaybackState();

				reloadPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast20408");
				return true;

	        // Shuffle menu items
	        case R.id.shuffle_mode_off:
				break;
	        case R.id.shuffle_mode_on:
				break;

	        // Opens the episode screen for the track the service is playing. CLEAR_TOP reuses an
	        // existing instance, and the playlist is handed over through the manager's static
	        // setter. In any other case a toast says there is no current track.
	        case R.id.goto_current_track:
				handled = true;
				if ((playlist != null) && (audioService != null)) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final int currentTrackIndex = playlist.getCurrentIndex();
					if (isPlayingPlaylist && (currentTrackIndex != -1)) {
						Intent intent = new Intent(
										this,
										Podcast20408_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast20408_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}

				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
	            break;

	        // The three repeat items count as handled only when a playlist exists; without one
	        // they fall through to the superclass.
	        case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
	        case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
	        case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

	        // Play menu items
			case R.id.stop:
				handled = true;
				if(audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
	            break;

			case R.id.preferences:
				handled = true;
				Intent preferencesIntent = new Intent(
					this,
					PodcastPreferences.class);
				startActivity(preferencesIntent);
				break;

			// An active service supplies the share text: "listening to" plus the now-playing text,
			// unless that text is the no_track placeholder, followed by the item uri. Otherwise
			// the playlist's current item is labelled with buildTrackLabel. An empty result falls
			// back to the activity title.
			case R.id.share: {
				handled = true;
				String message = "";
				if ((audioService != null) && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildTrackLabel(playlist.getCurrentItem());
				}

				if ((message == null) || (message.length() == 0)) {
					final String title = ActivityHelper.getActivityTitle(this, themeId);
					message = getString(R.string.listening_to, title);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			}

			default:
				break;
        }

        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position, because onCreateEpisodeMenu adds every entry with the
		// position as its id. The group id chooses the action. A -1 id did not come from that menu
		// and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId()) {
			// Setting a ringtone needs two permissions in order. Write-settings comes first
			// through the system screen, then storage; each step stores the request code and
			// position so the next one can continue.
			case GROUP_SET_AS_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_SET_AS_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_AS_RINGTONE, position);
					}
				}
				break;

			case GROUP_SET_AS_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_SET_AS_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_AS_NOTIFICATION, position);
					}
				}
				break;

			case GROUP_SET_AS_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_SET_AS_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_AS_ALARM, position);
					}
				}
				break;

			// Shares one row's label, or the activity title when the label is empty, as plain text
			// through the system chooser.
			case GROUP_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String label = buildTrackLabel(audioItem);
							String message = (label.length() == 0)
								? getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, themeId))
								: label;
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							startActivity(shareIntent);
						} else {
							Toast.makeText(
											this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Only remote, non-live items can be downloaded. A PendingIntent that plays this
			// position goes along with the download request, either directly to the bound cache
			// service or inside a DOWNLOAD intent with AUTOPLAY set when the service is not bound.
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(
										this,
										playlist,
										position,
										audioItem.title,
										requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							} else {
								String serviceAction = "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD";
								Intent cacheIntent = new Intent(
												serviceAction,
												null,
												getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast20408");
						} else {
							Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download request without the play intent, and with AUTOPLAY false when sent as
			// an Intent.
			case GROUP_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							String serviceAction = "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD";
							Intent cacheIntent = new Intent(
											serviceAction,
											null,
											getApplicationContext(),
											AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both play groups start the track through playTrack, which also resumes from any
			// stored progress.
			case GROUP_PLAY:
			case GROUP_PLAY_TRACK:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast20408");
				break;
			// Pause and stop act only when the service is on this playlist and the position is its
			// current track; other rows are ignored.
			case GROUP_PAUSE_TRACK: {
				int trackIndex = position;
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(
										audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			case GROUP_STOP_TRACK: {
				int trackIndex = position;
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(
										audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			// For the playing track the service seeks to 0 and the stored progress is reset. For
			// any other track only the stored progress is reset, which needs the cache service.
			// The list is redrawn when either happened so the progress display updates.
			case GROUP_REWIND_TRACK: {
				int trackIndex = position;
				boolean foundIt = false;
				if ((audioService != null) && (playlist != null)) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylist && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						foundIt = true;

						if (audioCacheService != null) {
							String trackUri = playlist.getUri(trackIndex);
							audioCacheService.setProgress(trackUri, 0);
						}
					} else if (audioCacheService != null) {
						String trackUri = playlist.getUri(trackIndex);
						audioCacheService.setProgress(trackUri, 0);

						foundIt = true;
					}

					if (foundIt) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Deletes the cached file through the bound service, or through a DELETE intent to the
			// cache service when not bound.
			case GROUP_DELETE_DOWNLOADED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							String serviceAction = "com.mivorio.dev430593.app578365.AudioCache.action.DELETE";
							Intent cacheIntent = new Intent(
											serviceAction,
											null,
											getApplicationContext(),
											AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog then starts the
			// actual metadata lookup.
			case GROUP_PROP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every recognised group reports true, even when a guard inside it skipped the action.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		if(v != null)
		{
			final int id = v.getId();
			// Transport buttons. Play, pause and stop need the bound service. Prev and next use
			// the service only while it is playing this playlist; otherwise they move the local
			// current index and redraw the list.
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					// With no playlist the index sent is 0. Otherwise it is the playlist's current
					// index, which can be -1.
					final int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20408");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				if (isPlayingPlaylist()) {
					intent = new Intent(
									audioService.getPreviousAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if (isPlayingPlaylist()) {
					intent = new Intent(
									audioService.getNextAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// A missing playlist or repeat mode counts as OFF. Each tap cycles OFF to
				// ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						}
						break;
					case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view as a spinner when the item exists. Before the menu is
	 * built it only sets progressPending, which onCreateOptionsMenu replays.
	 */
	private void showRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending in every case, so a deferred spinner request is also cancelled.
	 */
	private void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is published through the
	 * manager's static setter before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.action.SAVE",
			null,
			this,
			Podcast20408_PlaylistManager.class);

		intent.putExtra(
			"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
			"Podcast20408_playlist.json");
		Podcast20408_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Re-expands the playlist from the four resource arrays. A track-less playlist carrying the
	 * name, modes and detail class is published as the template first. The manager saves after
	 * expanding, and the spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast20408_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast20408/podcast_playlist_8";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20408_Episode";
		Podcast20408_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20408_track_files);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20408_track_titles);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20408_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20408_track_types);

		intent.putExtra(
			"com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME",
			"Podcast20408_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshIndicator();
	}

	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and reused afterwards, with only its playlist and, once
		// known, its cache service swapped.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				audioCacheService,
				R.layout.podcast_list_row_podcast20408
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}

		// Scrolls back to the row saved by savePlaybackState.
		restoreScrollPosition();

		if ((playlist != null) && (audioService != null)) {
			// A requested track plays only if the service is stopped, or paused on a different
			// playlist, so a paused episode of this playlist is not restarted. autoPlayTrack is
			// cleared after the first check either way.
			if (autoPlayTrack >= 0) {
				boolean againItem = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !againItem)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnConnect) {
				boolean againItem = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !againItem)) {
					playTrack(0);
				}
			}

			// Cleared once both playlist and service exist, whether or not anything played.
			autoPlayOnConnect = false;
		}
	}

	/**
	 * Supplies the shuffle mode for playlists built in this class and for playlists received from
	 * the manager.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (currentShuffleMode == null) {
			if (playlist != null) {
				currentShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentShuffleMode = audioService.getShuffleMode();
			} else {
				currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return currentShuffleMode;
	}

	private void restoreScrollPosition() {
		// restore the saved list position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt(SETTING_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// Saves the first fully visible row. NO_POSITION comes back when no row is fully visible,
		// for example on an empty list, and is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt(SETTING_LIST_INDEX, listIndex);
				if (playlist != null) {
					editor.putString(SETTING_PLAYER_STATE, playlist.state.name());
					editor.putInt(SETTING_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when both references exist and the service holds the same playlist as this
		// screen.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The local current index is set first, so the list marks the track even if the
			// service is not available yet.
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}
		// No item at that position, or no service, ends the call here; the play request is never
		// sent.
		if ((audioItem == null) || (audioService == null)) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setActive(true);
		Intent serviceIntent = new Intent(
			audioService.getPlayAction(),
			null,
			this,
			audioService.getClass());
		serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);

		final String trackUri = audioItem.uri;
		if (audioCacheService != null) {
			// Resumes from stored progress when there is one. A stored value of 90000 adds SEEK_TO
			// 90000, while a negative value adds nothing and playback starts from the beginning.
			int lastTrackPosition = audioCacheService.getProgress(trackUri);
			if (lastTrackPosition >= 0) {
				serviceIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", lastTrackPosition);
			}
		}

		startService(serviceIntent);
		titleView = null;
		// This bind runs only when audioService is set but serviceBound was cleared by
		// onServiceDisconnected; it reuses the play intent.
		if (!serviceBound) {
			serviceStartRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Checks run in order: storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and a ringtone needs telephony. Each failure shows its own toast. Only
	 * then is the item, its folder and the type sent to SetRingtoneService.
	 */
	private void setRingtone(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
		} else {
			Toast.makeText(
				this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem == null) {
			Toast.makeText(
				this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(
				this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	private boolean isNewBadHtml(String uri) {
		// A null uri counts as not new, so a live stream without a uri gets empty info instead of
		// a remote query.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	private void setStatusText(String text) {
		statusText = text;

		// The title view is looked up only when no cached reference exists.
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	void showTrackInfo(final AudioItem track, final StreamInfo trackInfo) {
		// The task fields are cleared at once on the calling thread. The dialog work is posted to
		// the main-thread handler because this method is handed listener results.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String status;
					// Empty info is detected by identity with StreamInfo.empty(). With song title
					// "Song" the title becomes the track title, two line separators, then "Song".
					// The status text lists online state, listeners, peak, maximum and bitrate,
					// one per line.
					if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
						String newLine = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + newLine + newLine + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						status = getString(trackInfo.status != 0
														? R.string.metadata_status_online
														: R.string.metadata_status_offline)
										+ newLine
										+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
										+ newLine
										+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
										+ newLine
										+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
										+ newLine
										+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = track.title;
						status = "";
					}
					trackInfoShoutcast = status;

					// Artist, album and year are cleared so onPrepareDialog hides their rows; the
					// description comes from the track and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	// takes over the new playlist in the audio service, keeping the current track
	private void updateServicePlaylist(Playlist newPlaylist) {
		// If the service's list equals ours, the index is not remapped. If it is a different
		// playlist, the method returns without touching the service. Otherwise the current track
		// is found again. Example: the service is at index 3 on episode X, and expansion put a new
		// episode first, so indexOf finds X at 4 and the new list gets index 4.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.ensureInitialized();
				if (!existingPlaylist.isEqualTo(playlist)) {
					if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrackIndex = existingPlaylist.getCurrentIndex();
					// The old index is kept only if the item at that index in the new list is the
					// one playing. Otherwise the search goes by item, then by uri, and a null
					// current item yields -1.
					if ((currentTrackIndex == -1) ||
							!AudioItem.areSame(newPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrackItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes over the service's playback state so its rows show the same
				// play or pause status.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its name in a shared
	 * preferences file, so it is written even without a service or playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String query) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTING_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((query != null) && (query.length() > 0)) {
			if (query != null && query.length() > 0)
			{
				// One Toast object is reused, so quick taps replace its text instead of queueing
				// several toasts.
				if(toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(query);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onEpisodeClick(int audioIndex)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (audioIndex < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast20408_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", audioIndex);
		// The detail screen gets the playlist through the manager's static setter and only the
		// index through the intent. The launch goes to AdHelper.showInterstitial with an
		// IntentLauncher.
		Podcast20408_PlaylistManager.setCurrentPlaylist(playlist);
		IntentLauncher launcher = new IntentLauncher(this, intent);
		AdHelper.showInterstitial(this, launcher);
	}

	@Override
	public void onCreateEpisodeMenu(ContextMenu menu, int position)
	{
		// Entries use the position as their item id, which onContextItemSelected reads back. An
		// invalid position adds nothing, not even a header.
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service, only the header and the share entry are added.
		if (audioCacheService != null) {
			// Remote items not yet cached get download and stream entries. Local or cached items
			// get play, pause, stop, rewind and delete.
			if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocalFile() &&
				!audioCacheService.isCached(audioItem.uri)) {
				// show download menu items
				if (downloadEnabled) {
					CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
					// Download is offered only when the state is none of QUEUED, DOWNLOADING,
					// DOWNLOADED or PLAYING. A NONE state gets both entries; a STREAMING state
					// gets download only, without download and play.
					boolean offerDownload = (state == CacheItem.CacheState.QUEUED) ||
						(state == CacheItem.CacheState.DOWNLOADING) ||
						(state == CacheItem.CacheState.DOWNLOADED) ||
						(state == CacheItem.CacheState.PLAYING);
					offerDownload = !offerDownload;
					if (offerDownload) {
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
					}
				}

				boolean offerCancel = (audioCacheService != null) &&
					(audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);
				if (offerCancel) {
					menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				boolean
					offerStream =
					(state == CacheItem.CacheState.STREAMING) || (state == CacheItem.CacheState.DOWNLOADING) ||
						(state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING);
				offerStream = !offerStream;
				if (offerStream) {
					menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_stream);
				}

				// show pause, stop, rewind track menu items
				boolean isThisSong = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
				if (isThisSong && audioService.isPlaying()) {
					menu.add(GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
				}

				// For the current track, stop shows while playing or paused, and rewind shows when
				// the player position is past 0. Other tracks get rewind only when they have
				// stored progress.
				if (isThisSong && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add(GROUP_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(GROUP_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				// show play, pause, stop, rewind track menu items
				boolean isThisSong = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
				// This branch reads the playlist's own state, which updateServicePlaylist and the
				// service connection keep in step with the service.
				final AudioService.PlaybackState playbackState = playlist.state;
				if (!isThisSong || (playbackState != AudioService.PlaybackState.Playing)) {
					menu.add(GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
				}
				if (isThisSong) {
					if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
						menu.add(GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
					}
					if ((audioService != null) && (audioService.getPosition() > 0)) {
						menu.add(GROUP_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(GROUP_REWIND_TRACK, position, 0, R.string.audio_context_menu_rewind);
					}
				}

				if ((audioItem != null) && audioCacheService.isCached(audioItem.uri)) {
					menu.add(GROUP_DELETE_DOWNLOADED, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			// add the share item
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Package-visible, unlike the other group ids; all group ids share one namespace in the
	 * context menu.
	 */
	static final int GROUP_SHARE = 4;

	/**
	 * Preference keys. Repeat mode goes into the shared file written by setRepeatMode; the other
	 * three go into this activity's private preferences.
	 */
	protected static final String SETTING_REPEAT_MODE = "REPEAT_MODE";
	protected static final String SETTING_LIST_INDEX = "listIndex";
	protected static final String SETTING_PLAYER_STATE = "playerState";
	protected static final String SETTING_CURRENT_TRACK = "currentTrack";

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's static current
	 * playlist with repeat OFF and the current shuffle mode, pass it on to the service, rebuild
	 * the list and refresh the menu. NOT_LOADED starts a re-expansion from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced below, because it compares the service's
				// list with the old local playlist.
				boolean setPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast20408_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					updateList();

					// save the new playlist
					savePlaylist();

					// update the audio service
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// use reload to refresh and expand the playlist
				reloadPlaylist();
			} else if ("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean setPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast20408_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);
					updateList();

					// update the audio service
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshIndicator();
			} else if ("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.Podcast20408.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// Only ERROR_EXPANDING has an effect: it hides the refresh spinner that
					// reloadPlaylist showed.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. Status changes redraw the list, deletions of a track in
	 * this playlist show a toast, a reloaded cache file re-runs the reconcile task, and errors
	 * with a message show a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) ||
							"com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String trackUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if((trackUri != null) && (trackUri.length() > 0) && (playlist != null))
				{
					playlist.indexOfUri(trackUri);
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action))
			{
				String trackUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
				if((trackUri != null) && (trackUri.length() > 0) && (playlist != null))
				{
					int currentTrackIndex = playlist.indexOfUri(trackUri);
					if (currentTrackIndex != -1) {
						Toast
										.makeText(Podcast20408.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
										.show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
				// cache has been loaded, need to refresh the cache data
				String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
				// Only the shared cache file and this podcast's file, the two opened in the
				// connection callback, trigger a refresh.
				if (filename != null && (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast20408_cache.dat"))) {
					cacheRefreshTask = new CacheRefreshTask();
					if (cacheRefreshTask != null) {
						cacheRefreshTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if((message != null) && (message.length() > 0))
				{
					Toast.makeText(Podcast20408.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to audio service broadcasts only while the service plays this screen's playlist.
	 * State changes redraw the rows, position updates move the progress bar and time label, and
	 * errors go to the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// ignore this message if we're not playing our playlist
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
				// Position updates are skipped while progressBar is null, for example after onStop
				// cleared it.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatDurationMillis(seekPosition));
					}
				}
			} else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes from the binder's reference; the null check below covers a
			// null result.
			WeakBinder binder = (WeakBinder)service;
			audioService = (AudioService)binder.reference.get();
			serviceBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist takes ours. If both describe the same
				// playlist, the screen adopts the service's object so both share one current index
				// and state. A different non-empty playlist leaves both as they are.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// use the activity playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// replace the activity playlist with the service playlist
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Reconciles cache states now that the service's playing track is known.
				cacheRefreshTask = new CacheRefreshTask();
				if (cacheRefreshTask != null) {
					cacheRefreshTask.execute();
				}

				// Unlike updateList, this auto-play does not check whether the service was already
				// playing.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
				} else if (autoPlayOnConnect) {
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}

			// Refreshes the menu so the go-to-current-track item reflects the new service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			WeakBinder binder = (WeakBinder)service;
			audioCacheService = (AudioCacheService)binder.reference.get();
			cacheServiceBound = true;

			// Switches to the shared cache file and preloads this podcast's file; the LOADED
			// broadcasts for them trigger another refresh.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20408_cache.dat");

			boolean servicePlaylistAdded = (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
			if (servicePlaylistAdded) {
				audioService.setActive(true);
			}

			// now all items will show correct status
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(audioCacheService);
			}

			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) {
				cacheRefreshTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			loadTask = null;

			// The adapter stops using the cache service once the connection drops.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService((LoadTask)null);
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The same listener handles both buttons, and it tells them apart by the button constant; back
	 * or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestStoragePermission(int requestCode, int position) {
		// The request code and position are stored before any asynchronous step, so
		// onRequestPermissionsResult and onActivityResult can continue the request later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// The permission is NOT already granted.
			// Check if the user has been asked about this permission already and denied
			// it. If so, we want to give more explanation about why the permission is needed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
				.WRITE_EXTERNAL_STORAGE)) {
				// Show our own UI to explain why the permission is needed
				// before actually requesting the permission and showing the default UI
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Podcast20408.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// permission has been granted to set files as a ringtone
			switch (requestCode) {
				case REQUEST_CODE_SET_AS_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_AS_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_AS_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) there is no separate write-settings grant, so it counts as allowed.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(Podcast20408.this);
	}

	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings page for this package; the result
							// comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private String ringtoneTypeName(int type) {
		int resourceId;
		// Maps the three RingtoneManager types to display names used in the error toasts; any
		// other type throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on
		// Wi-Fi-only devices, blocks setting a ringtone.
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED passes, so read-only storage is treated as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// for use in ActivityResult
	private int pendingRequestCode = -1;
	/**
	 * -1 means no ringtone request is pending; both fields are always set and cleared together.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * The request codes share values 1 to 3 with the group ids, but they live apart: group ids are
	 * read from menu items, request codes from permission and activity results.
	 */
	private static final int GROUP_SET_AS_RINGTONE = 1;
	private static final int GROUP_SET_AS_NOTIFICATION = 2;
	private static final int GROUP_SET_AS_ALARM = 3;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_REWIND_TRACK = 18;
	private static final int GROUP_DELETE_DOWNLOADED = 19;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int REQUEST_CODE_SET_AS_RINGTONE = 1;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_ONLY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int REQUEST_CODE_SET_AS_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_AS_ALARM = 3;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_PROP = 6;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static String getAnalyticsEventName()
	{
		String path = "Podcast";
		// Always returns "podcast_event".
		return path.toLowerCase() + "_event";
	}

	/**
	 * Gate the ringtone and notification context actions; while false those actions do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;

	private int lastPosition = 0xDFFFFFFF;
	private int lastDuration = 0xDFFFFFFF;
	/**
	 * Replaced from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the dialog
	 * updates in showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The running metadata lookup; it is cancelled by onDestroy or by cancelling the progress
	 * dialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile makes a write from any thread visible to the check in isNewBadHtml; the value is
	 * also kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * The item waiting for a lookup; it is parcelled into the saved state while set.
	 */
	AudioItem pendingTrackItem;

    /**
     * The managed dialog ids switched on in onCreateDialog and onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int lastRotation = -1;
	/**
	 * -1 means no track was requested by the launching intent.
	 */
	private int autoPlayTrack = -1;
	private boolean blinkVisible = false;

	private CacheRefreshTask cacheRefreshTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Guards against binding the audio service twice before onServiceConnected runs; onStop resets
	 * it.
	 */
	private boolean serviceStartRequested = false;
	private LoadTask loadTask;
    private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Both flags guard the cache service bind in onStart and are reset together in onStop.
	 */
	private boolean cacheServiceStarted;

	/**
	 * Reconciles cache entries with files on disk. A pinned entry whose file is missing is
	 * unpinned, and an unpinned DOWNLOADED entry is pinned if its file exists, otherwise reset to
	 * NONE. With a service present, queued items start downloading when downloads are allowed,
	 * stale PLAYING or STREAMING states become STOPPED, and the track being played is marked
	 * STREAMING, PLAYING or PAUSED. The result says whether anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		public CacheRefreshTask() { }

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// Read once: the main thread may replace or clear these fields while this runs.
			Playlist playlist = Podcast20408.this.playlist;
			AudioService audioService = Podcast20408.this.audioService;
			boolean needUpdate = false;
			final AudioCacheService audioCacheService = Podcast20408.this.audioCacheService;
			if ((playlist != null) && (audioCacheService != null)) {
				boolean cacheEnabled = NetworkPolicy.isCacheAvailable();
				boolean streamEnabled = NetworkPolicy.isDownloadAllowed();

				if (audioService != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, each track is compared with
					// AudioItem.empty() rather than a real item; the playingPlaylist checks below
					// also guard that case.
					AudioItem playingTrack = playingPlaylist ? audioService.getCurrentItem() : AudioItem
									.empty();
					needUpdate = false;

					int trackCount = playlist.size();
					// The cancel check runs before each track, so onStop's cancel stops the walk
					// partway through the list.
					for (int i = 0; !isCancelled() && (i < trackCount); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							boolean playingTrack2 = audioItem.isSameAs(playingTrack);

							if (audioCacheService.contains(trackUri)) {
								CacheItem cacheItem = audioCacheService.getItem(trackUri);

								if (cacheItem.pinned) {
									boolean exists = false;
									// With the cache unavailable, exists stays false. A pinned
									// entry is then unpinned and a DOWNLOADED one reset to NONE,
									// even if the file is still there.
									if (cacheEnabled && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										exists = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if (!exists) {
										audioCacheService.setPinned(trackUri, false);
										needUpdate = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (cacheEnabled && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											exists = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
										}
										if (exists) {
											audioCacheService.setPinned(trackUri, true);
										} else {
											audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
										}
										needUpdate = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;
								if (streamEnabled && (status == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState
												.STREAMING) && (!playingPlaylist || !playingTrack2)) {
									// if the item is playing then we have a bogus player state, reset it
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);

									needUpdate = true;
								}
							}

							if (playingPlaylist && playingTrack2) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
									}
									needUpdate = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playback states are changed.
					needUpdate = false;

					int trackCount = playlist.size();
					for (int i = 0; !isCancelled() && (i < trackCount); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							if (audioCacheService.contains(trackUri)) {
								CacheItem cacheItem = audioCacheService.getItem(trackUri);
								if (cacheItem.pinned) {
									boolean exists = false;
									if (cacheEnabled && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										exists = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if (!exists) {
										audioCacheService.setPinned(trackUri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (cacheEnabled && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
										exists = new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if (exists) {
										audioCacheService.setPinned(trackUri, true);
									} else {
										audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			}

			return needUpdate;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a boxed boolean, so the cast is sound; a true result
			// redraws the list.
			Boolean needUpdate = (Boolean)result;

			if(!isCancelled() && needUpdate)
			{
				if(recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Copies the service position to the progress bar and time label. A position of -1 shows
	 * "0:00". While the service plays, the runnable posts itself again every 1000 ms, so it stops
	 * on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && progressBar != null) {
				int position = audioService.getPosition();
				if(position != -1)
				{
					progressBar.setProgress(position);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatDurationMillis(position));
					}
				}
				else
				{
					progressBar.setProgress(position);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each run flips the time label between visible and invisible; nothing happens until that view
	 * has been looked up.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

}
