/*
 * Keeps an in-memory map of audio URIs to cached items for one cache filename at a time, and
 * drives helper services that download audio files and load, save or update cache files. Requests
 * arrive as start intents handled in onStartCommand or as direct calls through the binder. Each
 * helper reports back by local broadcast; the inner receivers update item status, the
 * pending-download set and the foreground-notification count, then rebroadcast the outcome under
 * this service's own actions. A static map keyed by cache filename holds the AudioCacheMap
 * instances, and putCache registers the active map there before any save starts. savingFilename
 * and loadingFilename stop the same save or load from being started twice, and a non-empty
 * pendingFilename is loaded once the current save reports back.
 */
package com.mivorio.dev430593.app578365;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements LoadTask {
    /**
     * Actions handled by onStartCommand; the START, SET_ITEM and DELETE actions are compared there
     * as inline literals with the same prefix.
     */
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev430593.app578365.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev430593.app578365.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev430593.app578365.AudioCache.action.DOWNLOAD";

    /**
     * Outcome actions this service sends on its LocalBroadcastManager. Every one is sent with
     * category DEFAULT, so a listener's IntentFilter must include that category or it will not
     * match.
     */
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev430593.app578365.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.mivorio.dev430593.app578365.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev430593.app578365.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DELETED = "com.mivorio.dev430593.app578365.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev430593.app578365.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev430593.app578365.AudioCache.broadcast.SAVED";
    /**
     * Sent when a download is requested for a URI that is already cached and whose file exists on
     * disk, instead of starting a download.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev430593.app578365.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev430593.app578365.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys. Their values are the same strings that are written as literals into the intents
     * for the helper services, so a report carrying FROM_URI or AUDIO_CACHE_FILENAME can be read
     * back with these constants.
     */
    private static final String EXTRA_TO_PATH = "com.mivorio.dev430593.app578365.extra.TO_PATH";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev430593.app578365.extra.FROM_URI";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev430593.app578365.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev430593.app578365.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev430593.app578365.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.extra.FILENAME";
    private static final String EXTRA_FILE = "com.mivorio.dev430593.app578365.extra.FILE";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app578365.extra.STATUS";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev430593.app578365.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev430593.app578365.extra.MERGE_AND_DELETE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev430593.app578365.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev430593.app578365.extra.OVERWRITE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev430593.app578365.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev430593.app578365.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev430593.app578365.extra.PATH";

    /**
     * Shared by every instance of the service and null until the first putCache. Until then
     * findCache returns null for any filename. putCache creates it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Cache filename that the active map belongs to. It stays empty until switchFile or
     * selectCache sets it. It stamps every download request and decides whether a helper's report
     * applies to the active map.
     */
    private String currentFilename = "";
    /**
     * Filename of the save in flight, or empty. startSave skips a second request for the same name
     * until one of the saver receiver's reports clears it.
     */
    private String savingFilename;
    /**
     * Filename of the normal load in flight, or empty. loadFile skips a repeat request for the
     * same name. Loads started by preloadFile do not set it.
     */
    private String loadingFilename;

    /**
     * lastChangeTime is stamped on every status change and after a load; lastSaveTime is stamped
     * when a save is reported done. For example, a change at 1000 ms and a save at 900 ms make
     * hasUnsavedChanges true.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Package-private, and set in onCreate. Every broadcast helper uses it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Counts foreground notifications started and not yet finished. Each download request adds
     * one, and each DOWNLOADED, CANCELLED or ERROR report that matches subtracts one, as does a
     * request that ends without queuing a download. When it
     * reaches zero the foreground notification is removed, and the value is clamped so it never
     * goes below zero.
     */
    private int activeDownloads;
    /**
     * URIs handed to the downloader whose outcome has not been seen yet. It is created lazily and
     * set back to null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Cache filename waiting to be loaded after the current save ends. loadFile clears it when it
     * starts that file itself, and each saver report clears it after loading it.
     */
    private String pendingFilename = "";

    /**
     * Installed on every map the service adopts. It turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the formatted unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This initializer runs before onCreate, so the map has no status listener until onCreate sets
     * statusCallback on it. onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Optional extra observer. Each status change is forwarded to it after the broadcast whenever
     * it is non-null.
     */
    private LoadTask.StatusListener listener;
    /**
     * Set as the active map's statusListener. Stamping lastChangeTime first makes
     * hasUnsavedChanges true until a later save report, and that is what lets saveIfChanged write
     * status changes out.
     */
    private LoadTask.StatusListener statusCallback = new LoadTask.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call must be balanced by exactly one decrement, in a receiver or in
     * releaseForegroundNotification, or the notification stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Balances one startForegroundNotification. Example: counter 1 drops to 0 and the notification
     * is removed; an extra call on counter 0 gives -1, which is clamped back to 0 and removes the
     * notification again.
     */
    private void releaseForegroundNotification() {
        --this.activeDownloads;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
    }

    /**
     * Uses the live instance when there is one. Otherwise it starts the service with SAVE_CACHE
     * and ONLY_IF_CHANGED, so onStartCommand saves only when the receiving instance has unsaved
     * changes.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev430593.app578365.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }

    }

    /**
     * A null or empty key is ignored. A null map removes the entry instead, which matters because
     * ConcurrentHashMap rejects null values.
     */
    public static void putCache(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }

    }

    /**
     * Records a filename under the key "notfound_" plus the filename in the private
     * "AudioCacheService" preferences. preloadFile reads that flag and skips such files from then
     * on. apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Registers the map in the static map first and then starts AudioCacheSaver as a foreground
     * service, passing only the filename. A request for a name already being saved is dropped. A
     * request for a different name replaces savingFilename, so the earlier save's report no longer
     * matches and the receiver ignores it.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.FILENAME", filename);
            this.savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When no map is registered for the filename, it installs a fresh empty map, registers it and
     * starts loading the file; the loader's LOADED report then calls this again with merge set.
     * Otherwise it adopts the registered map and rewires both callbacks onto it.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap found = findCache(filename);
        if (found == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
            this.cache.statusListener = this.statusCallback;
            putCache(filename, this.cache);
            this.loadFile(filename);
        } else {
            found.deleteCallback = this.deleteCallback;
            found.statusListener = this.statusCallback;
            // Merging folds the current map's items into the adopted one, so entries gathered
            // before or during a load are kept. When both are the same instance, the merge is
            // skipped.
            if (merge && this.cache != null && found != this.cache) {
                found.mergeFrom(this.cache);
            }

            this.cache = found;
        }

        this.currentFilename = filename;
    }

    /**
     * Returns null for a null or empty filename, before the static map exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Saves the active map under currentFilename only when something changed since the last save
     * report. startSave still drops the request when currentFilename is empty.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            System.currentTimeMillis();
            this.startSave(this.currentFilename, this.cache);
        }

    }

    /**
     * Reports the URI and the existing file path so listeners can use the file at once.
     */
    private void broadcastAlreadyInCache(String fromUri, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, to);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses a strict comparison, so equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Builds one builder on channel "audio_cache" and reuses it. The PROGRESS handler later
     * changes its content text and progress on the same instance, which is why downloadFile clears
     * the content text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Unlike saveIfChanged, this does not check for unsaved changes. It always goes through
     * startSave with the active map.
     */
    private void saveNow(String filename) {
        this.startSave(filename, this.cache);
    }

    /**
     * An ArraySet ignores duplicates, so the DOWNLOADING report can add a URI that downloadFile
     * already added without harm.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }

        this.pendingDownloads.add(fromUri);
    }

    /**
     * Returns -1 when there is no map, for example after onDestroy has cleared it.
     */
    @Override
    public final int getProgress(String uri) {
        return this.cache != null ? this.cache.getProgress(uri) : -1;
    }

    /**
     * Delegates to the active map and does nothing when there is none; the next two setters work
     * the same way.
     */
    public final void setProgress(String uri, int percent) {
        if (this.cache != null) {
            this.cache.setProgress(uri, percent);
        }
    }

    public final void setStatusProgress(String uri, int progress, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatusProgress(uri, progress, status);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    /**
     * Carries both the source URI and the local path the file was written to.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Never overwrites an existing file and passes no autoplay intent.
     */
    public final boolean download(String uri, boolean autoplay) {
        return this.downloadFile(uri, false, autoplay, (PendingIntent) null);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file on disk, or newly
     * queued. It returns false when there is no cache, the uri is empty, or the network is
     * unavailable. The foreground notification and the activeDownloads increment happen before
     * those checks, and are released again on the early already-cached and false returns.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns without touching the notification or the counter, so
        // repeated requests do not add extra counts.
        if (this.isPending(uri)) {
            return true;
        } else {
            // The text is cleared because the shared builder may still hold the last file name
            // from a PROGRESS update.
            Notification notification = this.getNotificationBuilder().setContentText("").build();
            this.startForegroundNotification(notification);
            if (this.cache != null && uri != null && uri.length() > 0) {
                String path;
                // A cached entry is reused only when its file still exists. A cached entry whose
                // file is gone falls through and is downloaded again.
                if (!overwrite && this.cache.isCached(uri)) {
                    path = this.cache.getFilePath(uri);
                    if ((new File(path)).exists()) {
                        this.cache.setStatus(uri, CacheItem.CacheState.READY);
                        this.broadcastAlreadyInCache(uri, path);
                        this.releaseForegroundNotification();
                        return true;
                    }
                }

                // When the network check fails, control falls to the release below and the method
                // returns false.
                if (NetworkPolicy.isAvailable()) {
                    // Setting QUEUED goes through statusCallback, so listeners receive a
                    // STATUS_CHANGE broadcast right away.
                    this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                    // The result of mkdirs is not checked; it is false when the directory already
                    // exists.
                    File directory = new File(this.cache.getDirectory());
                    directory.mkdirs();
                    // The generated name is stored on the entry before getFilePath is read for
                    // TO_PATH.
                    String fileName = this.cache.createFileName(uri);
                    this.cache.setFileName(uri, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.TO_PATH", this.cache.getFilePath(uri));
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY", autoplay);
                    // Stamps the request with the current cache filename. FileDownloaderReceiver
                    // reads this extra from the downloader's reports and compares it with
                    // currentFilename.
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloadIntent.putExtra("com.mivorio.dev430593.app578365.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev430593.app578365.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    // The URI is added to pendingDownloads right after the downloader is started.
                    // isPending then reports true for it until one of its outcome reports removes
                    // it.
                    this.startService(downloadIntent);
                    this.addPending(uri);
                    return true;
                }
            }

            this.releaseForegroundNotification();
            return false;
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String uri) {
        // Returns NONE when there is no map.
        return this.cache != null ? this.cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    /**
     * Carries the key and the path of the file that was removed.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Pinning is stored as the entry's cached flag.
     */
    public final void setPinned(String uri, boolean pinned) {
        if (this.cache != null) {
            this.cache.setCached(uri, pinned);
        }
    }

    /**
     * Has no message and an empty FROM_URI. It is used for load and save failures, which are not
     * tied to a URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips a filename that is already loading. It starts AudioCacheLoader without
     * MERGE_AND_DELETE, so the loader's LOADED report takes the selectCache path in
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * The message may be null, as in the download ERROR branch when the downloader sent no
     * message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FROM_URI, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Merges another cache file into the active map. filename must not be null. Files flagged by
     * markNotFound and the current file are skipped. loadingFilename is not set here; the receiver
     * tells these reports apart by their MERGE_AND_DELETE extra.
     */
    public final void preloadFile(String filename) {
        if (filename.length() <= 0) return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_".concat(String.valueOf(filename)), false);
            }
        }

        if (!notFound) {
            if (filename.equals(this.currentFilename)) return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev430593.app578365.extra.FILENAME", filename);
            // MERGE_AND_DELETE tells AudioCacheLoaderReceiver to fold the loaded map into the
            // active one and then delete this file.
            intent.putExtra("com.mivorio.dev430593.app578365.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }

    }

    /**
     * Example: with current "a", switching to "b" registers and saves "a", then selects "b"
     * without merging. On the first switch, when currentFilename is empty, it selects with merge
     * so items gathered before any file was chosen are kept. When there is no map, it just
     * selects.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }

                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    putCache(this.currentFilename, this.cache);
                    this.saveNow(this.currentFilename);
                } else {
                    this.selectCache(filename, true);
                    return;
                }
            }

            this.selectCache(filename, false);
        }

    }

    /**
     * Returns false for a null URI and whenever the set is null.
     */
    final boolean isPending(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries and sends a CANCEL action to FileDownloader. The
     * status change and the counter release happen later, when its CANCELLED report arrives.
     */
    public final void cancelDownload(String url) {
        if (this.cache == null || url == null || url.length() <= 0) {
            return;
        }

        CacheItem.CacheState status = this.cache.getStatus(url);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
            return;
        }

        Intent cancelIntent = new Intent("com.mivorio.dev430593.app578365.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.mivorio.dev430593.app578365.extra.FROM_URI", url);
        cancelIntent.putExtra("com.mivorio.dev430593.app578365.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.mivorio.dev430593.app578365.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        this.startService(cancelIntent);
    }

    /**
     * Returns true for any cached key, even when the path is empty or the deletion is still
     * running in the background. It returns false when the network check fails, when the key is
     * not cached, or for a null or empty key.
     */
    public final boolean deleteCachedFile(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            if (!NetworkPolicy.isAvailable()) {
                return false;
            } else {
                if (this.cache.isCached(key)) {
                    // These final copies are captured by the listener. The listener reads the
                    // cache field only when the deletion finishes, so it updates whichever map is
                    // active at that moment.
                    final String uri = key;
                    final String path = this.cache.getFilePath(key);
                    if (path == null) return true;
                    if (path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setCached(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }

                                }
                            });
                            // Deletion runs through FileDeleter. The cached flag and status change
                            // only when the callback reports success.
                            deleter.execute(new String[]{path});
                        } else {
                            // When the file is already gone, the entry is reset right away and no
                            // DELETED broadcast is sent.
                            this.cache.setCached(key, false);
                            this.cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public final CacheItem getItem(String filename) {
        // Returns CacheItem.empty() when there is no map.
        return this.cache != null ? this.cache.getItem(filename) : CacheItem.empty();
    }

    public final boolean contains(String filename) {
        // The next three lookups return false or an empty string when there is no map.
        return this.cache != null && this.cache.contains(filename);
    }

    public final boolean isCached(String filename) {
        return this.cache != null && this.cache.isCached(filename);
    }

    public final String getFilePath(String filename) {
        return this.cache != null ? this.cache.getFilePath(filename) : "";
    }

    public final String getFileName(String filename) {
        return this.cache != null ? this.cache.getFileName(filename) : "";
    }

    /**
     * Sent both after a normal load is adopted and after a merge load is folded in.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new WeakBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        WeakBinder binder = new WeakBinder(this);
        return binder;
    }

    /**
     * Creates the low-importance notification channel on API 26 and later, makes sure a usable map
     * exists, and registers the four helper receivers. Each receiver is registered only if it is
     * not already set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = this.getString(R.string.audio_manager_notification_channel);
            // The channel id must match the one used in getNotificationBuilder; it is hidden on
            // the lock screen and has no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
        }

        // Without this listener, status changes would neither broadcast nor stamp lastChangeTime.
        this.cache.statusListener = this.statusCallback;
        IntentFilter downloaderFilter;
        if (this.downloaderReceiver == null) {
            // One receiver handles all five downloader reports. The DEFAULT category is required
            // to match their intents.
            downloaderFilter = new IntentFilter("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        IntentFilter saverFilter;
        if (this.saverReceiver == null) {
            saverFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev430593.app578365.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev430593.app578365.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Clears any stale save name so the first save after creation is not skipped.
                this.savingFilename = "";
            }
        }

        IntentFilter loaderFilter;
        if (this.loaderReceiver == null) {
            loaderFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev430593.app578365.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev430593.app578365.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev430593.app578365.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Clears any stale load name for the same reason.
                this.loadingFilename = "";
            }
        }

        IntentFilter updaterFilter;
        if (this.updaterReceiver == null) {
            // Updater reports cover downloads that were recorded into a cache file other than the
            // current one.
            updaterFilter = new IntentFilter("com.mivorio.dev430593.app578365.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev430593.app578365.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev430593.app578365.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * Receivers are unregistered before anything else, so late reports cannot touch cleared state.
     * The final saveIfChanged can start, because savingFilename was just reset, but no receiver
     * remains to hear its outcome. Afterwards the cache is null, so the public lookups return
     * their defaults.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if (this.cache != null) {
            // Detaching both callbacks means the map, which stays in the static map, no longer
            // calls back into this destroyed instance.
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Expects a non-null intent with an action. START and SET_ITEM only keep the service started.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();
        if (!intentAction.equals("com.mivorio.dev430593.app578365.AudioCache.action.START")) {
            String filename;
            String fromUri;
            if (intentAction.equals(ACTION_SAVE_CACHE)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save request without a filename falls back to currentFilename.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                // Without ONLY_IF_CHANGED the save is unconditional.
                if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || this.hasUnsavedChanges()) {
                    this.saveNow(filename);
                }
            } else if (intentAction.equals(ACTION_LOAD_CACHE)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load request without a filename also falls back to currentFilename.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }

                this.loadFile(filename);
            } else if (intentAction.equals("com.mivorio.dev430593.app578365.AudioCache.action.SET_ITEM")) {
                // do nothing
            } else if (intentAction.equals(ACTION_DOWNLOAD)) {
                // DOWNLOAD passes the overwrite flag, the autoplay flag and an optional
                // PendingIntent to downloadFile.
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                filename = fromUri;
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                this.downloadFile(filename, overwrite, autoplay, autoplayIntent);
            } else if (intentAction.equals("com.mivorio.dev430593.app578365.AudioCache.action.DELETE")) {
                // DELETE removes the cached file for FROM_URI through deleteCachedFile.
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                filename = fromUri;
                this.deleteCachedFile(filename);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Used for download, load and save cancellations, so FROM_URI holds either a URI or a cache
     * filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name and must not be null. The URI goes in EXTRA_FILE.
     */
    final void broadcastStatusChange(String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URI and the target path.
     */
    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the cache filename that was written.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A report applies when its stamped cache filename equals currentFilename or the active map
     * contains the URI. A DOWNLOADED report stamped with another cache filename is also forwarded
     * to AudioCacheUpdater. Only outcomes for pending or current-file downloads release a
     * notification count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean matchesCurrentFilename = filename != null && filename.equals(currentFilename);
            String fromUri;
            boolean needsNotify;
            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks the item DOWNLOADING and adds it to the pending set, even if this service
                // did not start that download.
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFilename || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            long progressBytes;
            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchesCurrentFilename || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The status change stamps lastChangeTime through statusCallback, which
                        // lets the saveIfChanged below write the new entry.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, so autoplay failing does not
                            // stop the bookkeeping.
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // This must be computed before the URI is removed from the pending set,
                        // because isPending would be false afterwards.
                        needsNotify = matchesCurrentFilename || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // Decrements only for reports that match an increment. When the last
                        // download ends, pending changes are saved and then the foreground
                        // notification is removed.
                        if (needsNotify) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A report stamped with another cache filename is forwarded to
                    // AudioCacheUpdater with all its original extras plus the filename, key and
                    // path. Its reply reaches AudioCacheUpdaterReceiver. When the active map also
                    // contains the URI, both this block and the one above run for the same report.
                    if (!matchesCurrentFilename) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev430593.app578365.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

                return;
            }

            // Shows the part of the path after the last '/' (char 47), or after the last '\' (char
            // 92) when there is no '/'. For example "/data/a/song.mp3" shows "song.mp3". A path
            // with neither separator is shown whole.
            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFilename || cache.contains(fromUri))) {
                    progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String displayName = "";
                    if (toPath != null) {
                        int slashIdx = toPath.lastIndexOf(47);
                        if (slashIdx < 0) {
                            slashIdx = toPath.lastIndexOf(92);
                        }

                        displayName = toPath;
                        if (slashIdx >= 0) {
                            displayName = toPath.substring(slashIdx + 1);
                        }
                    }

                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    notificationBuilder.setContentText(displayName);
                    // The byte counts are cast to int, so they are exact only below 2^31 bytes.
                    notificationBuilder.setProgress((int) totalBytes, (int) progressBytes, false);
                    Notification notification = notificationBuilder.build();
                    // Using the same id as startForeground updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFilename || cache.contains(fromUri))) {
                    // The cancellation is recorded and broadcast before the pending check, so
                    // listeners hear it even for downloads this service did not start.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    broadcastCancelled(fromUri);
                    // Releases a count the same way as DOWNLOADED: only for current-file or
                    // pending downloads, saving changes and stopping the foreground state when the
                    // count reaches zero.
                    if (matchesCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            if ("com.mivorio.dev430593.app578365.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrentFilename || cache.contains(fromUri))) {
                    // The downloader's message is passed on under this service's ERROR action;
                    // without one, broadcastErrorMessage sends a null message.
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastErrorMessage(fromUri, null);
                    }

                    // Releases a count under the same rule as the DOWNLOADED and CANCELLED
                    // reports.
                    if (matchesCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that were recorded into another cache
     * file. Only keys that are still pending release a notification count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.mivorio.dev430593.app578365.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }

                path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                // Autoplay runs here too, because it is carried in the forwarded extras of the
                // original report.
                if (autoplay) {
                    PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // do nothing
                        }
                    }
                }

                // A pending key is removed and its count released; otherwise DOWNLOADED is only
                // broadcast, since the count was already settled, for example by
                // FileDownloaderReceiver.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

                return;
            }

            if ("com.mivorio.dev430593.app578365.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                // Cancellation and error send no broadcast of their own here; they only settle the
                // pending entry and the count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("com.mivorio.dev430593.app578365.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                // Same settlement as the CANCELLED branch above.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Routes loader reports by their MERGE_AND_DELETE extra. A normal load, started by loadFile,
     * is adopted through selectCache. A merge load, started by preloadFile, is folded into the
     * active map and its file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev430593.app578365.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // A normal LOADED report is ignored when currentFilename has changed since
                        // the load began.
                        if (filename.equals(currentFilename)) {
                            // Merging folds whatever was recorded in the placeholder map during
                            // loading into the loaded map.
                            selectCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // Stamping lastChangeTime makes the merged result count as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }

                        return;
                    }

                    // merge the loaded cache into the current one and delete its file
                    AudioCacheService service = AudioCacheService.this;
                    if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
                        // Example: with current "a" holding X and a preload of "b" holding Y, the
                        // map registered as "b" takes in X and becomes the active map registered
                        // as "a". File "b" is deleted, "notfound_b" is set, and "b" is removed
                        // from the static map.
                        AudioCacheMap cache = findCache(filename);
                        if (cache != null) {
                            if (cache != null) {
                                cache.deleteCallback = service.deleteCallback;
                                cache.statusListener = service.statusCallback;
                                if (cache != service.cache && service.cache != null) {
                                    cache.mergeFrom(service.cache);
                                }

                                String current = service.currentFilename;
                                service.cache = cache;
                                putCache(current, service.cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion result is passed to CacheFileDeleteListener.
                            File cacheFile = service.getFileStreamPath(filename);
                            String cachePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleter deleter = new FileDeleter(new CacheFileDeleteListener(service, cachePath));
                                deleter.execute(new String[]{cachePath});
                            }

                            // Flagging the file keeps preloadFile from merging it again, even when
                            // the file was not on disk.
                            AudioCacheService.markNotFound(service, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            // Stamping lastChangeTime lets the next saveIfChanged write the merged
                            // map to the current file.
                            service.lastChangeTime = System.currentTimeMillis();
                            service.broadcastLoaded(filename);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load being tracked is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is flagged so preloadFile will skip it. A missing file
                // for a normal load sends a plain error and leaves the empty placeholder map
                // active.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are not reported to listeners.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

        }
    }

    /**
     * Only reports for savingFilename count. Each of the three outcomes clears savingFilename and
     * then starts the load waiting in pendingFilename, but only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev430593.app578365.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is taken when the report arrives, so hasUnsavedChanges stays
                    // false until a later status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev430593.app578365.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

        }
    }
}
