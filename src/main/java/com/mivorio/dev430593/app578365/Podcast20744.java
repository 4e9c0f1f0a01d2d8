/*
 * Shows a podcast's episodes in a RecyclerView backed by a Playlist, and offers play, stream,
 * download, rewind, delete, share, track info and ringtone actions through context and options
 * menus. A playlist that is not expandable is built directly from four resource arrays. An
 * expandable one is loaded, expanded and saved as a JSON file by Podcast20744_PlaylistManager, and
 * the result comes back through local broadcasts. onStart binds AudioService and AudioCacheService
 * and registers four receivers; onStop unbinds and unregisters them all. CacheSyncTask aligns the
 * cache entries' states with the playlist in the background, and dialogs 2 and 3 use pendingItem
 * and infoTask to fetch and show track metadata.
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

public class Podcast20744 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.OnEpisodeMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key each time.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    /**
     * Found in onCreate; many callbacks read its adapter without a null check, so they rely on
     * onCreate having run first.
     */
    protected RecyclerView recyclerView;

    /**
     * Used to save the first fully visible row in savePlaybackState and to scroll back to it in
     * restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and applied
     * by a posted scrollTo when dialog 2 is prepared again.
     */
    int infoScrollY;
    /**
     * The six trackInfo strings hold the text that onPrepareDialog puts into dialog 2; they are
     * saved in the bundle so a recreated activity can refill the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 is meant to be visible; OK or cancel clears it, and while it is true
     * onPrepareDialog fills the view and onCreate asks for a fresh playlist load (max age 0).
     */
    boolean showingTrackInfo;

    /**
     * Item whose metadata is being fetched for dialog 3; non-null from the request until the
     * result or a failure clears it, and saved under "GettingTrackInfo" across recreation.
     */
    AudioItem pendingItem;

    /**
     * Set only while needRefresh is true when the options menu is built, otherwise null;
     * startRefreshProgress and stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh spinner should show once the refresh menu item exists; saved as
     * "StartProgressWhenActionReady" so a spinner survives recreation.
     */
    private boolean refreshSpinning;
    /**
     * When true the refresh item stays in the options menu; it is set for expandable playlists
     * only.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable on the track types and files arrays; decides whether
     * onRestart and onStop deal with the playlist manager at all.
     */
    private boolean playlistExpandable;

    /**
     * The list shown in the adapter; null until built or loaded, and replaced by manager
     * broadcasts or by the service's own instance when the audio service connects.
     */
    private Playlist playlist;

    /**
     * Most recently started sync; onStop cancels it so its result is not applied after the
     * activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none; bindAdapter or the audio
     * connection plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Static and false unless set, it gates the download entries in the episode context menu.
     */
    private static boolean downloadsEnabled;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20744_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist itself travels through the manager's static current-playlist slot, filled just
     * before the SAVE intent is sent; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.action.SAVE", null, this, Podcast20744_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20744_playlist.json");
        Podcast20744_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON file if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.action.LOAD", null, this, Podcast20744_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20744_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Places an empty playlist template with name, manual expand mode, shuffle, repeat OFF and
     * detail activity into the manager's static slot, then sends the resource ids of the four
     * track arrays for the manager to fill it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20744_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast20744/podcast_playlist_37";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20744_Episode";
        // The template has to be in the static slot before the EXPAND intent is sent, because the
        // intent carries resource ids and the file name but no playlist.
        Podcast20744_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20744_track_files);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20744_track_titles);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20744_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20744_track_types);
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.FILENAME", "Podcast20744_playlist.json");
        // Lets the expanded list be written to Podcast20744_playlist.json, so the next
        // loadPlaylist call can find it.
        intent.putExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopRefreshProgress.
        startRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads a one-time auto-play index,
     * then either builds the playlist at once or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers every receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20744_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not change the RecyclerView's own size, so layout passes can skip
        // measuring it again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks an unset accent; it is replaced by this activity's index, which the share
        // fallback text later passes to ActivityHelper.getActivityTitle.
        if (accentColor == -1) {
            accentColor = ActivityHelper.getActivityIndex(this);
        }

        // True when the saved bundle had an item whose info was still being fetched; together with
        // showingTrackInfo it picks the max age passed to loadPlaylist.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle key is "LastBad7Html", matching onSaveInstanceState; changing one without
            // the other loses the value across recreation.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is shown again right away through setStatusText.
            if (statusText != null)
                setStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start; after recreation the field stays -1,
        // so a restored activity does not start playback again.
        if(intent != null && savedInstanceState == null){
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before any branch, so bindAdapter and the audio connection do not start track 0
        // unless something sets it later.
        pendingAutoPlay = false;
        // When the manager is idle, this activity decides how to get a playlist; when it is busy,
        // the running load or expansion will answer by broadcast instead.
        if(!Podcast20744_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20744_track_types, R.array.Podcast20744_track_files);
            if(playlistExpandable){
                needRefresh = true;
                // The max age is 1000*60*60*24 = 86,400,000 ms (one day) normally, and 0 when the
                // info dialog is showing or its fetch was still pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // A playlist that is not expandable needs no service; it is built synchronously
                // from the four resource arrays and bound at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast20744/podcast_playlist_37";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Podcast20744_track_files, R.array.Podcast20744_track_titles, R.array.Podcast20744_track_descriptions, R.array.Podcast20744_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev430593.app578365.Podcast20744_Episode";
                playlist = tracksBuilder.build();
                bindAdapter();
            }
        } else {
            // On a fresh start with the manager busy, the flags are recomputed from the resources;
            // after recreation the values read from the bundle stand.
            if(savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20744_track_types, R.array.Podcast20744_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expansion restarts the spinner; a plain load finishes without one.
            if(Podcast20744_PlaylistManager.isExpanding(this)){
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation in lastRotation; a null display leaves it at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Creates dialog 2 (the track info view) and dialog 3 (an indeterminate progress dialog while
     * info is fetched); onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // infoView is kept so onPrepareDialog can fill its fields and onSaveInstanceState
                // can read the scroll offset.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Clearing the flag stops onPrepareDialog and
                                        // onSaveInstanceState from treating the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                return infoDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancel does anything only while a fetch task exists;
                                // removeDialog makes the next showDialog(3) build a fresh dialog
                                // and so run onPrepareDialog again.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2, copies the trackInfo fields into the info view; for id 3, starts fetching metadata
     * for pendingItem with the task that suits its type.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // With the flag false or no view, nothing is filled and the break leaves the
                // dialog as it was.
                if (showingTrackInfo && infoView != null) {
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each section that follows (artist, album, year, shoutcast, description) has
                    // a heading, a divider and a text view; all three are shown only when the
                    // value is non-empty and set to GONE otherwise.
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted because the ScrollView has not laid out its new
                            // text yet; scrolling right away could be lost.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                        }
                    } else {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                    // Returns so the filled dialog skips the break path below.
                    return;
                }
                break;
                case 3:
                    // A final local copy lets the listeners below keep the item after the field is
                    // cleared.
                    final AudioItem pendingItem = this.pendingItem;
                    if (pendingItem != null) {
                        // Live streams get stream statistics instead of file tags.
                        if (pendingItem.type.isLiveStream()) {
                            // A remote request starts only when isNewErrorHtml finds the uri
                            // non-null and different from lastErrorHtml; otherwise the dialog
                            // opens at once with StreamInfo.empty().
                            if (isNewErrorHtml(pendingItem.uri)) {
                                this.pendingItem = pendingItem;
                                final RemoteTrackInfoTask.DownloadListener infoListener = new RemoteTrackInfoTask.DownloadListener() {
                                    public void onStreamInfo(final StreamInfo streamInfo) {
                                        showTrackInfo(pendingItem, streamInfo);
                                    }

                                    public void onError(String html, int code) {
                                        // Only error codes -1 and -3 keep the url; any other code is
                                        // ignored.
                                        if ((code == -1) || (code == -3))
                                            lastErrorHtml = html;
                                    }
                                };
                                RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(infoListener);
                                // Kept in infoTask so the progress dialog's cancel and onDestroy
                                // can cancel it.
                                infoTask = remoteInfoTask;
                                remoteInfoTask.execute(new String[]{pendingItem.uri});
                                return;
                            }
                            showTrackInfo(pendingItem, StreamInfo.empty());
                            return;
                        }
                        this.pendingItem = pendingItem;
                        // Called with the tags for a file or stream; clears the fetch state,
                        // closes dialog 3, and opens dialog 2 with artist, album and year, using
                        // empty strings when trackInfo is null.
                        final TrackInfoListener infoListener = new TrackInfoListener() {
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                infoTask = null;
                                Podcast20744.this.pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = pendingItem.title;
                                // Tag results have no stream statistics, so the shoutcast section
                                // is emptied and hidden.
                                trackInfoShoutcast = "";
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoDescription = pendingItem.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are read through a file descriptor instead of by uri.
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(
                                    infoListener);
                            infoTask = metadataTask;
                            String uri = pendingItem.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset name; for
                            // example folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                            if (folderPath != null && !"".equals(folderPath))
                                uri = folderPath + "/" + uri;
                            AssetFileDescriptor descriptor;
                            try {
                                descriptor = getAssets().openFd(uri);
                            } catch (IOException error) {
                                error.printStackTrace();
                                infoTask = null;
                                this.pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(pendingItem, StreamInfo.empty());
                                        }
                                    });
                                return;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{descriptor});
                        } else {
                            // Any other item type has its uri given to StreamMetadataTask.
                            StreamMetadataTask metadataTask = new StreamMetadataTask(
                                    infoListener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                    else if(handler != null)
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Podcast20744.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    break;
        }
    }

    /**
     * Shows dialog 2 for an item with optional stream statistics; the fetch state is cleared at
     * once, while the fields and dialog are set through the handler's queue.
     */
    private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        final AudioItem originalItem = item;
        final StreamInfo originalInfo = streamInfo;
        infoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    AudioItem item = originalItem;
                    StreamInfo streamInfo = originalInfo;
                    // The check compares by reference against StreamInfo.empty(), so only another
                    // instance counts as having data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is put below the item title after two line
                        // separators; for example "Morning Show" and "Live Set" become "Morning
                        // Show", a blank line, then "Live Set".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
                        // A status of 0 picks the offline string and any other value picks online.
                        int statusStringId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // Builds one line each for status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, joined by the platform line
                        // separator.
                        trackInfoShoutcast = (getString(statusStringId) + separator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no tags, so artist, album and year are cleared and their
                    // sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string unequal to lastErrorHtml; while lastErrorHtml is null, every
     * non-null string counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * False with no bound cache service or an empty path; otherwise the cache service maps the
     * stored file name to a path and the file's presence decides.
     */
    private boolean cachedFileExists(String path) {
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
    }

    /**
     * Builds the share text "listening to" for a track: the title, optional details in
     * parentheses, then the uri; with no title only the uri is used, and with no item an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Details are joined with ", " in the order artist, album, date; for example a
                // title "Ep 1" with only album "Season 2" and a date gives "Ep 1 (Season 2,
                // <formatted date>)".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasDate)
                            details = details + ", " + formatTrackDate(date);
                    } else if (!hasAlbum) {
                        if (hasDate)
                            details = details + formatTrackDate(date);
                    } else {
                        details = details + album;
                        if (hasDate)
                            details = details + ", " + formatTrackDate(date);
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Parses the stored date text and formats it as an abbreviated, date-only string in the device
     * locale.
     */
    private String formatTrackDate(String date) {
        Date parsed = DateParser.parse(date);
        return DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Stores the text so onSaveInstanceState can keep it, and looks up the title view lazily
     * because onStop clears the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * With a refresh item present, its action view is expanded now and nothing is left pending;
     * without one, refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean setSpinning = true;

        if(refreshMenuItem != null){
            setSpinning = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = setSpinning;
    }

    /**
     * Collapses the action view if the item exists, and always drops any pending start.
     */
    private void stopRefreshProgress() {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Background pass that brings the cache entries of this playlist's tracks in line with what is
     * on disk, what network policy allows and what the audio service is playing; the adapter
     * refreshes only if something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        /**
         * Cancellation needs no UI work; the loops check isCancelled and stop early.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((isCancelled() == false && changed) && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once: the main thread may replace or clear these fields while this runs.
            Playlist playlist = Podcast20744.this.playlist;
            AudioService audioService = Podcast20744.this.audioService;
            boolean changed = false;
            final AudioCacheService cacheService = Podcast20744.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Both policy values are read once per run, so a policy change during the loop
                // takes effect on the next sync.
                boolean allowCache = NetworkPolicy.isCacheAvailable();
                boolean allowQueued = NetworkPolicy.isDownloadAllowed();
                // With the audio service bound, the pass also moves play, stream and pause states
                // onto the cache entries.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, nowPlaying is AudioItem.empty(),
                    // and the state updates below also require isCurrentPlaylist.
                    AudioItem nowPlaying = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(trackIndex);
                        if(item != null) {
                            String uri = item.uri;

                            boolean foundInCurrentList = item.isSameAs(nowPlaying);
                            if (cacheService.contains(uri)) {
                                CacheItem entry = cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is allowed and
                                // its file exists.
                                if(entry.pinned) {
                                    // A pinned entry is dropped from the loaded state when
                                    // caching is not allowed or its file is gone from disk.
                                    if (!allowCache || !cachedFileExists(entry.fileName)) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if(entry.state == CacheItem.CacheState.DOWNLOADED){
                                    if (allowCache && cachedFileExists(entry.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A queued remote track that is not a live stream is submitted
                                // again when downloads are allowed.
                                CacheItem.CacheState state = entry.state;
                                if (allowQueued && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !foundInCurrentList)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is playing from this list gets STREAMING,
                            // PLAYING or PAUSED from the service's state; a stopped service leaves
                            // it unchanged.
                            if (isCurrentPlaylist && foundInCurrentList) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only pinning is checked; the continue statements
                    // skip entries that need no change so they do not set changed.
                    int trackCount2 = playlist.size();
                    for (int trackIndex2 = 0; trackIndex2 < trackCount2; trackIndex2++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(trackIndex2);
                        if(item != null) {
                            String uri2 = item.uri;
                            if (cacheService.contains(uri2)) {
                                CacheItem entry = cacheService.getItem(uri2);
                                if(entry.pinned) {
                                    // For example, a pinned entry whose file is still present with
                                    // caching allowed is skipped, while one whose file is gone is
                                    // unpinned and counted.
                                    if (allowCache && cachedFileExists(entry.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri2, false);
                                } else if(entry.state == CacheItem.CacheState.DOWNLOADED){
                                    if (allowCache && cachedFileExists(entry.fileName)) {
                                        cacheService.setPinned(uri2, true);
                                    } else {
                                        cacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = cacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Creates the adapter the first time or gives the existing one the new playlist and cache
     * service, restores the saved scroll row, then runs any pending auto-play.
     */
    private void bindAdapter() {
        if (recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context and as both click and menu listener, plus
            // the row layout for this podcast.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast20744));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache service is passed only when bound; the adapter keeps its previous one
                // otherwise.
                if(cacheService != null)
                    adapter.setCacheService(cacheService);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Auto-play happens only if the service is stopped, or paused on a different list; for
            // example autoPlayTrack 3 with the service paused on this list plays nothing, yet the
            // index is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if(pendingAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(0);
                pendingAutoPlay = false;
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the row index that savePlaybackState stored under "listIndex" in this activity's
     * private preferences, 0 when absent.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is
     * (findFirstCompletelyVisibleItemPosition gives -1), together with the playlist's playback
     * state name and current index.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Opens the episode detail screen for the tapped row; negative indexes are ignored.
     */
    @Override
    public void onEpisodeClick(int trackIndex) {
        if(trackIndex < 0)
            return;
        Intent intent = new Intent(this, Podcast20744_Episode.class);
        // CLEAR_TOP reuses a detail activity that is already in the task and finishes the
        // activities above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The detail screen is given the same playlist through the manager's static slot before it
        // starts.
        Podcast20744_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch runs through AdHelper.showInterstitial with an IntentLauncher that holds the
        // intent.
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Cleared in onStop; the position broadcasts and progressUpdater touch them only while they
     * are non-null.
     */
    protected SeekBar seekBar;
    protected TextView timeView;

    /**
     * Builds the per-episode context menu: the group id names the action and the item id is the
     * track index, and onContextItemSelected decodes both.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu contextMenu, int trackIndex) {
        // Invalid indexes or a missing playlist give an empty menu, without even the share entry.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem == null)
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            else
                contextMenu.setHeaderTitle(playlistItem.title);
            if (cacheService != null) {
                // Remote, non-local, uncached tracks get download, cancel, stream and transport
                // entries; local or cached tracks use the other branch.
                if (playlistItem != null && playlistItem.isRemote() && !playlistItem.isLocalFile() && !cacheService.isCached(playlistItem.uri)) {
                    if(downloadsEnabled) {
                        boolean addDownloadMenuItems = false;
                        String uri = playlistItem.uri;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(uri);
                            // Download entries are offered only when the track is not queued,
                            // downloading, downloaded or playing; download-and-play is also hidden
                            // while the track streams.
                            addDownloadMenuItems = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        }
                        if (addDownloadMenuItems) {
                            if (cacheService.getStatus(playlistItem.uri) != CacheItem.CacheState.STREAMING)
                                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean possiblyCancellable = false;
                    String uri = playlistItem.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(uri);
                        // Cancel is offered only while a download is running.
                        possiblyCancellable = state == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (possiblyCancellable)
                        contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    boolean addStreamMenuItem = false;
                    String uri2 = playlistItem.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(uri2);
                        // Streaming is offered unless the track already streams, downloads, is
                        // downloaded or plays.
                        addStreamMenuItem = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }
                    if (addStreamMenuItem)
                        contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    // Pause, stop and rewind entries need this playlist to be the service's list
                    // and the track to be its current item.
                    boolean isFoundPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = isFoundPlaylist && playlist.isCurrent(trackIndex);
                    if (isCurrentTrack && audioService.isPlaying())
                        contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        // Rewind for the current track requires a playback position above 0; for
                        // any other track it requires saved progress above 0 in the cache.
                        if (audioService != null && audioService.getPosition() > 0)
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(playlistItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isFoundPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = isFoundPlaylist && playlist.isCurrent(trackIndex);
                    // Here the entries follow the playlist's own recorded playback state instead
                    // of asking the service.
                    AudioService.PlaybackState state2 = playlist.state;
                    // Play is offered unless the track is current and its state is Playing; pause
                    // appears for Playing or Preparing, and stop for any state except Stopped.
                    if (!isCurrentTrack || state2 != AudioService.PlaybackState.Playing)
                        contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    if (isCurrentTrack) {
                        if (state2 == AudioService.PlaybackState.Playing || state2 == AudioService.PlaybackState.Preparing)
                            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        if(state2 != AudioService.PlaybackState.Stopped)
                            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0)
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    } else if (cacheService.getProgress(playlistItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks that have a cached copy.
                    if (playlistItem != null && cacheService.isCached(playlistItem.uri)) {
                        contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added whenever it is enabled, whether or not the cache service is bound.
            if (shareEnabled)
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the lowercase "podcast_event" name from a fixed string.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Carries out a context menu choice: groups 1 to 3 go through the settings and storage
     * permission flow, 4 shares, 6 shows track info, and 11 to 19 are the download and playback
     * actions from onCreateEpisodeMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedTrack = item.getItemId();
        // An item id of -1 means no track index was attached, so the item belongs to the base
        // class.
        if (selectedTrack == -1)
            return super.onContextItemSelected(item);

        boolean serviceStarted = false;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Ringtone-type choices first need permission to write system settings, which
                    // exists by default below Android 6.0; requestWriteSettings resumes the choice
                    // after the settings screen returns.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, selectedTrack);
                    else
                        requestWriteSettings(1, selectedTrack);
                }
                break;
            case 2:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, selectedTrack);
                    else
                        requestWriteSettings(2, selectedTrack);
                }
                break;
            case 3:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, selectedTrack);
                    else
                        requestWriteSettings(3, selectedTrack);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(selectedTrack);
                        if (playlistItem != null) {
                            String shareMessage = describeTrack(playlistItem);
                            // When describeTrack yields an empty string, the share text falls back
                            // to "listening to" plus the activity's title.
                            if (shareMessage.length() == 0)
                                shareMessage = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 5:
            default:
                int actualGroupId = item.getGroupId();
                Intent intent = null;
                // Group 6 shows track info; any other group goes through the inner switch.
                if (actualGroupId != 6) {
                    switch (actualGroupId) {
                        case 11:
                            if (playlist != null) {
                                AudioItem playlistItem = playlist.getItem(selectedTrack);
                                if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                    // Download the selected file and play it
                                    int requestCode = RequestCodes.next();
                                    String trackTitle = playlistItem.title;
                                    PendingIntent playIntent = Podcast20744.buildPlayPendingIntent(this, playlist, selectedTrack, trackTitle, requestCode);
                                    if (playIntent != null) {
                                        // With a bound cache the download starts directly; without
                                        // one, a DOWNLOAD intent carries the uri and the auto-play
                                        // PendingIntent to the cache service.
                                        if (cacheService != null)
                                            cacheService.downloadFile(playlistItem.uri, false, true, playIntent);
                                        else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", playlistItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", playIntent);
                                            startService(downloadIntent);
                                        }
                                        // Marks that playback was requested, so the Play analytics
                                        // event is sent below.
                                        serviceStarted = true;
                                    } else
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case 12:
                            if (playlist != null) {
                                AudioItem playlistItem = playlist.getItem(selectedTrack);
                                if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                    if (cacheService != null)
                                        cacheService.download(playlistItem.uri, false);
                                    else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", playlistItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            if (playlist != null && cacheService != null) {
                                AudioItem playlistItem = playlist.getItem(selectedTrack);
                                if (playlistItem != null)
                                    cacheService.cancelDownload(playlistItem.uri);
                            }
                            break;
                        case 14:
                        case 15:
                            playTrackAt(selectedTrack);
                            serviceStarted = true;
                            break;
                        case 16:
                            // Pause applies only to the service's current track in this list; the
                            // pause intent is kept and sent after the switch.
                            boolean updateList = false;
                            if (audioService != null && playlist != null) {
                                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (isCurrentPlaylist && playlist.isCurrent(selectedTrack)) {
                                    updateList = true;
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                }
                            }
                            break;
                        case 17:
                            updateList = false;
                            if (audioService != null) {
                                if (playlist != null) {
                                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                    if (isCurrentPlaylist && playlist.isCurrent(selectedTrack)) {
                                        updateList = true;
                                        audioService.playerType = 2;
                                        audioService.setActive(true);
                                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    }
                                }
                            }
                            break;
                        case 18:
                            updateList = false;
                            if (audioService != null && playlist != null) {
                                // Rewinding means seeking to 0 and resetting the track's saved
                                // progress; a track that is not current only has its saved
                                // progress reset, and only when the cache is bound.
                                int seekTo = 0;
                                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (isCurrentPlaylist && playlist.isCurrent(selectedTrack)) {
                                    updateList = true;
                                    audioService.playerType = 2;
                                    audioService.setActive(true);
                                    audioService.seekTo(seekTo);
                                    if (cacheService != null)
                                        cacheService.setProgress(playlist.getUri(selectedTrack), seekTo);
                                } else {
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(selectedTrack), seekTo);
                                        updateList = true;
                                    }
                                }
                                // The list is rebound only when a position or progress actually
                                // changed.
                                if (updateList) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        case 19:
                            if (playlist != null) {
                                AudioItem playlistItem = playlist.getItem(selectedTrack);
                                if (playlistItem != null) {
                                    if (cacheService != null)
                                        cacheService.deleteCachedFile(playlistItem.uri);
                                    else {
                                        Intent deleteIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", playlistItem.uri);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        default:
                            // Unknown group ids go to the base class and skip the analytics and
                            // intent steps below.
                            return super.onContextItemSelected(item);
                    }
                } else {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(selectedTrack);
                        if (playlistItem != null) {
                            // The item is stored first because onPrepareDialog for dialog 3 reads
                            // pendingItem to start the fetch.
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                }
                // Set only by play, stream and a started download-and-play, so each such choice
                // sends one Play event.
                if (serviceStarted) {
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20744");
                }
                // Pause and stop build their intents inside the switch and are sent here, after
                // the analytics step.
                if (intent != null)
                    startService(intent);
                break;
        }
        // Handled groups return true even when a check inside them did nothing.
        return true;
    }

    /**
     * Inflates the options menu, shows share as an icon or removes it, and keeps the refresh item
     * only when needRefresh is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if(needRefresh){
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item is
            // available.
            if(refreshSpinning)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater, the menu and true for its own additions.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The go-to-current item is visible only when this playlist is the service's list and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem gotoMenu = menu.findItem(R.id.goto_current_track);
        if (gotoMenu != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                enabled = isCurrentPlaylist && currentTrack != -1;
            }
            gotoMenu.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices; an intent built in a case is started after the switch, and choices
     * left unhandled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareMessage;
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    // The detail screen opens at the current track; with no current track in this
                    // list, a toast says so instead.
                    if (isCurrentPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast20744_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast20744_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Both shuffle entries leave handled false, so the base class receives these items.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat options need a playlist and pass no toast text to setRepeatMode.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row before the expansion replaces the list, so bindAdapter can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20744");
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            case R.id.share:
                shareMessage = "";
                // With the service active, the text uses its now-playing line, unless it is empty
                // or equals the no_track string, followed by the current item's uri.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (shareMessage.length() > 0)
                            shareMessage = shareMessage + " ";
                        shareMessage = shareMessage + currentTrack.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        shareMessage = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, accentColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        if (intent != null)
            startActivity(intent);
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Below Android 6.0 (API 23) apps can write system settings without asking, so the check only
     * applies from that version on.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Records the pending request, then asks for storage permission if needed; once it is granted,
     * it sets the sound: code 1 as ringtone, 2 as notification sound, 3 as alarm sound.
     */
    private void setRingtoneWithPermission(int settingsRequestCode, int trackIndex) {
        pendingPermissionRequest = settingsRequestCode;
        pendingTrackIndex = trackIndex;
        // The same code 1 to 3 is passed as the permission request code, so
        // onRequestPermissionsResult can tell which sound type to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user confirms first;
            // otherwise permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Anything but the positive button clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast20744.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Podcast20744.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        settingsRequestCode);
            }
        } else {
            switch (settingsRequestCode) {
                case 1:
                    setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // After a direct set, the pending values return to -1 so a later callback cannot
            // repeat it.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package; onActivityResult with code 50 continues from there.
     */
    private void requestWriteSettings(final int settingsRequestCode, final int trackIndex) {
        pendingPermissionRequest = settingsRequestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app578365"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Writes every value that onCreate reads back, under matching keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * For code 50, retries the pending ringtone request if settings may now be written and both
     * pending values are set; otherwise the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id it receives;
     * back or outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Applies the pending sound type once storage permission is granted; an empty result array
     * counts as denied, and the pending values are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrAlarm(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist, an EXPANDED status starts a new
     * expansion, and a SAVED status loads the file if it is no older than 86,400,000 ms (one day).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast20744_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reads the default play mode, binds the two services unless already bound or requested, and
     * registers the four local receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested blocks a second bind while the first has not connected yet.
        if (!serviceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound; when it is already bound, it is only told
        // to switch to the shared cache file and preload this podcast's file.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as important as this
            // activity while bound.
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast20744_cache.dat");
        }
        // Each receiver is registered once; its null field marks it as not registered.
        if (cacheReceiver == null) {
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
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground, and
     * clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained for a configuration change before the base class
     * builds the object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an unsaved expandable playlist, cancels the sync, unbinds both services, asks the
     * cache to save, unregisters all receivers, drops view references and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast20744_PlaylistManager.isSaved(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || audioBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
        }
        // The adapter's cache reference is dropped before the service is unbound, so rows no
        // longer read from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null)
            adapter.setCacheService((LoadTask) null);
        // requestSave is given the cache service before the field is cleared below.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on demand, so dropping them here is harmless and frees
        // the old view tree.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels an info fetch still running and drops references before the base class destroys the
     * activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the transport buttons: play, pause and stop go to the service; previous and next go
     * to the service when it plays this list, and otherwise move the local index; the two
     * indicators change shuffle or repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, which starts at the
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20744");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.prev) {
                boolean isCurrentPlaylist = isPlaylistActive();
                if (isCurrentPlaylist) {
                    Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                boolean isCurrentPlaylist = isPlaylistActive();
                if (isCurrentPlaylist) {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                int text = -1;
                Playlist.ShuffleMode newShuffleMode = null;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    text = R.string.audio_shuffle_is_on;
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = R.string.audio_shuffle_is_off;
                }
                getString(text);
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast naming the new
                // mode; a missing playlist counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        return;
                    default:
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its name under "REPEAT_MODE"
     * in the shared preferences file, and shows stringValue when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String stringValue) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app578365.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (stringValue != null && stringValue.length() > 0) {
            if (stringValue != null && stringValue.length() > 0) {
                // One Toast is reused, so quick taps replace its text instead of queueing several
                // toasts.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(stringValue);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchValue) {
        if(swatchColor != -1)
            toolbarColor = swatchColor;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for ringtones; only then does SetRingtoneService receive the item, its
     * folder and the type.
     */
    private void setRingtoneOrAlarm(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Reports a phone radio unless TelephonyManager says PHONE_TYPE_NONE; with no TelephonyManager
     * it assumes one exists.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int stringId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw
                        new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * Makes index current, gets the row's item from the adapter, and sends a play intent that
     * resumes at the saved progress; nothing is sent without an item or a bound service.
     */
    private void playTrackAt(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = index;
            startIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            if(cacheService != null) {
                // A saved progress of 0 or more becomes SEEK_TO, so a track left at 90000 ms
                // restarts there; a negative value is left out.
                int currentPosition = cacheService.getProgress(item.uri);
                if (currentPosition >= 0)
                    startIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", currentPosition);
            }
            startService(startIntent);
            // Forces setStatusText to look up the title view again.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind it, and
            // audioConnection finishes the setup.
            if(!serviceBound){
                audioBindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void combinePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds a list equal to the current one, no index mapping
                // is needed; a service list that is neither equal nor the same playlist is left
                // untouched and nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the new list has the same item there;
                    // otherwise the current item is looked up by identity, then by uri. For
                    // example, index 4 becomes 5 when a new episode is inserted at the top.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state so rows show the right state
                // after the swap.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reacts to audio service broadcasts only while this playlist is the service's list: state
     * changes rebind rows, position changes move the seek bar and time text, and errors become the
     * status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        if (timeView == null)
                            timeView = (TextView) findViewById(R.id.time_current);
                        if (timeView != null)
                            timeView.setText(FormatUtils.formatDurationMillis(progress));
                    }
                } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)){
                    String statusMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if (statusMessage != null)
                        setStatusText(statusMessage);
                }
            }
        }
    }

    /**
     * True when both exist and the service's playlist is this playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reacts to cache broadcasts: status changes rebind rows, a deletion in this playlist shows a
     * toast, a load of either cache file starts a new sync, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOfUri(uri);
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                boolean foundInCurrentPlaylist = uri != null && uri.length() > 0  && playlist != null && playlist.indexOfUri(uri) != -1;
                if (foundInCurrentPlaylist)
                    Toast.makeText(Podcast20744.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the shared cache file and this podcast's file trigger a sync; loads of
                // other files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast20744_cache.dat"))) {
                    // A cache file has been loaded, so sync it with the current playlist
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute(new Void[0]);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action))
                ;
            else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast20744.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adopts playlists that the manager finished loading or expanding, expands when no saved file
     * could be loaded, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                boolean wasActive = false;
                // Decided before the playlist is replaced: the service counts as active for this
                // screen when it has no list or holds the old one.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    wasActive = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast20744_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    // The adopted list gets repeat OFF and the current shuffle mode, is combined
                    // with the service's state, bound, and saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    combinePlaylist(playlist);
                    bindAdapter();
                    savePlaylist();
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // A missing or too old file leads to a full expansion from the resources.
                expandPlaylist();
            } else if("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean wasActive = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    wasActive = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast20744_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    combinePlaylist(playlist);
                    // Unlike a load, an expansion is not saved from here; the EXPAND request asked
                    // the manager to save it.
                    bindAdapter();
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            } else if("com.mivorio.dev430593.app578365.Podcast20744.PlaylistManager.broadcast.ERROR".equals(action)){
                PlaylistStatus status;
                String statusValue = intent.getStringExtra("com.mivorio.dev430593.app578365.PlaylistManager.extra.STATUS");
                if(statusValue != null)
                    status = PlaylistStatus.valueOf(statusValue);
                else
                    status = null;
                if(status != null){
                    switch(status){
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            if ("com.mivorio.dev430593.app578365.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app578365.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The four receiver fields are null while not registered; onStart and onStop use that to
     * register and unregister each one once.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private TextView trackTitleView;
    private View infoView;
    private int toolbarColor;
    private boolean retainingInstance;
    private int sentinelValue = -536870913;
    private int sentinelValue2 = -536870913;
    int accentColor = -1;
    private volatile String lastErrorHtml;
    /**
     * serviceBound becomes true on connection; audioBindRequested is true from bindService until
     * onStop, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean audioBindRequested = false;
    /**
     * cacheBound is set on connection and cacheStarted when onStart starts the service; onStop
     * unbinds when either is set and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * These three flags gate the ringtone, alarm and notification choices in
     * onContextItemSelected, so those groups do nothing while they are false.
     */
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    /**
     * shareEnabled gates the share entry and its action in the context menu; showShareAction
     * decides whether the toolbar keeps the share item.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean pendingAutoPlay;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The running metadata task; cancelled by dialog 3's cancel and by onDestroy.
     */
    private TrackInfoTask infoTask;
    /**
     * -1 means no pending request; otherwise the sound code 1 to 3 and the track waiting for a
     * permission result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private String statusText;

    private Toast toast = null;

    private boolean blinkVisible = false;

    /**
     * Each run shows or hides timeView and flips blinkVisible, so repeated runs make the time text
     * blink.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run() {
            if(timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the looper of the thread that builds the activity, so posted work from task
     * callbacks runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Wraps the play intent in a service PendingIntent under requestCode, so the cache service can
     * start playback after a download.
     */
    static PendingIntent
    buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, Podcast20744.buildPlayIntent(context, playlist, trackIndex, title), 0);
        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService with track index, player type 2, playlist id, the
     * manager's action prefix, an optional title, and a PendingIntent that loads
     * Podcast20744_playlist.json.
     */
    private static Intent
    buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_MANAGER_PREFIX", Podcast20744_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TITLE", title);
        Intent loadIntent = Podcast20744_PlaylistManager.createLoadIntent(context, "Podcast20744_playlist.json");
        // The load PendingIntent takes its own fresh request code so it stays separate from other
        // PendingIntents.
        intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * On connection, takes the service from its WeakBinder, shares or adopts the playlist, starts
     * a cache sync, runs any pending auto-play, and rebuilds the options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one gets this playlist; when it already holds
                // the same playlist, this screen adopts the service's instance so both see the
                // same current index and state.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(playlist);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
                // Here auto-play starts without the stopped or paused checks that bindAdapter
                // makes.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache at the shared file, preloads this podcast's file, gives the
     * service to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast20744_cache.dat");

            // The audio service is marked active only when it plays this playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setCacheService(cacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setCacheService((LoadTask) null);
        }
    };

    private LoadTask playlistSource;

    private int lastRotation = -1;

    /**
     * Moves the seek bar and time text to the service's position and posts itself again 1000 ms
     * later while playback goes on; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                boolean playing = true;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeView == null)
                            timeView = (TextView) findViewById(R.id.time_current);
                        if (timeView != null)
                            timeView.setText(FormatUtils.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        if (timeView == null)
                            timeView = (TextView) findViewById(R.id.time_current);
                        if (timeView != null)
                            timeView.setText("0:00");
                    }
                }
                playing = audioService.isPlaying();
                if (playing && seekBar != null)
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
