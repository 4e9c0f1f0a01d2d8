package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, keyed by episode uri, as kept in one cache file. Holds at most
 * capacity records: the one used longest ago is dropped to make room, and its kept download
 * deleted.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted a downloaded file.
     */
    public interface DeleteCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * These are volatile because they are read without the lock and called outside it.
     */
    public volatile LoadTask.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * Access order (third argument true) means every get or put moves the key to the end.
     * Iteration then starts at the entry used longest ago, which trim drops first. getItem uses
     * get, so plain reads count as use; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads the cache file of that name in the app's files folder.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            // The loop is needed because read may return fewer bytes than asked; -1 before the end
            // means the file got shorter.
            for (int n = 0; n < data.length; ) {
                int read = in.read(data, n, data.length - n);
                if (read < 0) {
                    throw new IOException("Unexpected end of " + filename);
                }
                n += read;
            }
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so it must be rewound before reading.
            parcel.setDataPosition(0);
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // putAll skips trim, so a file with more records than the default size is kept whole
            // until the next new record is added.
            map.items.putAll(ParcelableMaps.readParcelableMap(parcel, CacheItem.class));
            return map;
        } catch (RuntimeException e) {
            throw new IOException("Unreadable " + filename, e);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Writes the map to the cache file of that name in the app's files folder.
     */
    void save(Context context, String filename) throws IOException {
        Parcel parcel = Parcel.obtain();
        try {
            // Only serializing holds the lock, so the file write never blocks other users of the
            // map.
            synchronized (this) {
                ParcelableMaps.writeParcelableMap(items, parcel);
            }
            // MODE_PRIVATE replaces the file's previous contents.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(parcel.marshall());
            }
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Takes over the other map's records; where both hold a uri, the other's record wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This holds both locks, this map's first; callers must not merge two maps into each other
        // at the same time.
        synchronized (other) {
            items.putAll(other.items);
        }
        // The merged records can exceed capacity; trim drops the ones used longest ago and deletes
        // their kept files.
        trim();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris get CacheItem.empty() rather than null, and no record is created for them.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Listeners are notified after the lock is released, so they never run while holding this
     * map's lock.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(uri).state = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Both fields change under one lock, so readers never see the new progress with the old state.
     */
    public void setStatusProgress(String uri, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.state = status;
        }
        notifyStatus(uri, status);
    }

    /**
     * True when the uri's file is downloaded and kept.
     */
    public synchronized boolean isCached(String uri) {
        return getItem(uri).pinned;
    }

    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).pinned = cached;
    }

    /**
     * The path of the uri's file in the cache folder, or "" when it has no file name.
     */
    /**
     * The path of an episode's file, looked up by its uri; the screens also pass the file name a
     * cache item holds, which names its file in the cache folder.
     */
    public synchronized String getFilePath(String uriOrFileName) {
        CacheItem item = items.get(uriOrFileName);
        // A uri with a record maps to its stored file name, and an empty name yields "". Anything
        // else is taken to be a file name itself, for example "a.mp3" becomes <podcasts
        // folder>/a.mp3.
        String name = item != null ? getFileName(uriOrFileName) : uriOrFileName;
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public synchronized String getFileName(String uri) {
        String name = getItem(uri).fileName;
        return name != null ? name : "";
    }

    public synchronized void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    /**
     * The folder downloads go to: the shared podcasts folder of the external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * A file name for the uri: its own name, prefixed with the uri's hash so that episodes of the
     * same name from different places don't overwrite each other.
     */
    public String createFileName(String uri) {
        // For example, a uri whose hashCode is 255 and that ends in /ep1.mp3 gives "ff_ep1.mp3". A
        // negative hash gives eight hex digits.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        // The new record goes in at the end, so trim drops older ones first; with a capacity of at
        // least 1 it survives.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Eldest entries are removed through the iterator until the size fits; with capacity 0
        // every record goes.
        while (items.size() > capacity && eldest.hasNext()) {
            final Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            final String name = entry.getValue().fileName;
            // Only pinned records with a file name own a download; other records are dropped
            // without touching the disk.
            if (entry.getValue().pinned && name != null && name.length() > 0) {
                // The path is fixed now, and deletion runs in the background after the record has
                // left the map.
                final String path = new File(getDirectory(), name).getAbsolutePath();
                new FileDeleter(new FileDeleter.DeleteListener() {
                    @Override
                    public void onDeleted(boolean success) {
                        // The callback is read once, so one cleared concurrently can't be called
                        // after the null check.
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onFileDeleted(entry.getKey(), path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState status) {
        LoadTask.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }
}
