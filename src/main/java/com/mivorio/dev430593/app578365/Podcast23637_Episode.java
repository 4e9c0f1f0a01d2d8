/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete it. The playlist comes from Podcast23637_PlaylistManager or from the bound AudioService,
 * and the shown index comes from saved state, the launch intent or service broadcasts; showTrack
 * fills the views from that item. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop undoes all of it. Those receivers, together with the
 * connection callbacks, keep the seek bar, play/pause buttons, status line and menu items in step
 * with the service, but only for events about the currently shown file. User actions go through
 * startPlayback, pausePlayback or direct cache calls, which fall back to service intents when the
 * cache is not bound.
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

/**
 * Either service reference can become null between any two callbacks, so every method checks
 * audioService and cacheService before use. Most view references are looked up lazily and cached
 * in fields.
 */
public class Podcast23637_Episode extends MivorioActivity {
   /**
    * A value of -1 means the category has not been looked up yet; onCreate resolves it once, and
    * showTrack uses it only to build the analytics category label.
    */
   int categoryId = -1;
   /**
    * Can be replaced by the service's own Playlist object in onServiceConnected, so identity
    * checks against the service's playlist go through isSamePlaylist rather than ==.
    */
   private Playlist playlist;
   /**
    * -1 means no track is shown. showTrack sets it only when the playlist returns an item for the
    * index, and onCreate may restore it from saved state.
    */
   private int trackIndex = -1;
   /**
    * While false, onCreateOptionsMenu removes the share item from the inflated menu.
    */
   private boolean showShareOption = false;

   /**
    * Static, so one checker is shared by every instance of this activity.
    */
   private static MivorioActivity.NavigationChecker navigationHelper = new MivorioActivity.NavigationChecker();
   /**
    * STREAM until onStart reads the user's default from PodcastPreferences; the play button and
    * context item 15 pass it to startPlayback.
    */
   private PlayerType playMode = PlayerType.STREAM;

   private MenuItem gotoCurrentItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * Set only when the service connection delivers a live service; it is cleared again on
    * disconnect and in onStop.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as bindService is called, before any connection arrives, so onStart does not bind
    * twice and onStop still unbinds a bind that has not connected yet.
    */
   private boolean serviceBindRequested = false;
   /**
    * Flipped on every blinker tick so the current time alternates between visible and invisible.
    */
   private boolean statusBlinkOn = false;
   /**
    * Set when the cache connection arrives, even if the weak reference turns out empty.
    */
   private boolean cacheBound = false;
   private boolean cacheBindRequested = false;
   /**
    * Static and false unless set elsewhere; while false, onPrepareOptionsMenu hides all three
    * download-related items and the context menu offers no download entries.
    */
   private static boolean downloadsEnabled = false;
   /**
    * Holds the last real swatch color; it stays at its default until onToolbarSwatchReady receives
    * something other than -1.
    */
   private int toolbarColor;

   private final Handler handler = new Handler();
   /**
    * Default tint until applyToolbarColor replaces it with a theme or swatch text color.
    */
   private int tintColor = 0xdfffffff;

   /**
    * Single instances are shared between the buttons and the buttons container, so
    * updateControlButtons can swap the container's listener without allocating.
    */
   private PlayClickListener playListener = new PlayClickListener();
   private PauseClickListener pauseListener = new PauseClickListener();

   /**
    * Obtained in onCreate; it must exist before onStart registers receivers.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Null whenever the audio service is not bound; every use is guarded or follows a check that
    * implies a bound service.
    */
   private AudioService audioService;
   /**
    * Receiver fields double as "registered" flags: non-null means registered with
    * broadcastManager, and onStop unregisters and nulls them.
    */
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   /**
    * Null whenever the cache service is not bound; download and delete actions fall back to
    * intents in that case.
    */
   private AudioCacheService cacheService;
   private AudioCacheServiceReceiver cacheReceiver;

   /**
    * Lazily looked up views; statusTextView and seekBar are cleared in onStop so the next lookup
    * fetches them afresh.
    */
   private TextView timeCurrentView, timeTotalView;
   private SeekBar seekBar;
   private ImageButton playButton, pauseButton;
   private ProgressBar downloadProgress;
   private View buttonsView;
   private TextView statusTextView;

