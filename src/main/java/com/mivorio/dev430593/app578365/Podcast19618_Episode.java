/*
 * Shows one episode of a shared podcast playlist and controls its playback, streaming, download
 * and cache state through two bound services. onStart takes the playlist from the playlist
 * manager, renders the selected track with showTrack, binds the audio and cache services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters them.
 * The service connections reconcile this screen's playlist with the one the audio service holds.
 * The receivers turn playback, position, download and cache broadcasts into seek bar, status text,
 * play/pause and menu updates, each filtered to the displayed track's URI.
 */
package com.mivorio.dev430593.app578365;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast19618_Episode extends MivorioActivity {
    /**
     * Shared by every instance and created once in the static block at the end of the class;
     * isParentReachable asks it whether up-navigation can reach a parent screen.
     */
    private static MivorioActivity.NavigationChecker parentChecker;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private Playlist playlist;
    /**
     * Index of the displayed track in playlist, or -1 while none is shown. Only showTrack changes
     * it, and only when the playlist has an item at the new index, so a non-negative value always
     * came from a successful lookup.
     */
    private int currentTrack;
    private AudioService audioService;
    /**
     * serviceBound becomes true only once onServiceConnected gets a live service. serviceBinding
     * is set when bindService is called and is cleared only in onStop. Together they keep onStart
     * from binding twice, and onStop unbinds whenever either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private PlayerType playerType;
    private TextView statusTextView;
    private SeekBar seekBar;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Only the
     * delayed status restore after a cached file is deleted uses it.
     */
    private final Handler handler;
    private int toolbarColor;
    /**
     * Colour for the play and pause icons and the header labels. The constructor value stays in
     * force until applyTintColor gets an explicit colour or resolves one from the toolbar theme.
     */
    private int tintColor;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private MenuItem gotoCurrentItem;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private static boolean downloadAvailable;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Same pair of flags as serviceBound and serviceBinding, but for the cache service connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Stays -1 until onCreate looks up this podcast's activity index; showTrack uses it to build
     * the analytics label.
     */
    int trackingId;
    private boolean shareEnabled;

    private Podcast19618_Episode.PlayClickListener playClickListener;
    private Podcast19618_Episode.PauseClickListener pauseClickListener;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;
    private Blinker blinker;
    private Runnable progressUpdater;

    public Podcast19618_Episode() {
        this.trackingId = -1;
        this.currentTrack = -1;
        this.shareEnabled = false;
        // Streaming is the default player type until onStart reads the stored default play mode.
        this.playerType = PlayerType.STREAM;
        this.handler = new Handler();
        this.tintColor = -536870913;
        this.playClickListener = new Podcast19618_Episode.PlayClickListener();
        this.pauseClickListener = new Podcast19618_Episode.PauseClickListener();
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder holds the service through a weak reference. If the service is already
                // gone, the method returns before serviceBound is set, so the screen keeps
                // behaving as if it were unbound.
                audioService = (AudioService)((WeakBinder)binder).reference.get();
                if(audioService == null) {
                    return;
                }

                serviceBound = true;
                updateSeekBar();
                // This screen already has a playlist, so the playlist the service holds decides
                // who adopts whose.
                if(playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if(serviceList != null && serviceList.size() != 0) {
                        // For the same playlist, the service's instance replaces ours so that its
                        // current index and state show here. A different playlist replaces the
                        // service's list only when the service is not preparing, playing or
                        // paused; a busy service keeps what it is playing.
                        if(playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                        } else if(serviceList.state != PlaybackState.Preparing && serviceList.state != PlaybackState.Playing && serviceList.state != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // A service with a null or empty playlist always receives ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                    // When the service is paused on the track shown here, the elapsed-time label
                    // starts blinking again. This restores the paused cue after the screen
                    // rebinds.
                    if(audioService != null && playlist.getCurrentIndex() == currentTrack) {
                        if(audioService.playbackState == PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if(item != null && item.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }

                    return;
                }

                // With no playlist of its own, the screen adopts the service's playlist and jumps
                // to its current track. This happens only when the list is non-empty, the
                // service's player type matches the one this class sends, and the list records
                // this activity's class, either by exact name or by containing the stored
                // fragment.
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast19618_Episode.this.getClass().getName();
                    if(activityClassName.equals(serviceList.className) || activityClassName.contains(serviceList.classNameFragment)) {
                        playlist = serviceList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // serviceBinding stays set, so onStart does not issue a second bind, and onStop
                // still unbinds the connection.
                serviceBound = false;
                audioService = null;
            }
        };
        this.audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // audioCacheBound is set even when the weak reference is empty, so onStart will
                // not bind again until onStop resets the flags.
                audioCacheService = (AudioCacheService)((WeakBinder)binder).reference.get();
                audioCacheBound = true;
                if(audioCacheService != null) {
                    // Selects the shared cache file and preloads this podcast's own file. onStart
                    // repeats the same two calls when the service is already bound.
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.preloadFile("Podcast19618_cache.dat");
                    boolean samePlaylist;
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(currentTrack);
                        if(item != null) {
                            updateCacheStatus(item.uri);
                            samePlaylist = false;
                            if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack) {
                                samePlaylist = true;
                            }

                            // Only restore the saved position when this track is not the one being played
                            if(!samePlaylist) {
                                restoreCachedProgress(item.uri);
                            }
                        }

                        // Runs after the cache status is known, so download, cancel and delete
                        // match the displayed item.
                        updateDownloadMenuItems();
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                audioCacheBound = false;
                audioCacheService = null;
            }
        };
        // Toggles the current-time label on and off while playback is paused
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if(timeCurrentView != null) {
                    int visibility;
                    // INVISIBLE keeps the label's space, so the surrounding text does not shift on
                    // each blink.
                    if(blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    timeCurrentView.setVisibility(visibility);
                    // blinkVisible starts false, so the first tick hides the label and the second
                    // shows it again; one full blink takes two ticks of the Blinker.
                    blinkVisible = !blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The bar is refreshed only while the service is playing or paused. A stopped
                // service ends the loop without touching the bar.
                if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean samePlaylist = false;
                    if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        samePlaylist = true;
                    }

                    // The position is written only when the service holds this playlist and is on
                    // the displayed track. With the service on track 2 and track 4 displayed, the
                    // bar is left alone, but the loop keeps running while playback continues.
                    if(samePlaylist && audioService.trackIndex == currentTrack) {
                        int position = audioService.getPosition();
                        if(position > 0) {
                            seekBar.setProgress(position);
                            setTimeCurrent(FormatUtils.formatDurationMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }

                    if(audioService.isPlaying()) {
                        // Reschedules itself one second later through the seek bar only while
                        // playing, so pausing ends the loop. updateSeekBar arms it again when
                        // playback resumes.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        };
    }

    /**
     * Looks the seek bar up on first use and caches it. onStop clears the cache so the lookup
     * repeats after the screen restarts.
     */
    private SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(com.mivorio.dev430593.app578365.R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * The cache service's view wins unless it has none. With fallback PLAYING, a reported
     * DOWNLOADED gives DOWNLOADED, while a reported NONE or an unbound service gives PLAYING.
     */
    private CacheState resolveCacheStatus(String sourceUrl, CacheState fallback) {
        CacheState status = CacheState.NONE;
        if(this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(sourceUrl);
        }

        if(status == CacheState.NONE) {
            status = fallback;
        }

        return status;
    }

    /**
     * An icon colour of -1 asks for the toolbar theme's text colour. If the theme attribute
     * resolves to 0, tintColor keeps its previous value. Either way the current tintColor is then
     * applied to both buttons and the time, status, track and date labels.
     */
    private void applyTintColor(int iconColor) {
        if(iconColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, com.mivorio.dev430593.app578365.R.attr.toolbar_theme);
            if(themeId != 0) {
                int themeValue = ThemeUtils.getToolbarTextColor(this, themeId);
                iconColor = themeValue;
                this.tintColor = iconColor;
            }
        } else {
            this.tintColor = iconColor;
        }

        ImageView imageView = (ImageView)this.findViewById(com.mivorio.dev430593.app578365.R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(com.mivorio.dev430593.app578365.R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.status_text);
        if(textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.track_text);
        if(textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.date_text);
        if(textView != null) {
            textView.setTextColor(this.tintColor);
        }

    }

    /**
     * The service is started before binding, so it keeps running after onStop unbinds. When
     * already bound, only the seek bar is refreshed.
     */
    private void startAudioService(Intent intent) {
        this.startService(intent);
        if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }

    }

    /**
     * Adds an entry only when the menu has none with that id, so repeated passes never duplicate
     * entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if(menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }

    }

    /**
     * STOPPED and READY clear the label, and every other state shows its own label. The view is
     * looked up lazily and reused until onStop clears it.
     */
    private void setStatusText(CacheState status) {
        if(this.statusTextView == null) {
            this.statusTextView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.status_text);
        }

        if(this.statusTextView != null) {
            if(status != CacheState.STOPPED && status != CacheState.READY) {
                this.statusTextView.setText(status.getLabel(this));
            } else {
                this.statusTextView.setText("");
            }
        }

    }

    /**
     * Shares the lazily looked-up status view with setStatusText and writes free text, such as
     * progress and error messages, in place of a state label.
     */
    private void setStatusMessage(String message) {
        if(this.statusTextView == null) {
            this.statusTextView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.status_text);
        }

        if(this.statusTextView != null) {
            this.statusTextView.setText(message);
        }

    }

    /**
     * Does nothing without a playlist or when the displayed index is not valid in it. Local files
     * and assets are played directly. Remote items are played from the cache when cached, streamed
     * when the player type is STREAM, and otherwise downloaded.
     */
    private void startPlayback(PlayerType playerType) {
        if(this.playlist != null && this.playlist.isValidIndex(this.currentTrack)) {
            // When bound, the service is handed this playlist and activated before any PLAY intent
            // goes out. When unbound, the intent is sent without that step.
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }

            AudioItem currentItem = this.playlist.getItem(this.currentTrack);
            if(currentItem != null) {
                String url;
                CacheState status;
                if(!currentItem.isLocalFile() && !currentItem.isAsset()) {
                    // Live streams and items that cannot be downloaded have no route here and are
                    // ignored silently.
                    if(currentItem.type.isLiveStream() || !currentItem.isRemote()) {
                        return;
                    }

                    // Every remote path below reads or writes cache state, so without the cache
                    // service the user only gets a toast and nothing starts.
                    if(this.audioCacheService == null) {
                        Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A cached file is played. The label reads STREAMING only when the service is
                    // already streaming this same file; otherwise it reads PLAYING.
                    if(this.audioCacheService.isCached(currentItem.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", this.currentTrack);
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        // The seek bar position is sent as the start offset and also stored as the
                        // item's cached progress, so the same point is kept if playback never
                        // starts.
                        int seekPosition = this.getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setProgress(currentItem.uri, seekPosition);
                        if(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                            status = CacheState.STREAMING;
                        } else {
                            status = CacheState.PLAYING;
                        }

                        this.setStatusText(status);
                        this.startAudioService(playIntent);
                    } else if(playerType == PlayerType.STREAM) {
                        Intent streamIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        streamIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", this.currentTrack);
                        streamIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                        int seekPosition = this.getSeekPosition();
                        streamIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setProgress(currentItem.uri, seekPosition);
                        if(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) {
                            status = CacheState.PLAYING;
                        } else {
                            status = CacheState.STREAMING;
                        }

                        this.setStatusText(status);
                        this.startAudioService(streamIntent);
                    } else {
                        // Any other player type downloads instead. The method returns early when
                        // the item is already queued, downloading, downloaded or playing.
                        if(!this.isDownloadable(currentItem.uri)) {
                            return;
                        }

                        url = currentItem.uri;
                        if(url != null && url.length() > 0) {
                            // A download needs external storage. A true result from download
                            // returns quietly, a false one shows the unable-to-start toast, and
                            // missing storage shows its own toast.
                            if(NetworkPolicy.isExternalStorageAvailable()) {
                                int seekPosition = this.getSeekPosition();
                                this.audioCacheService.setProgress(currentItem.uri, seekPosition);
                                if(this.audioCacheService.download(url, true)) {
                                    return;
                                }

                                Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this, com.mivorio.dev430593.app578365.R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                } else {
                    // Local files and assets need no cache service; their progress is stored only
                    // when the cache service happens to be bound.
                    Intent playIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", this.currentTrack);
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
                    int seekPosition = this.getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev430593.app578365.extra.SEEK_TO", seekPosition);
                    if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(currentItem.uri, seekPosition);
                    }
                    this.setStatusText(CacheState.PLAYING);
                    this.startAudioService(playIntent);
                }

            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The container's click handler follows the visible
     * button, so while playing a tap anywhere on the buttons pauses, and otherwise it plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev430593.app578365.R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev430593.app578365.R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(com.mivorio.dev430593.app578365.R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing?this.pauseClickListener:this.playClickListener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(playing?View.GONE:View.VISIBLE);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(playing?View.VISIBLE:View.GONE);
        }

    }

    /**
     * False without a cache service. Otherwise false for QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, and true for every other state, for example NONE, STREAMING, PAUSED or CANCELLED.
     */
    private boolean isDownloadable(String fileSpec) {
        if(this.audioCacheService == null) {
            return false;
        } else {
            CacheState status = this.audioCacheService.getStatus(fileSpec);
            return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
        }
    }

    /**
     * Ignores indexes with no item, so currentTrack and the views stay on the previous track. On
     * success every header view, the status, the duration, the stored progress, the menus and the
     * play state are refreshed for the new track.
     */
    private void showTrack(int trackNum) {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackNum);
            if(item != null) {
                this.currentTrack = trackNum;
                String title = item.title;
                String description = item.description;
                String dateFormatted = "";
                // A parsable date becomes a relative time span against now with one-minute minimum
                // resolution. An unparsable date is shown as the raw string, and a null or empty
                // date hides the date view.
                if(item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if(pubDate != null) {
                        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), 60000L, 327680);
                        dateFormatted = relativeTime.toString();
                    } else {
                        dateFormatted = item.date;
                    }
                }

                TextView textView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.title_text);
                if(textView != null) {
                    textView.setText(title);
                }

                textView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.track_text);
                if(this.currentTrack != -1 && this.playlist != null) {
                    // Shows a one-based position. Index 0 in a 12-item playlist reads as 1 of 12.
                    String trackText = this.getString(com.mivorio.dev430593.app578365.R.string.x_of_y, new Object[]{Integer.valueOf(this.currentTrack + 1), Integer.valueOf(this.playlist.size())});
                    if(textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if(textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.date_text);
                if(dateFormatted != null && dateFormatted.length() > 0) {
                    if(textView != null) {
                        textView.setText(dateFormatted);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if(textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.description_text);
                if(textView != null) {
                    // Only a null description gets the placeholder text; an empty description is
                    // shown as it is.
                    if(description == null) {
                        description = this.getString(com.mivorio.dev430593.app578365.R.string.no_description);
                    }

                    textView.setText(description);
                }

                TextView artistHeading = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.artist_heading);
                View artistLine = this.findViewById(com.mivorio.dev430593.app578365.R.id.artist_line);
                TextView artistText = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.artist_text);
                if("".length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The download bar stays visible only while this item is downloading; any other
                // state hides it.
                this.updateCacheStatus(item.uri);
                if(this.getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // item.duration is scaled by 1000 to the millisecond values the seek bar receives
                // elsewhere, so 90 gives a maximum of 90000. A zero or negative duration leaves
                // the total label and the maximum as they were.
                if(item.duration > 0) {
                    this.setTimeTotal(FormatUtils.formatDuration(item.duration));
                    if(this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                // Only a positive stored position is applied.
                this.restoreCachedProgress(item.uri);

                this.updateGotoTrackItem();
                this.updateDownloadMenuItems();
                this.syncPlaybackState();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + ActivityHelper.getActivityTitle(this, trackingId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state or track.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isDownloading(String sourceUrl) {
        if(this.audioCacheService == null) {
            return false;
        } else {
            CacheState status = this.audioCacheService.getStatus(sourceUrl);
            return status == CacheState.DOWNLOADING;
        }
    }

    /**
     * Compares the playlist's own current index, not the service's track index, with the displayed
     * track.
     */
    private boolean isAtCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrack;
    }

    private boolean isQueuedOrDownloading(String sourceUrl) {
        if(this.audioCacheService == null) {
            return false;
        } else {
            CacheState status = this.audioCacheService.getStatus(sourceUrl);
            return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
        }
    }

    /**
     * Stricter than isPlayingPlaylist: the service's track index must also equal the displayed
     * track.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.currentTrack;
    }

    /**
     * A null or empty URL never matches, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(String sourceUrl) {
        boolean current = false;
        if(sourceUrl != null && sourceUrl.length() > 0) {
            String currentUrl = this.getCurrentSourceUrl();
            if(sourceUrl.equals(currentUrl)) {
                current = true;
            }
        }

        return current;
    }

    /**
     * NONE stands in when the cache service is unbound, so callers need no null check.
     */
    private CacheState getCacheStatus(String sourceUrl) {
        return this.audioCacheService != null?this.audioCacheService.getStatus(sourceUrl):CacheState.NONE;
    }

    /**
     * Pauses only when the service is on this playlist and on the displayed track. The cache entry
     * is marked PAUSED before the PAUSE intent is sent through startService.
     */
    private void pausePlayback() {
        if(this.audioService != null && this.playlist != null) {
            boolean samePlaylist = false;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.currentTrack) {
                samePlaylist = true;
            }

            if(samePlaylist) {
                if(this.audioCacheService != null) {
                    this.audioCacheService.setStatus(this.getCurrentSourceUrl(), CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                this.startService(pauseIntent);
            }
        }

    }

    /**
     * Milliseconds from the seek bar, or 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null?this.seekBar.getProgress():0;
    }

    /**
     * Empty when there is no playlist or no item at the displayed index.
     */
    private String getCurrentSourceUrl() {
        String sourceUrl = "";
        if(this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(this.currentTrack);
            if(currentItem != null) {
                sourceUrl = currentItem.uri;
            }
        }

        return sourceUrl;
    }

    /**
     * Without the cache service the label is left untouched.
     */
    private void updateCacheStatus(String sourceUrl) {
        if(this.audioCacheService != null) {
            this.setStatusText(this.audioCacheService.getStatus(sourceUrl));
        }

    }

    private void hideDownloadProgress() {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(com.mivorio.dev430593.app578365.R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }

    }

    private void restoreCachedProgress(String sourceUrl) {
        if(this.audioCacheService != null) {
            int progressMilliSeconds = this.audioCacheService.getProgress(sourceUrl);
            if(progressMilliSeconds > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progressMilliSeconds);
                this.setTimeCurrent(FormatUtils.formatDurationMillis(progressMilliSeconds));
            }

        }
    }

    /**
     * Visible only when the service holds this playlist and its current index differs from the
     * displayed track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if(this.gotoCurrentItem != null) {
            boolean wasVisible = this.gotoCurrentItem.isVisible();
            boolean visible = false;
            if(this.audioService != null && this.currentTrack != -1 && this.isPlayingPlaylist() && !this.isAtCurrentTrack()) {
                visible = true;
            }

            if(wasVisible != visible) {
                this.gotoCurrentItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }

        }
    }

    private void setTimeTotal(String totalDuration) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(totalDuration);
        }

    }

    /**
     * Each item's visibility is compared with what it should be, and the menu is invalidated once
     * at the end only when at least one item changed. Without the cache service or a playlist, all
     * three items are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean update = false;
        AudioItem currentItem;
        if(this.audioCacheService == null || this.playlist == null) {
            if(this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                update = true;
            }

            if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                update = true;
            }

            if(this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                update = true;
            }
        } else {
            String sourceUrl = this.getCurrentSourceUrl();
            currentItem = this.playlist.getItem(this.currentTrack);
            boolean isDownloadable = false;
            // Only a remote item that is not yet cached counts as a download candidate.
            if(currentItem != null && currentItem.isRemote() && !this.audioCacheService.isCached(sourceUrl)) {
                isDownloadable = true;
            }

            boolean shouldShow;
            boolean visible;
            if(this.downloadItem != null) {
                visible = this.downloadItem.isVisible();
                shouldShow = false;
                if(isDownloadable && this.isDownloadable(sourceUrl)) {
                    shouldShow = true;
                }

                if(visible != shouldShow) {
                    this.downloadItem.setVisible(shouldShow);
                    update = true;
                }
            }

            if(this.cancelDownloadItem != null) {
                visible = this.cancelDownloadItem.isVisible();
                shouldShow = false;
                if(isDownloadable && this.isDownloading(sourceUrl)) {
                    shouldShow = true;
                }

                if(visible != shouldShow) {
                    this.cancelDownloadItem.setVisible(shouldShow);
                    update = true;
                }
            }

            if(this.deleteItem != null) {
                visible = this.deleteItem.isVisible();
                shouldShow = false;
                if(isDownloadable && this.audioCacheService.isCached(this.getCurrentSourceUrl())) {
                    shouldShow = true;
                }

                if(visible != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    update = true;
                }
            }
        }

        if(update) {
            this.supportInvalidateOptionsMenu();
        }

    }

    private void setTimeCurrent(String curPos) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(com.mivorio.dev430593.app578365.R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(curPos);
        }

    }

    /**
     * Mirrors the service's playback state on screen. Playing refreshes the seek bar and stops the
     * blink, Paused starts it, Stopped resets progress, and Preparing shows buffering only for a
     * remote item the cache lacks. Does nothing while unbound.
     */
    private void syncPlaybackState() {
        if(this.audioService != null) {
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            PlaybackState state = this.audioService.getPlaybackState();
            CacheState cacheState;
            if(state == PlaybackState.Playing) {
                this.updateSeekBar();
                this.stopBlinking();
                cacheState = CacheState.PLAYING;
                // The cache service's state, such as DOWNLOADED, replaces PLAYING unless it
                // reports NONE.
                cacheState = this.resolveCacheStatus(this.getCurrentSourceUrl(), cacheState);
                this.setStatusText(cacheState);
            } else if(state != PlaybackState.Paused) {
                if(state == PlaybackState.Stopped) {
                    this.resetProgress();
                    this.stopBlinking();
                    cacheState = CacheState.STOPPED;
                    cacheState = this.resolveCacheStatus(this.getCurrentSourceUrl(), cacheState);
                    this.setStatusText(cacheState);
                } else if(state == PlaybackState.Preparing) {
                    this.stopBlinking();
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.currentTrack);
                        if(item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(item.uri))) {
                            this.setStatusMessage(this.getString(com.mivorio.dev430593.app578365.R.string.buffering));
                        }
                    }
                }
            } else {
                this.startBlinking();
                cacheState = CacheState.PAUSED;
                this.setStatusText(cacheState);
            }

        }
    }

    /**
     * Clears both the bar and the elapsed label, even when the bar cannot be found.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(com.mivorio.dev430593.app578365.R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeCurrent("0:00");
    }

    /**
     * Looks the seek bar up every time rather than using the cached field. Needs the audio
     * service; without it the bar is left as it is.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(com.mivorio.dev430593.app578365.R.id.seekbar);
        if(this.seekBar != null && this.audioService != null) {
            boolean isPlayingCurrent = false;
            if(this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                isPlayingCurrent = true;
            }

            // "Current" needs both the same playlist and the same track index; a different track
            // on the same playlist counts as not current.
            if(isPlayingCurrent && this.audioService.trackIndex != this.currentTrack) {
                isPlayingCurrent = false;
            }

            // With the service prepared on this track, its duration becomes the maximum and its
            // position the progress. The one-second updater is started only if it is actually
            // playing.
            if(this.audioService.isPrepared() && isPlayingCurrent) {
                this.seekBar.setMax(this.audioService.getDuration());
                int progressDuration = this.audioService.getPosition();
                String position;
                if(progressDuration > 0) {
                    this.seekBar.setProgress(progressDuration);
                    position = FormatUtils.formatDurationMillis(progressDuration);
                } else {
                    this.seekBar.setProgress(0);
                    position = "0:00";
                }

                this.setTimeCurrent(position);
                // The variable is reused for the total label, which falls back to 0:00 when the
                // service reports no duration.
                position = "0:00";
                int duration = this.audioService.getDuration();
                if(duration > 0) {
                    position = FormatUtils.formatDurationMillis(duration);
                }

                this.setTimeTotal(position);
                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // For a track the service is not on, the stored progress from the cache is shown,
                // or zero when none is stored.
                AudioItem item = null;
                if(this.playlist != null) {
                    item = this.playlist.getItem(this.currentTrack);
                }

                if(this.audioCacheService != null && item != null) {
                    int cachedProgress = this.audioCacheService.getProgress(item.uri);
                    String position1;
                    if(cachedProgress > 0) {
                        this.seekBar.setProgress(cachedProgress);
                        position1 = FormatUtils.formatDurationMillis(cachedProgress);
                    } else {
                        this.seekBar.setProgress(0);
                        position1 = "0:00";
                    }

                    this.setTimeCurrent(position1);
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call. A user drag seeks the service only when it
            // is on this track, but it always updates the label and stores the position as cached
            // progress, so the next play starts from there.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        boolean isPlayingCurrent = false;
                        if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isPlayingCurrent = true;
                        }

                        if(isPlayingCurrent && audioService.trackIndex == currentTrack) {
                            audioService.seekTo(progress);
                        }

                        setTimeCurrent(FormatUtils.formatDurationMillis(progress));
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentSourceUrl(), progress);
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause shows only when the service is playing this very track.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && isPlayingCurrent);
        }
    }

    /**
     * Starts the Blinker that toggles the elapsed-time label.
     */
    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }

    }

    /**
     * Also forces the label visible, so it is not left hidden halfway through a blink. Does
     * nothing until the label has been looked up.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev430593.app578365.R.string.Podcast19618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        String[] array = resources.getStringArray(com.mivorio.dev430593.app578365.R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            // Download and play builds a PendingIntent with a fresh request code that plays this
            // track when the download ends. Without a bound cache service, the same request is
            // sent as a DOWNLOAD intent that also starts the service.
            case 11:
                if(this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.currentTrack);
                    if(currentItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast19618.getPlayPendingIntent(this, this.playlist, this.currentTrack, currentItem.title, requestCode);
                        if(this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(this.getCurrentSourceUrl(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", this.getCurrentSourceUrl());
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(intent);
                        }

                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast19618");
                    }
                }

                return true;
            case 12:
                // Plain download, with autoplay off; the unbound route sends a DOWNLOAD intent
                // instead.
                if(this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentSourceUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", this.getCurrentSourceUrl());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            case 13:
                // Cancelling needs the bound service; unbound, nothing happens.
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentSourceUrl());
                }

                return true;
            case 14:
                // Streams whatever the preferred player type is.
                PlayerType streamType = PlayerType.STREAM;
                this.startPlayback(streamType);
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19618");
                break;
            case 15:
                // Uses the player type read from preferences in onStart.
                PlayerType defaultType = this.playerType;
                this.startPlayback(defaultType);
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast19618");
                break;
            case 16:
                if(this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }

                return true;
            case 17:
                // STOP is sent only when the service holds this playlist.
                if(this.isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            case 18:
                // Rewinds the service and resets the stored progress of the playlist's current
                // item, the one being played. The seek bar is reset only when that item is also
                // the displayed one.
                if(this.isPlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                }

                return true;
            case 19:
                // Without a bound service, the deletion goes out as a DELETE intent that also
                // starts the cache service.
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(this.getCurrentSourceUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", this.getCurrentSourceUrl());
                    this.startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, registers their click and context menus, resolves the tracking
        // index and the track to show, loads the banner and applies the initial tint. The services
        // are bound later, in onStart.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.mivorio.dev430593.app578365.R.string.Podcast19618_activity_title);
        // The controls layout is inflated into the stub before the play and pause buttons are
        // looked up below. The inflated root keeps its own id.
        ViewStub stub = (ViewStub)this.findViewById(com.mivorio.dev430593.app578365.R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(com.mivorio.dev430593.app578365.R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause and buttons views are also registered for context menus, so a long press
        // on any of them opens the playback menu built in onCreateContextMenu.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev430593.app578365.R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev430593.app578365.R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(com.mivorio.dev430593.app578365.R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Looked up once per instance; later calls keep the found index.
        if(this.trackingId == -1) {
            this.trackingId = ActivityHelper.findActivityIndex(this, "com.mivorio.dev430593.app578365.Podcast19618");
        }

        if(savedInstanceState != null) {
            // Reads the index written by onSaveInstanceState under the same key.
            this.currentTrack = savedInstanceState.getInt("Track");
            if(this.playlist != null && this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            }
        }

        // The launch intent's TRACK_INDEX, -1 when absent, selects the track shown first.
        if(this.playlist != null && this.currentTrack == -1) {
            Intent startIntent = this.getIntent();
            if(startIntent != null) {
                int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast19618_PlaylistManager.getCurrentPlaylist();
                this.showTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout)this.findViewById(com.mivorio.dev430593.app578365.R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
        // The volume keys adjust media volume on this screen even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyTintColor to resolve the tint from the toolbar theme until a toolbar swatch
        // supplies one.
        this.applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu != null) {
            menu.setHeaderTitle(com.mivorio.dev430593.app578365.R.string.audio_context_menu_title);
            if(this.audioCacheService != null && this.playlist != null) {
                AudioItem currentItem = this.playlist.getItem(this.currentTrack);
                if(currentItem != null && currentItem.isRemote() && !this.audioCacheService.isCached(this.getCurrentSourceUrl())) {
                    if(downloadAvailable && this.isDownloadable(this.getCurrentSourceUrl())) {
                        addMenuItem(menu, 11, com.mivorio.dev430593.app578365.R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, com.mivorio.dev430593.app578365.R.string.audio_context_menu_download);
                    }

                    if(this.isQueuedOrDownloading(this.getCurrentSourceUrl())) {
                        addMenuItem(menu, 13, com.mivorio.dev430593.app578365.R.string.audio_context_menu_cancel_download);
                    }

                    String sourceUrl = this.getCurrentSourceUrl();
                    // Stream is offered unless this file is already streaming, downloading,
                    // downloaded, playing or paused.
                    boolean canStream = false;
                    if(this.audioCacheService != null) {
                        CacheState cacheState = this.audioCacheService.getStatus(sourceUrl);
                        if(cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED) {
                            canStream = true;
                        }
                    }

                    if(canStream) {
                        addMenuItem(menu, 14, com.mivorio.dev430593.app578365.R.string.audio_context_menu_stream);
                    }

                    if(this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, com.mivorio.dev430593.app578365.R.string.audio_context_menu_pause);
                    }

                    if(this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, com.mivorio.dev430593.app578365.R.string.audio_context_menu_stop);
                    }
                } else if(this.audioService == null) {
                    if(!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, com.mivorio.dev430593.app578365.R.string.audio_context_menu_play);
                    }
                } else {
                    if(!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, com.mivorio.dev430593.app578365.R.string.audio_context_menu_play);
                    }

                    if(this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, com.mivorio.dev430593.app578365.R.string.audio_context_menu_pause);
                    }

                    if(this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, com.mivorio.dev430593.app578365.R.string.audio_context_menu_stop);
                    }
                }

                // Rewind appears only when the seek bar is past zero.
                if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, com.mivorio.dev430593.app578365.R.string.audio_context_menu_rewind);
                }

                if(this.audioCacheService.isCached(this.getCurrentSourceUrl())) {
                    addMenuItem(menu, 19, com.mivorio.dev430593.app578365.R.string.audio_context_menu_delete);
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.mivorio.dev430593.app578365.R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.goto_current_track);
        this.downloadItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.download);
        this.cancelDownloadItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.cancel_download);
        this.deleteItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.delete);
        // The share item is dropped unless shareEnabled is set.
        if(this.shareEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev430593.app578365.R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev430593.app578365.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev430593.app578365.R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)this.findViewById(com.mivorio.dev430593.app578365.R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);
            Playlist currentPlaylist = Podcast19618_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case com.mivorio.dev430593.app578365.R.id.cancel_download:
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentSourceUrl());
                }

                return true;
            case com.mivorio.dev430593.app578365.R.id.delete:
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(this.getCurrentSourceUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", this.getCurrentSourceUrl());
                    this.startService(intent);
                }

                return true;
            case com.mivorio.dev430593.app578365.R.id.download:
                if(this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentSourceUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", this.getCurrentSourceUrl());
                    intent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            case com.mivorio.dev430593.app578365.R.id.goto_current_track:
                // Jumps to the playlist's current index. A playlist with index -1 gets the
                // no-current-track toast, and a missing playlist gets the no-playlist toast.
                int messageId;
                if(this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }

                    messageId = com.mivorio.dev430593.app578365.R.string.no_current_track;
                } else {
                    messageId = com.mivorio.dev430593.app578365.R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            case com.mivorio.dev430593.app578365.R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case com.mivorio.dev430593.app578365.R.id.rewind:
                if(this.isPlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null && this.playlist != null) {
                        AudioItem playingItem = this.playlist.getCurrentItem();
                        if(playingItem != null) {
                            this.audioCacheService.setProgress(playingItem.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                }

                return true;
            case com.mivorio.dev430593.app578365.R.id.share:
                String shareBody = "";
                // Without a playlist the shared text is the activity title. With one, it becomes
                // the item text; for an item with only a parsable date, for example, it reads as
                // the title, the formatted date in parentheses, then the URI.
                String title = this.getTitle().toString();
                if(this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.currentTrack);
                    if(currentItem != null) {
                        String text = currentItem.title;
                        String author = currentItem.artist;
                        String artist = currentItem.artist;
                        String date = currentItem.date;
                        boolean hasAuthor = false;
                        boolean hasArtist = false;
                        boolean hasDate = false;
                        if(author != null && author.length() > 0) {
                            hasAuthor = true;
                        }

                        if(artist != null && artist.length() > 0) {
                            hasArtist = true;
                        }

                        if(date != null && date.length() > 0) {
                            hasDate = true;
                        }

                        // Builds "title (author, artist, date) url"
                        String shareText;
                        if(hasAuthor || hasArtist || hasDate) {
                            shareText = text + " (";
                            if(hasAuthor) {
                                shareText = shareText + author;
                                if(hasArtist) {
                                    shareText = shareText + ", " + artist;
                                }

                                if(hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if(parsedDate != null) {
                                        CharSequence formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                                        shareText = shareText + ", " + formattedDate;
                                    }
                                }
                            } else if(hasArtist) {
                                shareText = shareText + artist;
                                if(hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if(parsedDate != null) {
                                        CharSequence formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                                        shareText = shareText + ", " + formattedDate;
                                    }
                                }
                            } else if(hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if(parsedDate != null) {
                                    CharSequence formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                                    shareText = shareText + formattedDate;
                                }
                            }

                            text = shareText + ")";
                        }

                        shareText = text + " ";
                        shareText = shareText + currentItem.uri;
                        shareBody = shareText;
                    }

                    title = shareBody;
                }

                // A plain-text SEND intent whose text wraps the title in the listening_to string.
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", this.getString(com.mivorio.dev430593.app578365.R.string.listening_to, new Object[]{title}));
                intent = sendIntent;
                break;
            case com.mivorio.dev430593.app578365.R.id.stop:
                if(this.isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(this.gotoCurrentItem != null) {
            if(this.playlist != null && this.audioService != null) {
                boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentItem.setVisible(isPlayingPlaylist && currentIndex != -1 && currentIndex != this.currentTrack);
            } else {
                this.gotoCurrentItem.setVisible(false);
            }
        }

        // Download items stay hidden unless downloads are available, the cache service is bound
        // and there is a playlist.
        if(downloadAvailable && this.audioCacheService != null && this.playlist != null) {
            String sourceUrl = this.getCurrentSourceUrl();
            AudioItem currentItem = this.playlist.getItem(this.currentTrack);
            boolean isDownloadable = false;
            if(currentItem != null && currentItem.isRemote() && !this.audioCacheService.isCached(sourceUrl)) {
                isDownloadable = true;
            }

            if(this.downloadItem != null) {
                this.downloadItem.setVisible(isDownloadable && this.isDownloadable(sourceUrl));
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(isDownloadable && this.isQueuedOrDownloading(sourceUrl));
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(isDownloadable && this.audioCacheService.isCached(this.getCurrentSourceUrl()));
            }
        } else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.currentTrack);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(this.playlist == null) {
            this.playlist = Podcast19618_PlaylistManager.getCurrentPlaylist();
        }

        // A track already shown takes priority over the intent's TRACK_INDEX; -1 from the intent
        // shows nothing.
        if(this.playlist != null) {
            if(this.currentTrack != -1) {
                this.showTrack(this.currentTrack);
            } else {
                Intent startIntent = this.getIntent();
                if(startIntent != null) {
                    int i = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if(i != -1) {
                        this.showTrack(i);
                    }
                }
            }
        }

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; startAudioService starts it later
        // when playback begins.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev430593.app578365.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before binding. When already bound, only the cache files
        // are switched and preloaded again.
        if(!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.switchFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast19618_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop nulls them
        // after unregistering, so a start-stop cycle registers each one exactly once.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app578365.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast19618_Episode.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new Podcast19618_Episode.FileDownloaderReceiver();
            if(this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }

        if(this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new Podcast19618_Episode.AudioCacheServiceReceiver();
            if(this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache save is requested before the service reference is cleared below.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }

        if(this.audioCacheBound || this.audioCacheBinding) {
            this.unbindService(this.audioCacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if(this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        // The cached views are cleared so the lazy lookups run again after the next start.
        this.statusTextView = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if(color != -1) {
            this.toolbarColor = color;
            LinearLayout topLayout = (LinearLayout)this.findViewById(com.mivorio.dev430593.app578365.R.id.music_controls);
            if(topLayout != null) {
                topLayout.setBackgroundColor(this.toolbarColor);
            }

            topLayout = (LinearLayout)this.findViewById(com.mivorio.dev430593.app578365.R.id.episode_header);
            if(topLayout != null) {
                topLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTintColor(iconColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev430593.app578365.R.layout.audio_episode_main);
    }

    static {
        parentChecker = new MivorioActivity.NavigationChecker();
    }

    /**
     * Starts playback with the preferred player type and records a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            PlayerType playerType = Podcast19618_Episode.this.playerType;
            Podcast19618_Episode.this.startPlayback(playerType);
            Podcast19618_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19618");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        /**
         * Pauses only when the service is on the displayed track.
         */
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast19618_Episode.this.pausePlayback();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Acts only on broadcasts about the displayed file, matched by URI, or about the two cache
         * file names this activity uses, and updates the status text and download menu to match.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILENAME");
                // Only the shared cache file and this podcast's own file refresh the menu.
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast19618_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSourceUrl())) {
                    updateDownloadMenuItems();
                }
            } else if(!"com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // This branch covers every action except DOWNLOADED and ALREADY_IN_CACHE.
                if("com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED".equals(action)) {
                    final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSourceUrl())) {
                        setStatusMessage(context.getString(com.mivorio.dev430593.app578365.R.string.status_deleted));
                        // The deleted message stays for 4500 ms, then the label shows PLAYING or
                        // PAUSED from the service, or the cache state when neither applies, and
                        // the menu is refreshed.
                        if(handler != null) {
                            // Show the regular status again once the "deleted" message has been visible for a while
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if(audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else if(audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentSourceUrl()));
                                        }
                                    } else if(audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentSourceUrl()));
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast19618_Episode.this, context.getString(com.mivorio.dev430593.app578365.R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else {
                    String fromUri;
                    if("com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED".equals(action)) {
                        fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                        if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSourceUrl())) {
                            setStatusText(CacheState.CANCELLED);
                            updateDownloadMenuItems();
                        }
                    } else {
                        int isCurrent;
                        String extraValue;
                        if("com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR".equals(action)) {
                            fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                            // A non-empty error message from the extra is shown in the error
                            // format; otherwise the generic ERROR label is used.
                            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSourceUrl())) {
                                isCurrent = 1;
                            } else {
                                isCurrent = 0;
                            }

                            if(isCurrent != 0) {
                                extraValue = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                                if(extraValue != null && extraValue.length() > 0) {
                                    setStatusMessage(context.getString(com.mivorio.dev430593.app578365.R.string.error_message, new Object[]{extraValue}));
                                } else {
                                    setStatusText(CacheState.ERROR);
                                }

                                updateDownloadMenuItems();
                            }
                        } else if("com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                            fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSourceUrl())) {
                                isCurrent = 1;
                            } else {
                                isCurrent = 0;
                            }

                            if(isCurrent != 0) {
                                // The status extra holds a CacheState constant name and is turned
                                // back into the enum by name.
                                extraValue = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATUS");
                                if(extraValue != null) {
                                    CacheState state = CacheState.valueOf(extraValue);
                                    setStatusText(state);
                                    updateDownloadMenuItems();
                                }
                            }
                        }
                    }
                }
            } else {
                // Reached for DOWNLOADED and ALREADY_IN_CACHE. When the audio service is on this track,
                // its position is stored with the DOWNLOADED state. Otherwise only the state
                // changes, and the stored progress is kept.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSourceUrl())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if(audioCacheService != null && playlist != null) {
                        int position = -1;
                        if(isPlayingCurrentTrack()) {
                            position = audioService.getPosition();
                        }

                        if(position != -1) {
                            audioCacheService.setStatusProgress(fromUri, position, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }

        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles download progress, cancellation and errors for the displayed file only; any
         * other URI is ignored.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            long progress;
            long total;
            int progressInt;
            int totalInt;
            if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSourceUrl())) {
                    progress = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES", 0L);
                    total = intent.getLongExtra("com.mivorio.dev430593.app578365.extra.TOTAL_BYTES", 0L);
                    // With a known total, the message reads as bytes of a total and the progress
                    // bar is sized in the same units. With a total of zero, only the bytes
                    // received so far are shown.
                    if(total > 0L) {
                        String msg = FormatUtils.formatByteProgress(context, progress, total, context.getString(com.mivorio.dev430593.app578365.R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(msg);
                        // ProgressBar takes int values, so both byte counts are converted before
                        // use.
                        progressInt = FormatUtils.toIntChecked(progress);
                        totalInt = FormatUtils.toIntChecked(total);
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(com.mivorio.dev430593.app578365.R.id.download_progress);
                        }

                        if(downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            // The bar hides once progress reaches the total: 500 of 1000 shows it,
                            // 1000 of 1000 hides it.
                            downloadProgress.setVisibility(progressInt < totalInt?View.VISIBLE:View.GONE);
                        }
                    } else {
                        setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(com.mivorio.dev430593.app578365.R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSourceUrl())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSourceUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(com.mivorio.dev430593.app578365.R.string.error_message, new Object[]{errorMessage}));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reflects service broadcasts on this screen: state changes drive buttons, blinking and
         * status, position changes drive the seek bar, and track changes follow the service to its
         * new track.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateString;
            if("com.mivorio.dev430593.app578365.broadcast.STATE_CHANGED".equals(action)) {
                stateString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.STATE");
                int servicePlayerType = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.PLAYER_TYPE", 0);
                AudioItem playingItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app578365.extra.CURRENT_ITEM");
                boolean isPlayingCurrent = false;
                // A state change counts only when the service's player type matches, the
                // playlist's current index is the displayed track, and the playing item is that
                // playlist's current item.
                if(servicePlayerType == 2 && playlist != null && playingItem != null && playlist.getCurrentIndex() == currentTrack && playingItem.isSameAs(playlist.getCurrentItem())) {
                    isPlayingCurrent = true;
                }

                if(isPlayingCurrent) {
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    CacheState status;
                    if(state == PlaybackState.Preparing) {
                        stopBlinking();
                        if(playlist != null) {
                            AudioItem trackItem = playlist.getItem(currentTrack);
                            if(trackItem != null && trackItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(trackItem.uri))) {
                                setStatusMessage(getString(com.mivorio.dev430593.app578365.R.string.buffering));
                            }
                        }
                    } else if(state == PlaybackState.Playing || state == PlaybackState.Paused || state == PlaybackState.Stopped) {
                        if(state == PlaybackState.Playing) {
                            updateSeekBar();
                            stopBlinking();
                            status = CacheState.PLAYING;
                            status = resolveCacheStatus(getCurrentSourceUrl(), status);
                            setStatusText(status);
                        } else if(state == PlaybackState.Paused) {
                            startBlinking();
                            status = CacheState.PAUSED;
                            setStatusText(status);
                        } else if(state == PlaybackState.Stopped) {
                            resetProgress();
                            stopBlinking();
                            status = CacheState.STOPPED;
                            status = resolveCacheStatus(getCurrentSourceUrl(), status);
                            setStatusText(status);
                        }
                    }

                    // The state is parsed again, and only Playing refreshes the goto menu item,
                    // since the service's track may now differ from the displayed one.
                    state = PlaybackState.valueOf(stateString);
                    if(state == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // A state change for another track or player resets this screen to a stopped
                    // look.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if("com.mivorio.dev430593.app578365.broadcast.POSITION_CHANGED".equals(action)) {
                // The file name is compared with the displayed URI. A match moves the seek bar and
                // stores the position as cached progress for that file.
                stateString = intent.getStringExtra("com.mivorio.dev430593.app578365.extra.FILE");
                boolean isCurrent = false;
                if(isCurrentFile(stateString)) {
                    isCurrent = true;
                }

                if(isCurrent) {
                    int milliSeconds = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(milliSeconds);
                        setTimeCurrent(FormatUtils.formatDurationMillis(milliSeconds));
                    }

                    if(audioCacheService != null) {
                        audioCacheService.setProgress(stateString, milliSeconds);
                    }
                }
            } else if(!"com.mivorio.dev430593.app578365.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if("com.mivorio.dev430593.app578365.broadcast.TRACK_CHANGED".equals(action)) {
                    int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app578365.extra.TRACK_INDEX", -1);
                    // Follows the service to its new track only when it holds this playlist and
                    // the index differs from the displayed one.
                    if(trackIndex != currentTrack && isPlayingPlaylist()) {
                        showTrack(trackIndex);
                    }
                } else if("com.mivorio.dev430593.app578365.broadcast.ERROR".equals(action) && audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }

        }
    }
}
