/*
 * Keeps per-uri cache state (file name, downloaded flag, status, priority) in a map that all
 * writers lock through the synchronized entry lookup, and builds file paths under a fixed
 * audio_cache folder on external storage. Setters create the entry on first use, while getters
 * return a default (empty path, false, NONE, an empty item) for a uri never set. The map can take
 * in another map's entries and can be written to and read back from a binary stream in a fixed
 * field order.
 */
package com.bellaria.laguniaspilihan;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The audio cache's entries by uri, with the files in one directory on external storage. */
public class AudioCacheMap {
    /**
     * Called back with the file's name and path and whether deleting it worked.
     */
    public interface DeleteListener {
        void onDelete(String filename, String filePath, boolean deleted);
    }

    /**
     * Shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/audio_cache";
    }

    /**
     * Finds or creates the uri's entry under the map's lock, so two threads setting fields of a
     * new uri share one item.
     */
    private synchronized CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** A file name for the uri's download: its hash and its last path segment. */
    public String generatePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash prefix keeps equal last segments from different uris apart.
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public void setPath(String uri, String filename) {
        entry(uri).filename = filename;
    }

    /** The full path of the uri's file, or "" when it has none. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filename.length() > 0 ? getDirectory() + "/" + item.filename : "";
    }

    public void setFlag(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized boolean isInCache(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The listener runs on the caller's thread after the entry is updated and outside the lock.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        entry(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setPriority(String uri, int priority) {
        entry(uri).priority = priority;
    }

    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // A uri with no entry gets CacheItem.empty() and not null.
        return item != null ? item : CacheItem.empty();
    }

    /** Takes in the other map's entries; an entry of its that is downloaded wins over this one's. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both maps are locked, this one first, while copying.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                if (!items.containsKey(e.getKey()) || e.getValue().downloaded) {
                    // The other map's item object itself is stored, so after merging both maps
                    // hold the same item for that uri.
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** The cache file format, for the saver and the loader. */
    public synchronized void write(DataOutputStream out) throws IOException {
        // Layout: entry count, then for each entry the uri, file name, downloaded flag, status
        // name and priority, which read expects in this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue().filename);
            out.writeBoolean(e.getValue().downloaded);
            out.writeUTF(e.getValue().status.name());
            out.writeInt(e.getValue().priority);
        }
    }

    public synchronized void read(DataInputStream in) throws IOException {
        // A count of zero or less reads no entries. Entries read are added to those already held,
        // replacing any with the same uri.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.filename = in.readUTF();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a status name the enum lacks.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.priority = in.readInt();
            items.put(uri, item);
        }
    }
}
