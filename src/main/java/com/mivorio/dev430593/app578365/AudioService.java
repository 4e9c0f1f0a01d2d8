package com.mivorio.dev430593.app578365;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the episodes of a playlist. Screens bind to it, hand it their playlist and send it the
 * PLAY, PAUSE, STOP, NEXT, PREVIOUS, REWIND and SEEK actions; it answers with local broadcasts. A
 * remote episode plays from the audio cache when its file is downloaded and the cache is in use
 * (setActive), and is streamed otherwise.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev430593.app578365.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev430593.app578365.broadcast.";
    private static final String EXTRA = "com.mivorio.dev430593.app578365.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The handler runs on the main looper: refresh posts here from the managers' threads, and the
     * ticker runs here, so instance and state stay on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** The running service; only touched on the main thread. */
    private static AudioService instance;

    /** The screens' tag for their kind of player, echoed in STATE_CHANGED. */
    public int playerType;
    /** The index of the current episode in the playlist, -1 when the playlist doesn't hold it. */
    public int trackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean active;
    /** Where to start once prepared, in milliseconds; -1 for the start. */
    private int startPosition = -1;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private LocalBroadcastManager broadcastManager;

    /**
     * The position is broadcast every second while playing; setState cancels this ticker on every
     * change and restarts it only for Playing.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            if (playbackState == PlaybackState.Playing) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Told by a playlist manager of a playlist it loaded fresh from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        refresh(playlist);
    }

    /**
     * Told by a playlist manager of the playlist it has built by expanding.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        refresh(playlist);
    }

    /**
     * Hands a playlist of the managers (called on their threads) to the running service, which
     * takes it when it has the same id as its own or as the one a PLAY intent waits for. An empty
     * playlist is not taken.
     */
    private static void refresh(final Playlist loaded) {
        // Null, id-less or empty playlists are ignored before anything is posted.
        if (loaded != null && loaded.id != null && loaded.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The service may have been destroyed before the post runs.
                    if (instance != null) {
                        instance.refreshPlaylist(loaded);
                    }
                }
            });
        }
    }

    private void refreshPlaylist(Playlist loaded) {
        // A playlist that a PLAY is waiting for is taken first and played from the saved index and
        // seek position.
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex, pendingSeekTo);
        } else if (playlist != null && loaded != playlist && loaded.id.equals(playlist.id)) {
            loaded.setCurrentIndex(loaded.indexOf(currentItem));
            loaded.repeatMode = playlist.repeatMode;
            loaded.shuffleMode = playlist.shuffleMode;
            setPlaylist(loaded);
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist without changing what plays; its state follows the player's from now on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // trackIndex is -1 when the new playlist doesn't hold the current episode.
        trackIndex = playlist != null ? playlist.indexOf(currentItem) : -1;
        if (playlist != null) {
            // The playlist takes the service's state, not the other way round.
            playlist.state = playbackState;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Lets the service play remote episodes from the audio cache when they are downloaded.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the current episode is streamed from its URL rather than played from a file.
     */
    public boolean isStreaming() {
        return streaming && playbackState != PlaybackState.Stopped;
    }

    public boolean isPlayingLocalFile() {
        return playbackState == PlaybackState.Playing && !streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when an episode is playing, paused or being prepared.
     */
    public boolean isActive() {
        return playbackState != PlaybackState.Stopped && currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null && !TextUtils.isEmpty(currentItem.title) ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * The episode playing or played last, AudioItem.empty() before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /**
     * The play position in milliseconds, -1 when nothing is prepared.
     */
    public int getPosition() {
        // prepared is cleared whenever the player is reset or released, so player is non-null
        // here.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, 0 when nothing is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /**
     * Seeks the prepared episode; before that, sets where it will start.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition();
        } else {
            // The value is kept until onPrepared seeks to it; a play of a new episode overwrites
            // it with its own seek position.
            startPosition = position;
        }
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakBinder<>(this);
    }

    /**
     * A PLAY that names another playlist than the service's, and carries the intent that loads it,
     * waits for that playlist: onPlaylistLoaded then plays the track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Each command may retag the player type; without the extra, the old type stays.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // -1 means no seek was requested.
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            if (action.equals(getPlayAction())) {
                // The index defaults to the playlist's current index, or to 0 when there is no
                // playlist.
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // The service waits only when the intent can load the named playlist and it
                // differs from the one held; otherwise it plays from the current playlist.
                if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    pendingSeekTo = seekTo;
                    try {
                        // The loaded playlist arrives later through onPlaylistLoaded, on the main
                        // thread.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the wait, and nothing plays.
                        pendingPlaylistId = null;
                    }
                } else {
                    play(index, seekTo);
                }
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction())) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // playOrStop stops playback when next leaves no valid index.
                    playOrStop(playlist.getCurrentIndex());
                }
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null) {
                    playlist.previous();
                    playOrStop(playlist.getCurrentIndex());
                }
            } else if (action.equals(ACTION + "REWIND")) {
                seekTo(0);
            } else if (action.equals(ACTION + "SEEK")) {
                // Negative or missing positions seek to the start.
                seekTo(Math.max(seekTo, 0));
            }
        }
        // The system does not recreate the service with these commands after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused episode at that index, or else prepares it; it starts once prepared.
     */
    private void play(int index, int seekTo) {
        // With no playlist or an invalid index, nothing changes, not even the playlist's current
        // index.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // For the same episode while paused, playback resumes instead of reloading; if it is still
        // preparing, onPrepared starts it.
        if (playbackState == PlaybackState.Paused && item.isSameAs(currentItem)) {
            trackIndex = index;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        currentItem = item;
        trackIndex = index;
        // prepared is cleared before reset, so getPosition and getDuration don't query a player
        // that is being reloaded.
        prepared = false;
        startPosition = seekTo;
        if (player == null) {
            player = new MediaPlayer();
            // The wake mode keeps the CPU awake during playback with the screen off, and needs the
            // WAKE_LOCK permission.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns the player to idle, which a new setDataSource requires.
            player.reset();
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        try {
            setDataSource(item);
            // The state becomes Preparing before prepareAsync, so the later onPrepared callback
            // finds it and starts playback.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * An asset of the playlist's folder, a file, or a URL; a remote episode downloaded into the
     * audio cache plays from its file when the cache is in use.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Asset uris are relative to the playlist's folder; for example, folder "p1" and uri
            // "ep.mp3" open "p1/ep.mp3".
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The player no longer needs fd once setDataSource returns, so it is closed right
            // away.
            fd.close();
            return;
        }
        String source = item.uri;
        if (item.isRemote()) {
            // Only the "audio_cache.dat" map is consulted; a missing map or record means the
            // episode is streamed.
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            String path = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
            // The file plays only while the cache is in use, the item is not live and the file
            // still exists on disk; otherwise the URL is streamed.
            if (active && !item.type.isLiveStream() && path.length() > 0 && new File(path).exists()) {
                source = path;
            } else {
                streaming = true;
            }
        }
        player.setDataSource(source);
    }

    private void playOrStop(int index) {
        if (playlist.isValidIndex(index)) {
            play(index, -1);
        } else {
            stop();
        }
    }

    private void pause() {
        // Pausing during preparation only marks the state Paused, so onPrepared then leaves the
        // player unstarted.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
            broadcastPosition();
        }
    }

    private void stop() {
        if (player != null) {
            // reset rather than release keeps the player for the next play.
            player.reset();
        }
        prepared = false;
        streaming = false;
        setState(PlaybackState.Stopped);
    }

    private void fail() {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.media_track_not_available)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only positive positions seek, so 0 and -1 both start at the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = -1;
        // When paused or stopped during preparation, the player stays prepared without starting.
        if (playbackState == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        broadcastPosition();
        if (playlist != null) {
            // TRACK_ENDED, unlike the MANUAL reason of the NEXT action, tells the playlist the
            // advance was automatic.
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            playOrStop(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        // SEEK_POSITION is -1 while nothing is prepared.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem)
                .putExtra(EXTRA + "SEEK_POSITION", getPosition()));
        // Cancelling first means at most one tick is ever pending.
        handler.removeCallbacks(positionTicker);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, 1000);
            // The service is foreground only while playing; in every other state it may be stopped
            // by the system.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Paused) {
            // false keeps the notification, which is then reposted with the paused icon and a
            // swipeable, non-ongoing flag.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Stopped) {
            // true removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Shows the episode; a tap reopens the playlist's screen.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setOngoing(isPlaying());
        if (playlist != null) {
            // The target is the package plus playlist.classNameFragment; for example, the fragment
            // "MainActivity" opens <package>.MainActivity.
            Intent open = new Intent().setClassName(this, getPackageName() + "." + playlist.classNameFragment)
                    .putExtra("fromNotification", true);
            builder.setContentText(playlist.title)
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcastPosition() {
        if (prepared && currentItem != null) {
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", getPosition())
                    .putExtra(EXTRA + "FILE", currentItem.uri));
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only within this app's process.
        broadcastManager.sendBroadcast(intent);
    }
}
