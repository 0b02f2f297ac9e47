package com.mivorio.dev686881.app880142;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: one CacheItem per key (track URI). The service's main thread and the
 * loader, saver and updater threads all use it, so every access holds the map's lock. The
 * setters create a missing item and tell statusListener when they change something.
 */
public class AudioCacheMap {

    /**
     * Receives the results of deletes the map starts itself.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    AudioCacheMap.DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(AudioCacheMap.DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Copies the items of another map into this one; other's items replace those of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    private synchronized CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.progress == progress)
                return;
            item.progress = progress;
            state = item.state;
        }
        changed(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.state == state)
                return;
            item.state = state;
        }
        changed(key, state);
    }

    public void setFlag(String key, boolean cached) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.pinned == cached)
                return;
            item.pinned = cached;
            state = item.state;
        }
        changed(key, state);
    }

    public void setPath(String key, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (path == null ? item.path == null : path.equals(item.path))
                return;
            item.path = path;
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : null;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Returns the item of a key, creating a blank one if there is none.
     */
    public CacheItem getItem(String key) {
        return itemFor(key);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the folder for downloaded tracks, in the app's private files.
     */
    public String getDirectory() {
        return new File(ConnectionSettings.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Returns a new file path in getDirectory() for a key: a unique name that keeps the name the
     * URI ends with. The file is not created.
     */
    public String newPath(String key) {
        String name = UUID.randomUUID() + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Reads a map written by save.
     */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.pinned = in.readBoolean();
                item.path = in.readBoolean() ? in.readUTF() : null;
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /**
     * Writes the map to a file: the item count, then per item its key, flag, path, state name and
     * progress.
     */
    synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.pinned);
                out.writeBoolean(item.path != null);
                if (item.path != null)
                    out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }
}
