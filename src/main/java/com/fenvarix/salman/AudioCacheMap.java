/*
 * Keeps per-URL download records for one cache file in an access-ordered LinkedHashMap, so
 * eviction always takes the entry touched least recently. Setters go through obtain, which creates
 * missing entries. Getters return a detached empty item for unknown keys. save and load round-trip
 * the entries as JSON in recency order, and merge copies another map in. An evicted entry's file
 * is deleted and reported to deleteListener; status changes go to statusListener.
 */
package com.fenvarix.salman;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheItems of one cache file, by key (the audio URL). It keeps at most size entries: past
 * that the least recently used entry is dropped and its file deleted. Worker threads read and
 * write it too, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * With a limit of 0 every insert is evicted at once, so EMPTY never holds an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each use first reads the field into a local, so the null check and the call see the same
     * listener even if the field changes in between.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheManager.StatusListener statusListener;

    private final int size;
    /**
     * The third argument, true, selects access order: get and put move a key to the end, and
     * iteration runs least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Inside this anonymous map, size() is the entry count and size is AudioCacheMap's
            // limit. With a limit of 10, the eleventh distinct key makes size() 11 and evicts the
            // eldest entry.
            if (size() <= size) {
                return false;
            }
            String path = eldest.getValue().path;
            // An empty path means no file was assigned, so there is nothing to delete or report.
            if (path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as deleted, so the listener hears false only
                // when the file still exists after delete().
                boolean deleted = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(eldest.getKey(), path, deleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Not synchronized itself; every caller shown already holds the lock. Putting a new key can
     * evict the eldest other entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The fallback is new on each call and never stored, so writing to it changes nothing. A
        // found item is the live object, not a copy.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.State state) {
        CacheItem item = obtain(key);
        // The listener fires only on a real change, so setting QUEUED twice notifies once. It runs
        // on the caller's thread while the map's lock is held.
        if (item.state != state) {
            item.state = state;
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setStatusAt(String key, int resId, CacheItem.State state) {
        // resId is stored before setStatus so that a listener reacting to the change already sees
        // it.
        obtain(key).resId = resId;
        setStatus(key, state);
    }

    /**
     * Copies other's entries into this map; for a key in both, other's values win.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and inserted under this one, so the two locks are
        // never held together and the items share no objects with other.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem copy = new CacheItem();
                copy.cached = entry.getValue().cached;
                copy.path = entry.getValue().path;
                copy.state = entry.getValue().state;
                copy.progress = entry.getValue().progress;
                copy.resId = entry.getValue().resId;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            // Each put counts as a use and can evict entries, deleting their files, when the union
            // exceeds this map's limit.
            items.putAll(copies);
        }
    }

    /**
     * The folder downloads go to. The map has no Context, so it lies on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URL's last path segment that no file holds yet:
     * "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
     */
    public String generatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base. ".mp3" gives base ".mp3" with no extension,
        // while "a.mp3" gives base "a" and extension ".mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes the entries, least recently used first, as a JSON array.
     */
    public synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating the entry set is not an access, so the order written is the current
            // recency order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("cached", entry.getValue().cached)
                        .put("path", entry.getValue().path)
                        .put("state", entry.getValue().state.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Adds the entries of a file written by save. A missing file throws FileNotFoundException.
     */
    public synchronized void load(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Entries go in in file order, which restores the saved recency order. A key
                // already present is overwritten and moved to the most recent end.
                CacheItem item = obtain(entry.getString("key"));
                item.cached = entry.getBoolean("cached");
                item.path = entry.getString("path");
                // progress and resId are not in the file, so loaded items keep their old values, 0
                // for new ones. An unknown state name throws IllegalArgumentException, which is
                // rethrown as IOException.
                item.state = CacheItem.State.valueOf(entry.getString("state"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