   // Toggles the visibility of the current time on each tick
   private Blinker timeBlinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         // Each tick either shows or hides the time and then flips the flag, so two ticks make one
         // full blink; stopBlinking forces the view back to visible.
         if (timeCurrentView != null) {
            if (statusBlinkOn) {
               timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            statusBlinkOn = !statusBlinkOn;
         }
      }
   });

   /**
    * Reports to the base activity that this is a detail screen rather than a list.
    */
   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   /**
    * finish runs before the base handler, so the activity ends even if the base implementation
    * does something other than finishing.
    */
   @Override
   public void onBackPressed() {
      finish();
      super.onBackPressed();
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Asks the shared checker whether a parent screen identified by "material" can be reached from
    * here.
    */
   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   /**
    * The parent activities are listed in a string array resource rather than in code.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Inflates the episode menu and keeps references to the four items whose visibility is changed
    * later by onPrepareOptionsMenu, updateGotoItem and updateMenuItems. The share item is either
    * promoted to an always-visible action with its own icon or removed entirely.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      // findItem returns null when the inflated menu lacks an id, which is why every later use of
      // these fields is null-checked.
      gotoCurrentItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      if (showShareOption) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         // Removing the item, rather than hiding it, means later lookups of the share id in this
         // menu return null.
         menu.removeItem(R.id.share);
      }

      // The base class receives the inflater and the populated menu; the third argument is passed
      // as true.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Recomputes item visibility every time the menu is shown. The goto item appears only when the
    * service plays this same playlist and its current index differs from the shown one; for
    * example, playlist current index 3 and trackIndex 1 shows it, while an index of -1 or 1 hides
    * it.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      String file;
      AudioItem item;
      boolean downloadable;

      if (gotoCurrentItem != null) {
         if (playlist != null && audioService != null) {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrackIndex = playlist.getCurrentIndex();
            if (isPlaying && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex)) {
               gotoCurrentItem.setVisible(true);
            } else {
               gotoCurrentItem.setVisible(false);
            }
         } else {
            gotoCurrentItem.setVisible(false);
         }
      }

      // Download items need the feature flag, a bound cache service and a playlist; otherwise all
      // three are hidden in the else branch.
      if (downloadsEnabled && cacheService != null && playlist != null) {
         file = getCurrentFile();

         item = playlist.getItem(trackIndex);
         // A track counts as downloadable only when it is a remote item whose file is not yet in
         // the cache; a missing item makes it false.
         downloadable = ((item != null) && item.isRemote() && !cacheService.isCached(file));

         if (downloadItem != null) {
            // Download is offered only when the file is not already queued, downloading,
            // downloaded or playing.
            downloadItem.setVisible(downloadable && canDownloadItem(file));
         }
         if (cancelDownloadItem != null) {
            // Cancel shows for a queued file as well as one actively downloading.
            cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
         }
         if (deleteItem != null) {
            deleteItem.setVisible(downloadable && cacheService.isCached(getCurrentFile()));
         }
      } else {
         if (downloadItem != null) {
            downloadItem.setVisible(false);
         }
         if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(false);
         }
         if (deleteItem != null) {
            deleteItem.setVisible(false);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Returns false while the cache is unbound. Any status other than QUEUED, DOWNLOADING,
    * DOWNLOADED and PLAYING allows a download, so, for example, a file that is STREAMING, PAUSED,
    * CANCELLED or NONE can still be downloaded.
    */
   private boolean canDownloadItem(String file) {
      CacheState status;
      if (cacheService == null) {
         return false;
      }
      status = cacheService.getStatus(file);
      return (status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) &&
             (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING);
   }

   /**
    * True for a file waiting in the download queue or currently downloading; false while the cache
    * is unbound.
    */
   private boolean isQueuedOrDownloading(String file) {
      CacheState status;
      if (cacheService == null) {
         return false;
      }

      status = cacheService.getStatus(file);
      return (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
   }

   /**
    * Narrower than isQueuedOrDownloading: a queued file returns false here. updateMenuItems uses
    * this for the cancel item, while onPrepareOptionsMenu uses the broader check.
    */
   private boolean isDownloading(String file) {
      if (cacheService == null) {
         return false;
      }

      return cacheService.getStatus(file) == CacheState.DOWNLOADING;
   }

   @Override
   protected void setContentView() {
      // The activity's layout must contain the ids looked up below, such as music_controls,
      // seekbar, play and pause.
      setContentView(R.layout.audio_episode_main);
   }

   /**
    * A color of -1 means no swatch was produced, so the backgrounds keep their layout colors. The
    * text color is applied in both cases; applyToolbarColor treats a textColor of -1 as a request
    * to read it from the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      if (color != -1) {
         toolbarColor = color;

         // Color our controls as well
         LinearLayout musicControls =
            (LinearLayout) findViewById(R.id.music_controls);
         // After onCreate inflates the stub, the inflated root keeps its own id, so this lookup
         // finds a LinearLayout only if episode_controls' root carries the music_controls id.
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }

         LinearLayout episodeHeading =
            (LinearLayout) findViewById(R.id.episode_header);
         if (episodeHeading != null) {
            episodeHeading.setBackgroundColor(toolbarColor);
         }
      }

      // Runs even when the swatch color was -1, so the control icons and time labels are always
      // retinted.
      applyToolbarColor(textColor);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast23637_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   /**
    * Inflates the playback controls, wires the play, pause and container views for clicks and
    * long-press menus, resolves the category index, restores or reads the track to show, loads the
    * banner ad, and routes hardware volume keys to the music stream. Services are not bound here;
    * that happens in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      Intent intent;
      int newTrackIndex;

      super.onCreate(savedInstanceState);

      // Must be set here because onStart registers receivers through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast23637_activity_title);

      // The layout declares music_controls as a ViewStub, which is replaced by the
      // episode_controls layout on inflate; if inflation returns nothing, the stub is hidden so it
      // takes no space.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.episode_controls);
         // The inflated root keeps the id from its own layout instead of taking the stub's.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (!(inflated != null)) {
            stub.setVisibility(View.GONE);
         }
      }

      // The null checks allow these fields to have been filled earlier by updateControlButtons,
      // which performs the same lookups.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(playListener);
         // Registering for a context menu makes a long press open onCreateContextMenu, which lists
         // actions for the shown track.
         registerForContextMenu(playButton);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(pauseListener);
         registerForContextMenu(pauseButton);
      }
      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }
      if (buttonsView != null) {
         registerForContextMenu(buttonsView);
      }

      // Looked up by the fully qualified class name of the podcast list screen so analytics can
      // report which category the episode belongs to.
      if (categoryId == -1) {
         categoryId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast23637");
      }

      // The key "Track" matches onSaveInstanceState; getInt returns 0 if the key is absent, so a
      // bundle without it selects the first track.
      if (savedInstanceState != null) {
         newTrackIndex = savedInstanceState.getInt("Track");
         trackIndex = newTrackIndex;
         // showTrack needs a playlist, which is normally loaded only in onStart, so on a fresh
         // instance this restores the index but defers the view update to onStart.
         if (playlist != null && trackIndex != -1) {
            showTrack(trackIndex);
         }
      }

      // Only when a playlist is already present and no index was restored does the launch intent's
      // TRACK_INDEX choose the track; -1 is passed to showTrack when the extra is missing, which
      // it ignores.
      if ((playlist != null) && (trackIndex == -1)) {
         intent = getIntent();
         if (intent != null) {
            newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast23637_PlaylistManager.getLoadedPlaylist();
            showTrack(newTrackIndex);
         }
      }

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadBanner(this, contentAdLayout);

      // Volume keys adjust music volume even while nothing is playing on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // -1 makes applyToolbarColor read the text color from the toolbar theme instead of a swatch.
      applyToolbarColor(-1);
   }

   /**
    * Builds the long-press menu from the shown track's cache and playback state. Item ids 11 to 19
    * are fixed numbers that onContextItemSelected switches on. Remote, uncached items get
    * download, cancel and stream entries; other items get play, pause and stop; rewind appears
    * when the bar has moved and delete when the file is cached. Nothing is added while the cache
    * service is unbound or there is no playlist.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      if (menu == null) {
         return;
      }
      // The header is set before the null check on the services, so the menu always has a title
      // even when no items are added.
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (cacheService != null && playlist != null) {
         AudioItem item = playlist.getItem(trackIndex);
         // This branch covers remote tracks that are not yet cached; local files, assets and
         // already cached files go to the else branch.
         if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
            if (downloadsEnabled && canDownloadItem(getCurrentFile())) {
               // Download-and-play (11) and download-only (12) are offered together, under the
               // same conditions that show the download options item.
               addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
               addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel is not gated by downloadsEnabled, so a download started elsewhere can still
            // be cancelled here.
            if (isQueuedOrDownloading(getCurrentFile())) {
               addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String file = getCurrentFile();
            CacheState status;
            boolean canStream;

            // Starts as false so an unbound cache gives no stream entry; streaming is offered only
            // when the file is not already streaming, downloading, downloaded, playing or paused.
            canStream = false;
            if (cacheService != null) {
               status = cacheService.getStatus(file);
               canStream = (status != CacheState.STREAMING) &&
                           (status != CacheState.DOWNLOADING) &&
                           (status != CacheState.DOWNLOADED) &&
                           (status != CacheState.PLAYING) &&
                           (status != CacheState.PAUSED);
            }
            if (canStream) {
               addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Pause needs the service to be on this exact track and playing; stop is also offered
            // when that track is paused.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
               addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
         } else {
            // Play is offered unless the service is already playing this track.
            if (audioService == null) {
               if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
            } else {
               if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
               if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }
               if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }
         }

         // Rewind is offered only after the bar has moved from 0, whether or not the service is
         // playing this track.
         if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
               addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
         }

         // Delete appears for any cached file, whichever branch above ran.
         if (cacheService.isCached(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Adds an entry only if the id is not already in the menu, so calling it twice for the same id
    * leaves a single entry; all entries share group 0 and order 0.
    */
   private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
      MenuItem item = menu.findItem(itemId);
      if (item == null) {
         menu.add(0, itemId, 0, titleId);
      }
   }

   /**
    * Dispatches the long-press actions by fixed id. Cases that return true finish at once, while
    * those that break (stream, play, and download-and-play once its request is sent) fall through
    * to the Play analytics event at the end. For example, choosing Stream calls startPlayback with
    * STREAM and then records the event.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int requestCode;
      Intent intent;
      PlayerType playerType;

      switch (item.getItemId()) {
         case 14: // Stream
            // Stream ignores the preferred play mode and forces the streaming path in
            // startPlayback.
            playerType = PlayerType.STREAM;
            startPlayback(playerType);
            break;

         case 15: // Play
            // Play follows the user's preferred mode read in onStart.
            playerType = playMode;
            startPlayback(playerType);
            break;

         case 16: // Pause
            // Checked again here because the service may have changed track since the menu was
            // built.
            if (isPlayingCurrentTrack()) {
               pausePlayback();
            }
            return true;

         case 17: // Stop
            // STOP is sent only when the service holds this playlist, so stopping from here never
            // interrupts another podcast's playback.
            if (isServicePlayingPlaylist()) {
               intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;

         case 19: // Delete
            // Calls the cache directly when bound; otherwise a DELETE intent carrying the file uri
            // lets the cache service do the work after it starts.
            if (cacheService != null) {
               cacheService.deleteCachedFile(getCurrentFile());
            } else {
               intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
               startService(intent);
            }
            return true;

         case 13: // Cancel download
            if (cacheService != null) {
               // Cancelling has no intent fallback, so nothing happens while the cache is unbound.
               cacheService.cancelDownload(getCurrentFile());
            }
            return true;

         case 12: // Download
            // The second argument false asks for a download without automatic playback; the intent
            // fallback sends the same request with AUTOPLAY false.
            if (cacheService != null) {
               cacheService.download(getCurrentFile(), false);
            } else {
               intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
               intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
               startService(intent);
            }
            return true;

         case 11: // Download and play
            // With no playlist or no item, the case returns without recording analytics.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  // A fresh request code keeps each PendingIntent distinct so an earlier one with
                  // the same target is not reused.
                  requestCode = RequestCodes.next();
                  PendingIntent nowPlayingIntent =
                     Podcast23637.buildPlayPendingIntent(this,
                        playlist,
                        trackIndex,
                        audioItem.title,
                        requestCode);
                  // Passes autoplay true and the pending intent, which the cache service can use
                  // to start playback of this track once the file is stored.
                  if (cacheService != null) {
                     cacheService.downloadFile(getCurrentFile(),
                        false,
                        true,
                        nowPlayingIntent);
                  } else {
                     intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
                     intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                     intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", nowPlayingIntent);
                     startService(intent);
                  }
                  // Leaves the switch so the Play analytics event is recorded after the download
                  // request.
                  break;
               }
            }
            return true;

         case 18: // Rewind
            // Acts only when the service holds this playlist. It seeks the service to 0 and clears
            // the saved progress for the playlist's current item, which may differ from the shown
            // track; the seek bar is reset only if the shown track is the one being played.
            if (isServicePlayingPlaylist()) {
               audioService.seekTo(0);
               if (cacheService != null && playlist != null) {
                  AudioItem audioItem = playlist.getCurrentItem();
                  if (audioItem != null) {
                     cacheService.setProgress(audioItem.uri, 0);
                  }
               }
               if (getSeekBar() != null) {
                  if (isPlayingCurrentTrack()) {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }

            }
            return true;

         default:
            // Unhandled ids go to the base activity, which may return false so the system keeps
            // searching for a handler.
            return super.onContextItemSelected(item);
      }

      // The return value is discarded; only the call is made before the event is tracked.
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast23637");
      return true;
   }

   /**
    * Reuses the cached bar if present; onStop clears the field so the view is fetched again after
    * a restart.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      return seekBar;
   }

   /**
    * Chooses how to play the shown track. Local files and assets get a PLAY intent directly.
    * Remote, non-live items play from the cache if stored, stream when playerType is STREAM, or
    * otherwise start a download with autoplay. Live streams and remote items with an unbound cache
    * get no playback here; the latter shows a toast. Each PLAY intent carries the track index,
    * player type 2 and the seek bar position as the start point.
    */
   private void startPlayback(PlayerType playerType) {
      if (playlist == null) {
         // Nothing to play
         return;
      }
      // Guards against a trackIndex of -1 or one beyond the playlist's size.
      if (!playlist.isValidIndex(trackIndex)) {
         return;
      }

      // The service must hold this playlist before the PLAY intent arrives, because the intent
      // carries only a track index into it.
      if (audioService != null) {
         // Make sure this is the to-be-played playlist
         audioService.setPlaylist(playlist);
         // 2 is the player type this screen uses in every intent it sends and in every broadcast
         // check, so the service is tagged to match.
         audioService.playerType = 2;
         audioService.setActive(true);
      }

      AudioItem currentItem = playlist.getItem(trackIndex);

      if (currentItem != null) {
         Intent intent;
         if (currentItem.isLocalFile() || currentItem.isAsset()) {
            intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            // The seek bar works in milliseconds (showTrack sets its max to duration times 1000),
            // so the value sent as SEEK_TO is a position in milliseconds; it is also saved as the
            // file's progress for resuming later.
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
            if (cacheService != null) {
               cacheService.setProgress(currentItem.uri, position);
            }

            // The label is set before the service confirms; a later STATE_CHANGED broadcast
            // replaces it with the real state.
            setStatusText(CacheState.PLAYING);
            // Starting and binding go together so the service both receives the intent and becomes
            // available to this screen.
            startAndBind(intent);
         } else if (!currentItem.type.isLiveStream() && currentItem.isRemote()) {
            if (cacheService != null) {
               // A cached remote file plays from local storage regardless of playerType.
               if (cacheService.isCached(currentItem.uri)) {
                  intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                  intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                  intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                  int position = getSeekPosition();
                  intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
                  cacheService.setProgress(currentItem.uri, position);

                  // Defaults to PLAYING, but if the service is already streaming this same uri the
                  // label stays STREAMING so it matches what the service is doing.
                  CacheState state = CacheState.PLAYING;
                  if (audioService != null) {
                     if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        state = CacheState.STREAMING;
                     }
                  }
                  setStatusText(state);
                  startAndBind(intent);
               } else if (playerType == PlayerType.STREAM) {
                  intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                  intent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", trackIndex);
                  intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                  int position = getSeekPosition();
                  intent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", position);
                  cacheService.setProgress(currentItem.uri, position);

                  // Mirror of the case above: streaming by default, but PLAYING if the service is
                  // already playing this uri from a local file.
                  CacheState state = CacheState.STREAMING;
                  if (audioService != null) {
                     if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                        state = CacheState.PLAYING;
                     }
                  }
                  setStatusText(state);
                  startAndBind(intent);
               } else if (canDownloadItem(currentItem.uri)) {
                  // Start download
                  String from = currentItem.uri;
                  // An empty or missing uri silently does nothing.
                  if (from != null && from.length() > 0) {
                     // Downloads need external storage; without it a toast explains why nothing
                     // started.
                     if (NetworkPolicy.isExternalStorageAvailable()) {
                        cacheService.setProgress(currentItem.uri, getSeekPosition());
                        if (!cacheService.download(from, true)) {
                           Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                           toast.show();
                        }
                     } else {
                        Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                        toast.show();
                     }
                  }
               }
            } else {
               Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
               toast.show();
            }
         }
      }
   }

   /**
    * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
    */
   private int getSeekPosition() {
      SeekBar seekBar = getSeekBar();
      if (seekBar != null) {
         return seekBar.getProgress();
      }
      return 0;
   }

   /**
    * True whenever the service holds this playlist, whatever track or state it is in; false while
    * unbound.
    */
   private boolean isServicePlayingPlaylist() {
      if (audioService == null) {
         return false;
      }

      return (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   /**
    * Compares the playlist's own current index with the shown one, without asking the service.
    */
   private boolean isCurrentTrack() {
      return (playlist != null && playlist.getCurrentIndex() == trackIndex);
   }

   /**
    * Null and empty strings never match, so an empty getCurrentFile result is never treated as
    * matching an empty extra.
    */
   private boolean isCurrentFile(String test) {
      return ((test != null) && (test.length() > 0) && (test.equals(getCurrentFile())));
   }

   /**
    * True when the service holds this playlist and its track index equals the shown one; it does
    * not check whether the service is playing, paused or stopped.
    */
   private boolean isPlayingCurrentTrack() {
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
         (audioService.trackIndex == trackIndex));
   }

   /**
    * Leaves the status line unchanged while the cache is unbound.
    */
   private void updateStatusFor(String from) {
      if (cacheService != null) {
         setStatusText(cacheService.getStatus(from));
      }
   }

   /**
    * Only a positive saved position moves the bar; a stored 0 or an unbound cache leaves the bar
    * where it is.
    */
   private void restoreSeekPosition(String from) {
      int position;
      if (cacheService != null) {
         position = cacheService.getProgress(from);
         if (position > 0) {
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
               seekBar.setProgress(position);
               setCurrentTime(FormatUtils.formatDurationMillis(position));
            }
         }
      }
   }

   /**
    * Exactly one of play and pause is visible, and a tap on the surrounding buttons container does
    * the same as the visible button. For example, showPauseButton true hides play, shows pause and
    * makes a tap on the container pause playback.
    */
   private void updateControlButtons(boolean showPauseButton) {
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }
      if (buttonsView != null) {
         buttonsView.setOnClickListener(showPauseButton ? pauseListener : playListener);
      }
      if (playButton != null) {
         playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
      }

   }

   /**
    * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
    * can compare or pass it without null checks.
    */
   private String getCurrentFile() {
      String currentFile = "";
      if (playlist != null) {
         AudioItem audioItem = playlist.getItem(trackIndex);
         if (audioItem != null) {
            currentFile = audioItem.uri;
         }
      }
      return currentFile;
   }

   /**
    * NONE stands in for any status while the cache is unbound.
    */
   private CacheState getCacheStatus(String from) {
      if (cacheService != null) {
         return cacheService.getStatus(from);
      } else {
         return CacheState.NONE;
      }
   }

   /**
    * Switches the screen to another track. An index the playlist cannot resolve is ignored and
    * leaves trackIndex unchanged. Otherwise it fills title, position, date and description, hides
    * the artist rows, refreshes status, download bar, total time and seek position, then updates
    * the menu and mirrors the service's state before logging a Show Track event.
    */
   private void showTrack(int showTrackIndex) {
      if (playlist != null) {
         AudioItem newTrack = playlist.getItem(showTrackIndex);
         if (newTrack != null) {
            trackIndex = showTrackIndex;

            String title = newTrack.title;
            String desc = newTrack.description;
            String date = "";
            // A parseable date is shown relative to now at minute resolution with abbreviated
            // words; an unparseable string is shown as stored, and an empty one hides the date
            // view.
            if (newTrack.date != null && newTrack.date.length() > 0) {
               Date parsedDate = DateParser.parse(newTrack.date);
               Date today = new Date();
               if (parsedDate != null) {
                  CharSequence dateText = android.text.format.DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
                  date = dateText.toString();
               } else {
                  date = newTrack.date;
               }
            }

            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null) {
               titleView.setText(title);
            }
            TextView trackTextView = (TextView) findViewById(R.id.track_text);

            String trackIndexText = "";
            if (trackIndex != -1 && playlist != null) {
               // Shows a one-based position, so index 0 in a 12-item playlist reads "1 of 12".
               trackIndexText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
               if (trackTextView != null) {
                  trackTextView.setText(trackIndexText);
                  trackTextView.setVisibility(View.VISIBLE);
               }
            } else if (trackTextView != null) {
               trackTextView.setVisibility(View.GONE);
            }

            TextView dateView = (TextView) findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
               if (dateView != null) {
                  dateView.setText(date);
                  dateView.setVisibility(View.VISIBLE);
               }
            } else if (dateView != null) {
               dateView.setVisibility(View.GONE);
            }

            TextView descView = (TextView) findViewById(R.id.description_text);
            if (descView != null) {
               // A missing description is replaced by a placeholder string rather than leaving the
               // view empty.
               if (desc == null) {
                  desc = getString(R.string.no_description);
               }
               descView.setText(desc);
            }
            // artist starts empty and is not assigned below, so the else branch hides the heading,
            // separator and text views.
            String artist = "";

            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            if (artist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(artist);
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

            // Status text comes from the cache record for the new file, or stays as it was if the
            // cache is unbound.
            updateStatusFor(newTrack.uri);
            // The download bar is hidden unless this file is downloading; the next progress
            // broadcast shows it again for a download in progress.
            if (getCacheStatus(newTrack.uri) != CacheState.DOWNLOADING) {
               hideDownloadProgress();
            }

            // Item durations are in seconds while the bar uses milliseconds; a 95 second item
            // shows a total of 1:35 and a bar max of 95000.
            if (newTrack.duration > 0) {
               setTotalTime(FormatUtils.formatDuration(newTrack.duration));
               SeekBar seekBar = getSeekBar();
               if (seekBar != null) {
                  seekBar.setMax(newTrack.duration * 1000);
               }
            }

            // Restoring after the max is set keeps a saved position from being clamped to the old
            // range.
            restoreSeekPosition(newTrack.uri);

            // The goto item and download items are refreshed before syncWithService, which only
            // touches the buttons, bar and status line.
            updateGotoItem();
            updateMenuItems();
            syncWithService();

            // The category label includes the title of the list activity found in onCreate.
            String category = "Podcast (" + ActivityHelper.getActivityTitle(this, categoryId) + ")";
            getActivityTitleForAnalytics();
            Analytics.trackEvent(category, "Show Track", title);
         }
      }
   }

   /**
    * Shows the goto item only when the service is playing this playlist on a track other than the
    * shown one, and invalidates the menu only when visibility actually changes, which avoids
    * needless rebuilds.
    */
   private void updateGotoItem() {
      if (gotoCurrentItem != null) {
         boolean showCurrentTrack = gotoCurrentItem.isVisible();
         boolean showItem =
            (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack());
         if (showCurrentTrack != showItem) {
            gotoCurrentItem.setVisible(showItem);
            supportInvalidateOptionsMenu();
         }
      }
   }

   /**
    * Looks the view up on first use; timeCurrentView is not cleared in onStop, so it keeps the
    * same view for the activity's lifetime.
    */
   private void setCurrentTime(String str) {
      if (timeCurrentView == null) {
         timeCurrentView =
            (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(str);
      }
   }

   private void setTotalTime(String str) {
      if (timeTotalView == null) {
         timeTotalView =
            (TextView) findViewById(R.id.time_total);
      }
      if (timeTotalView != null) {
         timeTotalView.setText(str);
      }
   }

   /**
    * STOPPED and READY clear the line; every other state shows its own label, so the line is empty
    * while nothing is happening.
    */
   private void setStatusText(CacheState status) {
      if (statusTextView == null) {
         statusTextView =
            (TextView) findViewById(R.id.status_text);
      }
      if (statusTextView != null) {
         if ((status == CacheState.STOPPED) || (status == CacheState.READY)) {
            statusTextView.setText("");
         } else {
            statusTextView.setText(status.getLabel(this));
         }
      }
   }

   /**
    * Shows free text such as download progress or errors, bypassing the state labels.
    */
   private void setStatusMessage(String str) {
      if (statusTextView == null) {
         statusTextView =
            (TextView) findViewById(R.id.status_text);
      }
      if (statusTextView != null) {
         statusTextView.setText(str);
      }
   }

   /**
    * Applies download, cancel and delete visibility directly to the cached items and invalidates
    * the menu only if something changed. Unlike onPrepareOptionsMenu it does not check
    * downloadsEnabled and uses isDownloading for cancel, and the invalidation makes
    * onPrepareOptionsMenu run again with its own rules.
    */
   private void updateMenuItems() {
      boolean showItem;
      String file;
      AudioItem item;
      boolean itemsChanged = false;
      boolean isDownloadableItem;

      if ((cacheService != null) && (playlist != null)) {
         file = getCurrentFile();
         item = playlist.getItem(trackIndex);
         // Same downloadable rule as onPrepareOptionsMenu: a remote track whose file is not yet
         // cached.
         isDownloadableItem = ((item != null) && item.isRemote() && !cacheService.isCached(file));

         if (downloadItem != null) {
            boolean currentlyVisible = downloadItem.isVisible();
            showItem = (isDownloadableItem && canDownloadItem(file));
            if (currentlyVisible != showItem) {
               downloadItem.setVisible(showItem);
               itemsChanged = true;
            }
         }
         if (cancelDownloadItem != null) {
            boolean currentlyVisible = cancelDownloadItem.isVisible();
            showItem = (isDownloadableItem && isDownloading(file));
            if (currentlyVisible != showItem) {
               cancelDownloadItem.setVisible(showItem);
               itemsChanged = true;
            }
         }
         if (deleteItem != null) {
            boolean currentlyVisible = deleteItem.isVisible();
            showItem = (isDownloadableItem && cacheService.isCached(getCurrentFile()));
            if (currentlyVisible != showItem) {
               deleteItem.setVisible(showItem);
               itemsChanged = true;
            }
         }
      } else {
         // With no cache or no playlist every download-related item is hidden, marking a change
         // only for items that were visible.
         if (downloadItem != null) {
            if (downloadItem.isVisible()) {
               downloadItem.setVisible(false);
               itemsChanged = true;
            }
         }
         if (cancelDownloadItem != null) {
            if (cancelDownloadItem.isVisible()) {
               cancelDownloadItem.setVisible(false);
               itemsChanged = true;
            }
         }
         if (deleteItem != null) {
            if (deleteItem.isVisible()) {
               deleteItem.setVisible(false);
               itemsChanged = true;
            }
         }
      }
      if (itemsChanged) {
         supportInvalidateOptionsMenu();
      }
   }

   /**
    * Handles the options menu: jump to the current track, download, cancel, delete, preferences,
    * stop, rewind and share. Each handled id returns true; others go to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      int id = item.getItemId();
      // Jumps to the playlist's current index; -1 or a missing playlist shows a toast instead of
      // changing tracks.
      if (id == R.id.goto_current_track) {
         int currentTrack;
         int messageId = -1;
         Toast toast;

         if (playlist != null) {
            currentTrack = playlist.getCurrentIndex();
            if (currentTrack != -1) {
               showTrack(currentTrack);
               return true;
            } else {
               messageId = R.string.no_current_track;
            }
         } else {
            messageId = R.string.error_no_playlist;
         }
         toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
         toast.show();
         return true;
      } else if (id == R.id.download) {
         // Same direct-call-or-intent pattern as the context menu's download entry, without
         // autoplay.
         if (cacheService != null) {
            cacheService.download(getCurrentFile(), false);
         } else {
            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
            startService(intent);
         }
         return true;
      } else if (id == R.id.cancel_download) {
         if (cacheService != null) {
            cacheService.cancelDownload(getCurrentFile());
         }
         return true;
      } else if (id == R.id.delete) {
         if (cacheService != null) {
            cacheService.deleteCachedFile(getCurrentFile());
         } else {
            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", getCurrentFile());
            startService(intent);
         }
         return true;
      } else if (id == R.id.preferences) {
         intent = new Intent(this, PodcastPreferences.class);
         startActivity(intent);
         return true;
      } else if (id == R.id.stop) {
         // STOP goes to the service only if it holds this playlist.
         if (isServicePlayingPlaylist()) {
            intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            startService(intent);
         }
         return true;
      } else if (id == R.id.rewind) {
         // Same rewind steps as context item 18.
         if (isServicePlayingPlaylist()) {
            audioService.seekTo(0);
            if (cacheService != null && playlist != null) {
               AudioItem audioItem = playlist.getCurrentItem();
               if (audioItem != null) {
                  cacheService.setProgress(audioItem.uri, 0);
               }
            }
            if (getSeekBar() != null) {
               if (isPlayingCurrentTrack()) {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }

         }
         return true;
      } else if (id == R.id.share) {
         Intent shareIntent;
         String shareTitle = "";

         // The activity title is used when there is no playlist; with a playlist but no item, the
         // empty shareTitle replaces it.
         String title = getTitle().toString();
         if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
               shareTitle = selectedItem.title;
               String detail1 = selectedItem.artist;
               String detail2 = selectedItem.album;
               String date = selectedItem.date;
               boolean hasDetail1 = ((detail1 != null) && (detail1.length() > 0));
               boolean hasDetail2 = ((detail2 != null) && (detail2.length() > 0));
               boolean hasDate = ((date != null) && (date.length() > 0));
               // The parentheses appear only if at least one detail is present; a date that fails
               // to parse adds nothing but still leaves the parentheses.
               if (hasDetail1 || hasDetail2 || hasDate) {
                  shareTitle += " (";
                  if (hasDetail1) {
                     shareTitle += detail1;
                     if (hasDetail2) {
                        shareTitle += ", " + detail2;
                     }
                     if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        if (parsedDate != null) {
                           String formatted =
                              DateUtils.formatDateTime(this, parsedDate.getTime(),
                                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           shareTitle += ", " + formatted;
                        }
                     }
                  }
                  else if (hasDetail2) {
                     shareTitle += detail2;
                     if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        if (parsedDate != null) {
                           String formatted =
                              DateUtils.formatDateTime(this, parsedDate.getTime(),
                                 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                           shareTitle += ", " + formatted;
                        }
                     }
                  }
                  else if (hasDate) {
                     Date parsedDate = DateParser.parse(date);
                     if (parsedDate != null) {
                        String formatted =
                           DateUtils.formatDateTime(this, parsedDate.getTime(),
                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        shareTitle += formatted;
                     }
                  }
                  shareTitle += ")";
               }
               shareTitle += " ";
               shareTitle += selectedItem.uri;
            }
            title = shareTitle;
         }
         shareIntent = new Intent(Intent.ACTION_SEND);
         String type = "text/plain";
         // The listening_to string wraps the assembled line before it is sent with ACTION_SEND.
         String text = getString(R.string.listening_to, title);
         shareIntent.setType(type);
         shareIntent.putExtra(Intent.EXTRA_TEXT, text);

         startActivity(shareIntent);
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Prepares the screen each time it becomes visible. It loads the playlist and shows the
    * restored or launched track, reads the preferred play mode, binds both services, registers
    * three local receivers and sets up the seek bar. The bound state from this method is torn down
    * in onStop, so every start rebinds.
    */
   @Override
   public void onStart() {
      super.onStart();

      // The playlist is loaded here rather than in onCreate, so showTrack in onCreate usually runs
      // only after a restart.
      if (playlist == null) {
         playlist = Podcast23637_PlaylistManager.getLoadedPlaylist();
      }
      if (playlist != null) {
         // A restored or earlier index wins over the launch intent, so rotating the screen keeps
         // the track chosen while it was open.
         if (trackIndex != -1) {
            showTrack(trackIndex);
         } else {
            Intent intent = getIntent();
            if (intent != null) {
               int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               if (newTrackIndex != -1) {
                  showTrack(newTrackIndex);
               }
            }
         }
      }

      // Re-read on every start so a change made in the preferences screen applies on return.
      playMode = PodcastPreferences.getDefaultPlayMode(this);

      // Guarded by both flags so a second onStart before the connection arrives does not bind
      // twice.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, getApplicationContext(), AudioService.class);
         // The START action and player type 2 tell the service which player this screen
         // represents.
         intent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBindRequested) {
         cacheBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         // Starting as well as binding lets the cache service keep running after onStop unbinds;
         // BIND_IMPORTANT raises its priority while bound.
         startService(intent);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (cacheBound && cacheService != null) {
         cacheService.switchFile("audio_cache.dat");
         cacheService.preloadFile("Podcast23637_cache.dat");
      }

      // Receivers are registered through LocalBroadcastManager, so only broadcasts sent inside
      // this app's process reach them.
      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (downloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null) {
            broadcastManager.registerReceiver(downloaderReceiver, filter);
         }
      }

      if (cacheReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null) {
            broadcastManager.registerReceiver(cacheReceiver, filter);
         }
      }

      // Runs even before the services connect; with no audio service it only looks up the bar, and
      // the connection callback calls it again.
      setupSeekBar();
   }

   /**
    * Saves the cache state, unbinds both services, unregisters all three receivers and drops the
    * cached seek bar and status views. requestSave runs before cacheService is cleared so it can
    * still use the bound instance.
    */
   @Override
   public void onStop() {
      super.onStop();

      AudioCacheService.requestSave(this, cacheService);

      // Unbinds when a bind was only requested too, so a pending connection is released; service
      // fields are cleared because no disconnect callback follows an explicit unbind.
      if (serviceBound || serviceBindRequested) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindRequested = false;
         audioService = null;
      }
      if (cacheBound || cacheBindRequested) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
         cacheService = null;
      }

      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (downloaderReceiver != null) {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (cacheReceiver != null) {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // Cleared so the next setupSeekBar or status update fetches the views again.
      statusTextView = null;
      seekBar = null;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Stored under "Track", which onCreate reads back to restore the shown track.
      savedInstanceState.putInt("Track", trackIndex);
   }

   /**
    * Retries the banner once the base class signals a delayed ad load.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadBanner(this, contentAdLayout);
   }

   /**
    * On connect, reconciles the screen's playlist with the service's. If the service holds the
    * same playlist, the screen adopts the service's copy; if it holds a different one that is
    * idle, or an empty one, the service takes this playlist. With no playlist on screen, the
    * service's playlist is adopted if it belongs to this player type and class.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // The binder carries only a weak reference, so the service may already be gone, and that
         // case is treated as no connection.
         WeakBinder wBinder = (WeakBinder) iBinder;
         audioService = (AudioService) wBinder.reference.get();

         if (audioService == null) {
            // No service
            return;
         }

         // Bound
         serviceBound = true;
         // Runs before the playlist reconciliation, so the seek bar and buttons reflect the
         // service's state as of connection time.
         setupSeekBar();

         if (playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // The service's copy becomes the shared object, so later index and state queries
               // read live values.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // The service is playing this playlist - use the service's copy
                  playlist = servicePlaylist;
               } else {
                  // It is playing a different playlist - reset
                  if (servicePlaylist.state != PlaybackState.Preparing &&
                     servicePlaylist.state != PlaybackState.Playing &&
                     servicePlaylist.state != PlaybackState.Paused) {
                     // Not preparing, playing or paused
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 2;
                  }
               }
            } else {
               // An empty or missing service playlist is replaced with this screen's playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }

            // Rebuilds the menu so the goto and download items reflect the newly bound service.
            supportInvalidateOptionsMenu();

            if (audioService != null) {
               // Paused playback of the shown track makes the time label blink, just as a Paused
               // broadcast would.
               if (audioService.playbackState == PlaybackState.Paused) {
                  // It is paused - blink the current time
                  if (playlist.getCurrentIndex() == trackIndex) {
                     AudioItem serviceCurrentItem = playlist.getCurrentItem();
                     if (serviceCurrentItem != null) {
                        if (serviceCurrentItem.isSameAs(audioService.getCurrentItem())) {
                           startBlinking();
                        }
                     }
                  }
               }
            }
         } else {
            // Get current status (a playlist is playing)
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no local playlist, the screen follows what the service is playing, but only for
            // player type 2 and a playlist created for this class.
            if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
               // Got a current playlist
               if (audioService.getPlayerType() == 2) {
                  String myClassName = Podcast23637_Episode.this.getClass().getName();
                  // The class name matches either exactly or by containing the stored fragment.
                  if (myClassName.equals(servicePlaylist.className) || myClassName.contains(servicePlaylist.classNameFragment)) {
                     // We've got a playing playlist - initialize
                     playlist = servicePlaylist;
                     showTrack(playlist.getCurrentIndex());
                  }
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Called when the service process goes away unexpectedly; clearing the reference makes
         // every later check treat the service as unbound.
         serviceBound = false;
         audioService = null;
      }
   };

   /**
    * Handles playback broadcasts from the audio service: state changes update buttons, blinking
    * and status for the shown track; position changes move the bar and store progress; track
    * changes follow the service to a new track; errors set the error label.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, android.content.Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");

            // State updates apply only when the broadcast comes from player type 2, its item
            // matches the playlist's current item, and that item is the shown track; any other
            // combination resets the controls.
            if (playerType == 2 &&
               playlist != null &&
               currentItem != null &&
               (playlist.getCurrentIndex() == trackIndex) &&
               currentItem.isSameAs(playlist.getCurrentItem())) {

               // Enum valueOf throws for a missing or unknown name, so the service must send one
               // of the PlaybackState constant names.
               PlaybackState myStatus = PlaybackState.valueOf(state);
               updateControlButtons(myStatus == PlaybackState.Playing);

               String file;
               if (myStatus == PlaybackState.Playing) {
                  setupSeekBar();
                  stopBlinking();
                  file = getCurrentFile();
                  // Keeps a cache label such as DOWNLOADED or STREAMING when the cache knows the
                  // file, and falls back to PLAYING when it does not.
                  CacheState newStatus = statusOrDefault(file, CacheState.PLAYING);
                  setStatusText(newStatus);
               } else if (myStatus == PlaybackState.Paused) {
                  startBlinking();
                  setStatusText(CacheState.PAUSED);
               } else if (myStatus == PlaybackState.Stopped) {
                  // A stop returns the bar and time to 0:00 before the status is set.
                  resetProgress();
                  stopBlinking();
                  file = getCurrentFile();
                  CacheState newStatus = statusOrDefault(file, CacheState.STOPPED);
                  setStatusText(newStatus);
               } else if (myStatus == PlaybackState.Preparing) {
                  // Preparing shows Buffering only for remote files not in the cache; cached or
                  // local files keep the previous status.
                  stopBlinking();
                  if (playlist != null) {
                     AudioItem item = playlist.getItem(trackIndex);
                     if ((item != null) && item.isRemote()) {
                        // Check if downloaded
                        if ((cacheService == null) || !cacheService.isCached(item.uri)) {
                           // Not downloaded, so display a "Buffering" notice
                           setStatusMessage(getString(R.string.buffering));
                        }
                     }
                  }
               }

               // Only a Playing state can make the goto item change.
               if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                  updateGotoItem();
               }
            } else {
               // Not this track - reset the UI
               resetProgress();
               // Another track is active in the service, so this screen shows play and a steady
               // time.
               updateControlButtons(false);
               stopBlinking();
            }
         } else if ("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
            // Positions arrive in milliseconds and apply only to the shown file; storing them in
            // the cache lets the track resume from here later.
            String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
            if (isCurrentFile(from)) {
               int position = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
               SeekBar seekBar = getSeekBar();
               if (seekBar != null) {
                  seekBar.setProgress(position);
                  setCurrentTime(FormatUtils.formatDurationMillis(position));
               }
               if (cacheService != null) {
                  cacheService.setProgress(from, position);
               }
            }
         } else if ("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Ignored
         } else if ("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
            // Follows the service to its new track only when it plays this playlist; a missing
            // index arrives as -1, which showTrack ignores.
            int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
            if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
               showTrack(newTrackIndex);
            }
         } else if ("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action)) {
            // The error label is shown only while bound to the audio service.
            if (audioService != null) {
               setStatusText(CacheState.ERROR);
            }
         }
      }
   }

   /**
    * Returns the cache's status for the file, or the given default when the cache is unbound or
    * reports NONE. For example, an unbound cache with default PLAYING yields PLAYING, while a
    * cached file yields DOWNLOADED.
    */
   private CacheState statusOrDefault(String from, CacheState defaultStatus) {
      CacheState newStatus;
      if (cacheService != null) {
         newStatus = cacheService.getStatus(from);
      } else {
         newStatus = CacheState.NONE;
      }
      if (newStatus == CacheState.NONE) {
         newStatus = defaultStatus;
      }

      return newStatus;
   }

   /**
    * Handles download progress, cancellation and errors from the file downloader, acting only on
    * broadcasts whose uri equals the shown file.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, android.content.Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            if ((from != null) && (from.length() > 0)) {
               if (from.equals(getCurrentFile())) {
                  long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0);
                  long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0);

                  // With a known total the status shows bytes of total and the bar tracks
                  // progress; for example, 500 of 2000 bytes sets max 2000 and progress 500 and
                  // leaves the bar visible, while 2000 of 2000 hides it.
                  if (totalBytes > 0) {
                     String progress =
                        FormatUtils.formatByteProgress(context, progressBytes, totalBytes,
                           context.getString(R.string.downloading_x_of_y_bytesize));
                     setStatusMessage(progress);

                     // The bar accepts only ints, so both byte counts go through the checked
                     // conversion before being applied.
                     int progressInt = FormatUtils.toIntChecked(progressBytes);
                     int totalBytesInt = FormatUtils.toIntChecked(totalBytes);

                     if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                     }
                     if (downloadProgress != null) {
                        downloadProgress.setMax(totalBytesInt);
                        downloadProgress.setProgress(progressInt);
                        downloadProgress.setVisibility(progressInt < totalBytesInt ? View.VISIBLE : View.GONE);
                     }
                  } else {
                     // An unknown total of 0 shows only the bytes received so far and leaves the
                     // bar untouched.
                     String progress =
                        FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                     setStatusMessage(progress);
                  }
                  // Progress can change whether download or cancel should be offered, so the menu
                  // is re-evaluated on each update.
                  updateMenuItems();
               }
            }
         } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            if ((from != null) && (from.length() > 0)) {
               if (from.equals(getCurrentFile())) {
                  setStatusText(CacheState.CANCELLED);
                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         } else if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
            String from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            if ((from != null) && (from.length() > 0)) {
               if (from.equals(getCurrentFile())) {

                  String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                  if ((errorMessage != null) && (errorMessage.length() > 0)) {
                     // A non-empty message from the downloader is shown inside the error template;
                     // otherwise the generic ERROR label is used.
                     setStatusMessage(context.getString(R.string.error_message, errorMessage));
                  } else {
                     setStatusText(CacheState.ERROR);
                  }
                  hideDownloadProgress();
                  updateMenuItems();
               }
            }
         }
      }
   }

   /**
    * Handles cache service broadcasts about load, download, delete, cancel, error and status
    * changes, acting on a file event only when its uri equals the shown file.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, android.content.Intent intent) {
         String from;
         String action = intent.getAction();
         if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
            // The cache completed loading
            String filename = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
            // Only the two cache files this screen selects trigger a menu refresh.
            if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast23637_cache.dat"))) {
               updateMenuItems();
            }
         } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            // The file is now downloading
            from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentFile()))) {
               updateMenuItems();
            }
         } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // The file is now cached
            from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the menu
            // refreshed and the status becomes DOWNLOADED.
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentFile()))) {
               hideDownloadProgress();
               updateMenuItems();
               setStatusText(CacheState.DOWNLOADED);
               if (cacheService != null && playlist != null) {
                  // A value of -1 means no audio service is on this track. In that case only the status is
                  // stored, and the saved progress stays as it was.
                  int seekPosition = -1;
                  if (isPlayingCurrentTrack()) {
                     // The service position in milliseconds is stored with the status so playback
                     // from the new local file can resume at the same point.
                     seekPosition = audioService.getPosition();
                  }
                  if (seekPosition != -1) {
                     cacheService.setStatusProgress(from, seekPosition, CacheState.DOWNLOADED);
                  } else {
                     cacheService.setStatus(from, CacheState.DOWNLOADED);
                  }
               }
            }
         } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
            // The file is now deleted
            from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            // Shows a "deleted" notice, then after 4.5 seconds replaces it with the service's
            // playing or paused label or the cache's status, and refreshes the menu.
            if ((from != null) && (from.length() > 0) && (from.equals(getCurrentFile()))) {
               // Set status message...
               setStatusMessage(context.getString(R.string.status_deleted));
               if (handler != null) {
                  handler.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                        if (audioService != null) {
                           if (audioService.isPlaying()) {
                              setStatusText(CacheState.PLAYING);
                           } else if (audioService.isPaused()) {
                              setStatusText(CacheState.PAUSED);
                           } else if (cacheService != null) {
                              setStatusText(cacheService.getStatus(getCurrentFile()));
                           }
                        } else if (cacheService != null) {
                           setStatusText(cacheService.getStatus(getCurrentFile()));
                        }
                        updateMenuItems();
                     }
                  }, 4500L);
               }
               // The toast uses the activity as context, while the strings come from the
               // receiver's context.
               Toast toast = Toast.makeText(Podcast23637_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
               toast.show();
            }
         } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
            from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            if ((from != null) && (from.length() > 0)) {
               if (from.equals(getCurrentFile())) {
                  setStatusText(CacheState.CANCELLED);
                  updateMenuItems();
               }
            }
         } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
            from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
            if ((from != null) && (from.length() > 0)) {
               if (from.equals(getCurrentFile())) {
                  String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                  if ((errorMessage != null) && (errorMessage.length() > 0)) {
                     setStatusMessage(context.getString(R.string.error_message, errorMessage));
                  } else {
                     setStatusText(CacheState.ERROR);
                  }
                  updateMenuItems();
               }
            }
         } else if ("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE names the file in the FILE extra, unlike the other cache broadcasts,
            // which use FROM_URI.
            from = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
            if ((from != null) && (from.length() > 0)) {
               if (from.equals(getCurrentFile())) {
                  String newStatusStr = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                  if (newStatusStr != null) {
                     // The status string must be a CacheState constant name, or valueOf throws.
                     CacheState newStatus = CacheState.valueOf(newStatusStr);
                     setStatusText(newStatus);
                     updateMenuItems();
                  }
               }
            }
         }
      }
   }

   /**
    * The service is started first so it keeps running after this screen unbinds. It is bound only
    * if not already bound; when it is bound, no new connection callback arrives, so the seek bar
    * is refreshed here instead.
    */
   private void startAndBind(Intent intent) {
      startService(intent);
      if (!serviceBound) {
         serviceBindRequested = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
         setupSeekBar();
      }
   }

   /**
    * Re-finds the bar on each call. With a prepared service on the shown track it copies duration
    * and position, shows total time and, while playing, schedules progressUpdater one second
    * later; otherwise it restores the position saved in the cache or resets to 0. It then installs
    * the drag listener and updates the buttons. Nothing is done while the audio service is
    * unbound.
    */
   private void setupSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null) {
         boolean isPlaylistPlaying = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
         boolean isCurrentTrackPlaying = isPlaylistPlaying && (audioService.trackIndex == trackIndex);
         // isPrepared is required because duration and position are read from the service below.
         if (audioService.isPrepared() && isCurrentTrackPlaying) {
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
               seekBar.setProgress(currentPosition);
               setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
            } else {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
               setTotalTime(FormatUtils.formatDurationMillis(duration));
            } else {
               setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
               // Each call posts a new one-second update, and progressUpdater reposts itself only
               // while playing.
               seekBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            // Restore from the cache if available
            AudioItem audioItem = null;

            // With no playlist, audioItem stays null and the bar is simply set to 0.
            if (playlist != null) {
               audioItem = playlist.getItem(trackIndex);
            }

            if (cacheService != null && audioItem != null) {
               int position = cacheService.getProgress(audioItem.uri);
               if (position > 0) {
                  seekBar.setProgress(position);
                  setCurrentTime(FormatUtils.formatDurationMillis(position));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            } else {
               seekBar.setProgress(0);
            }
         }
         // On a user drag the service seeks only if it is on this track, but the time label and
         // cached progress always update, so a later play starts from the dragged position through
         // getSeekPosition.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               if (fromUser && audioService != null) {
                  boolean isPlaylistPlaying = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                  boolean isCurrentTrackPlaying = isPlaylistPlaying && (audioService.trackIndex == trackIndex);
                  if (isCurrentTrackPlaying) {
                     audioService.seekTo(progress);
                  }
                  setCurrentTime(FormatUtils.formatDurationMillis(progress));
                  if (cacheService != null) {
                     cacheService.setProgress(getCurrentFile(), progress);
                  }
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
         });

         // Pause is shown only when the service is playing the shown track.
         boolean showPauseButton = audioService.isPlaying() && isCurrentTrackPlaying;
         updateControlButtons(showPauseButton);
      }
   }

   /**
    * Looks the bar up lazily and hides it; download progress broadcasts make it visible again.
    */
   private void hideDownloadProgress() {
      if (downloadProgress == null) {
         downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
      }
      if (downloadProgress != null) {
         downloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * On connect, selects the shared cache file and preloads this podcast's file, then sets the
    * shown track's status. Its saved seek position is restored unless the service is on that
    * track, and the menu is refreshed. The order matters because status and progress lookups read
    * the selected cache files.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // Bound to the cache service
         WeakBinder wBinder = (WeakBinder) iBinder;
         // Like the audio binder, this holds a weak reference, so cacheService may be null even
         // though cacheBound is set.
         cacheService = (AudioCacheService) wBinder.reference.get();
         cacheBound = true;

         if (cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.preloadFile("Podcast23637_cache.dat");

            if (playlist != null) {
               // Set the status based on the file of the current track
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null) {
                  updateStatusFor(selectedItem.uri);

                  boolean isPlaylistPlaying = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                  boolean isCurrentTrackPlaying = isPlaylistPlaying && (audioService.trackIndex == trackIndex);
                  // The service's own position takes precedence when it plays this track, so the
                  // cached value does not overwrite it.
                  if ((audioService == null) || !isCurrentTrackPlaying) {
                     // Restore the saved seek position unless the service is on this track
                     restoreSeekPosition(selectedItem.uri);
                  }
               }
               // Runs even when the track index has no item, so the download items are hidden for
               // an empty selection.
               updateMenuItems();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         cacheBound = false;
         // Clearing the reference makes download and delete actions fall back to service intents.
         cacheService = null;
      }
   };

   /**
    * Refreshes the bar once a second while the service plays. A paused service gets one final
    * update but no repost, and the bar moves only when the service is on the shown track.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (seekBar != null && audioService != null) {
            if (audioService.isPlaying() || audioService.isPaused()) {
               boolean isPlaylistPlaying = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
               boolean isCurrentTrackPlaying = isPlaylistPlaying && (audioService.trackIndex == trackIndex);
               if (isCurrentTrackPlaying) {
                  // A position of 0 or less resets the label to 0:00 instead of formatting the
                  // value.
                  int pos = audioService.getPosition();
                  if (pos > 0) {
                     seekBar.setProgress(pos);
                     setCurrentTime(FormatUtils.formatDurationMillis(pos));
                  } else {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Returns the bar and the current time to zero, looking the bar up first if onStop cleared it.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Copies the service's current playback state into the buttons, seek bar, blinking and status
    * line, using the same branches as the STATE_CHANGED handler but without checking which track
    * the service is on. Does nothing while unbound.
    */
   private void syncWithService() {
      if (audioService == null) {
         return;
      }

      // The buttons follow the service's playing flag whatever track it is on.
      updateControlButtons(audioService.isPlaying());
      String file;
      CacheState newStatus;
      PlaybackState state = audioService.getPlaybackState();

      if (state == PlaybackState.Playing) {
         setupSeekBar();
         stopBlinking();
         file = getCurrentFile();
         newStatus = statusOrDefault(file, CacheState.PLAYING);
         setStatusText(newStatus);
      }
      else if (state == PlaybackState.Paused) {
         // Paused playback blinks the time label and shows the PAUSED label.
         startBlinking();
         setStatusText(CacheState.PAUSED);
      }
      else if (state == PlaybackState.Stopped) {
         resetProgress();
         stopBlinking();
         file = getCurrentFile();
         newStatus = statusOrDefault(file, CacheState.STOPPED);
         setStatusText(newStatus);
      }
      else if (state == PlaybackState.Preparing) {
         stopBlinking();
         if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isRemote()) {
               // Check if downloaded
               if ((cacheService == null) || !cacheService.isCached(item.uri)) {
                  // Not downloaded, so display a "Buffering" notice
                  setStatusMessage(getString(R.string.buffering));
               }
            }
         }
      }
   }

   /**
    * Stops only when the time view has been looked up, then makes it visible so a blink cannot
    * leave it hidden.
    */
   private void stopBlinking() {
      if (timeBlinker != null) {
         if (timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Ticks toggle the current time's visibility until stopBlinking runs.
    */
   private void startBlinking() {
      if (timeBlinker != null) {
         timeBlinker.start();
      }
   }

   /**
    * A color of -1 takes the text color from the toolbar theme; a theme id of 0 keeps the previous
    * tint. The chosen color tints the play and pause icons with SRC_IN, replacing their colors
    * while keeping their shapes, and colors the time, status, track and date texts.
    */
   private void applyToolbarColor(int color) {
      if (color == -1) {
         int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            tintColor = ThemeUtils.getToolbarTextColor(this, themeId);
         }
      } else {
         tintColor = color;
      }

      ImageView smallPauseImageView = (ImageView) findViewById(R.id.play);
      if (smallPauseImageView != null) {
         smallPauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      smallPauseImageView = (ImageView) findViewById(R.id.pause);
      if (smallPauseImageView != null) {
         smallPauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }

      textView = (TextView) findViewById(R.id.status_text);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }

      textView = (TextView) findViewById(R.id.track_text);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }

      textView = (TextView) findViewById(R.id.date_text);
      if (textView != null) {
         textView.setTextColor(tintColor);
      }
   }

   
   /**
    * Shared by the pause button and, while playing, by the buttons container.
    */
   private class PauseClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         pausePlayback();
      }
   }
   
   /**
    * Plays using the preferred mode and records a Play event for every tap, even when
    * startPlayback returns early.
    */
   private class PlayClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         startPlayback(playMode);
         getActivityTitleForAnalytics();
         Analytics.trackEvent("Podcast Episode", "Play", "Podcast23637");
      }
   }

   /**
    * Pauses only when the service is on the shown track of this playlist. The cache is marked
    * PAUSED before the PAUSE intent is sent, so the status is stored even before the service
    * broadcasts its new state.
    */
   private void pausePlayback() {
      if ((audioService == null) || (playlist == null)) {
         return;
      }
      boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
      boolean isPlaylistPlaying = isCurrentPlaylistPlaying && (audioService.trackIndex == trackIndex);
      if (isPlaylistPlaying) {
         if (cacheService != null) {
            cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
         }
         Intent intent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }


}
