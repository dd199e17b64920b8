/*
 * Keeps per-key download state in an insertion-ordered map guarded by the object's own lock, and
 * persists the whole object by Java serialization. Every setter creates its entry on first use
 * through obtain. obtain also enforces the capacity by dropping the earliest created entry and
 * deleting that entry's kept file. Status changes reach statusListener after the lock is released.
 * Both listeners are transient, so a map read back by load has neither until its owner sets them
 * again.
 */
package com.mivorio.dev711371.app835458;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, keyed by episode URL. AudioCacheSaver writes it whole to the
 * app's files, AudioCacheLoader reads it back. It holds at most `capacity` entries: past that,
 * the oldest entry goes, and its kept download is deleted (reported to deleteListener).
 */
public class AudioCacheMap implements Serializable {
    /**
     * A fixed serialVersionUID lets files written earlier still deserialize after compatible edits
     * to the class.
     */
    private static final long serialVersionUID = 1L;

    /** Added to the final path while a download is running. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * EMPTY has capacity 0, which obtain treats as unlimited, and it is one shared static
     * instance.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String key, String oldPath, boolean success);
    }

    public transient StatusListener statusListener;
    public transient DeleteListener deleteListener;

    private final int capacity;
    /**
     * The LinkedHashMap uses default insertion order, so reads never reorder entries. Its first
     * entry is therefore always the earliest created one, which evictOldest relies on.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>();
    }

    /** Where downloads are kept: the app's folder on external storage. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev711371.app835458/files/audio_cache").getPath();
    }

    /** A file name for a key: a plain name stays, a URL gets its hash and last path segment. */
    static String toFileName(String key) {
        // A key with neither '/' nor ':' is used as it is; for example "ep1.mp3" stays "ep1.mp3".
        if (key.indexOf('/') < 0 && key.indexOf(':') < 0)
            return key;
        String path = key.split("[?#]")[0];
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // This never returns null: a missing key gives CacheItem.empty() and adds no entry.
        return item != null ? item : CacheItem.empty();
    }

    /** True if the key has a downloaded file that is kept. */
    public synchronized boolean hasEntry(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setEntryFlag(String key, boolean value) {
        obtain(key).cached = value;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // A stored non-empty file name wins. A missing entry or an empty name falls back to
        // toFileName, so the path is the same before and after the entry exists.
        String name = item != null && item.fileName.length() > 0 ? item.fileName : toFileName(key);
        return new File(getCacheDirectory(), name).getPath();
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    public synchronized String createTempPath(String key) {
        // This only computes the path from getFilePath plus ".part"; storing it is left to
        // setTempPath.
        return getFilePath(key) + TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).state = status;
        }
        // The listener is called after the synchronized block ends, so listener code never runs
        // while this map is locked.
        notifyStatus(key, status);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.state = status;
        }
        notifyStatus(key, status);
    }

    /** Takes in the entries of a newer map: what they have set wins over this map's. */
    public synchronized void merge(AudioCacheMap newer) {
        Map<String, CacheItem> newerItems;
        // The newer map is locked only while its entries are copied. The loop below then works on
        // the copy, under this map's lock alone.
        synchronized (newer) {
            newerItems = new LinkedHashMap<String, CacheItem>(newer.items);
        }
        for (Map.Entry<String, CacheItem> entry : newerItems.entrySet())
            obtain(entry.getKey()).merge(entry.getValue());
    }

    /** Writes the map to the file (through a temp file, so a failed write keeps the old one). */
    public synchronized void save(File file) throws IOException {
        // The object goes to file + ".part" first. It is renamed over the target only after the
        // stream is closed, so an exception while writing leaves the previous file in place.
        File temp = new File(file.getPath() + TEMP_SUFFIX);
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
        // A failed rename becomes an IOException, which both AudioCacheSaver and AudioCacheUpdater
        // report as ERROR.
        if (!temp.renameTo(file))
            throw new IOException("Unable to replace " + file);
    }

    public static AudioCacheMap load(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // A missing class and a file holding another type are both rethrown as IOException, so
            // callers handle one exception type.
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(toFileName(key));
            items.put(key, item);
            // A capacity of 0 or less means no limit. Entries are added one at a time, so one
            // eviction always restores the limit. With capacity 2, creating a third key removes
            // the first created key.
            if (capacity > 0 && items.size() > capacity)
                evictOldest();
        }
        return item;
    }

    private void evictOldest() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // items cannot be empty here, because an entry was just added, so next() always has an
        // element.
        Map.Entry<String, CacheItem> entry = oldest.next();
        // The path is built from the stored file name while the entry is still at hand, before the
        // iterator removes it.
        String path = new File(getCacheDirectory(), entry.getValue().fileName).getPath();
        oldest.remove();
        if (entry.getValue().cached) {
            File file = new File(path);
            // A file that is already gone counts as deleted, so success is false only when the
            // file still exists after delete().
            boolean success = file.delete() || !file.exists();
            // Only entries flagged as cached have their file deleted and reported; other entries
            // are dropped without a callback.
            if (deleteListener != null)
                deleteListener.onFileDeleted(entry.getKey(), path, success);
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        // The field is read once into a local, so a concurrent change between the null check and
        // the call cannot lead to a call on null.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }
}
