/*
 * Keeps a capped, thread-safe index of cached audio items, each with a file path, size, state and
 * complete flag; generateFileName treats a key as the source URI. The map runs in access order, so
 * adding past the capacity evicts the least recently used item, deletes its file and tells the
 * delete listener. Setters create missing items, while getters return a blank item for unknown
 * keys instead of null. Only state changes reach the status listener. load and save move the whole
 * map to and from a JSON array in an app-private file, and a CancelToken can stop either one.
 */
package com.mivorio.dev601399.app1046429;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.mivorio.dev601399.app1046429.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AudioCacheMap {
    /**
     * Shared map with the default capacity and no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Read through AudioCacheMap.this at each eviction, so it can be replaced after construction;
     * null means evictions go unreported.
     */
    CacheDeleteListener deleteListener;
    /**
     * Called only from setItemState, and only when the state really changes; null means nobody is
     * told.
     */
    StatusListener statusListener;

    /**
     * Guarded by this object's monitor. In access order, every get or put moves a key to the end,
     * so iteration runs from least to most recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // 16 and 0.75f size the hash table only; the cache limit is capacity. The third argument
        // turns on access order.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put that adds a key. With capacity 3, a fourth distinct key
                // makes size() 4, so the eldest entry goes. A capacity of 0 or less evicts each
                // new item right after it is added.
                if (size() <= capacity) {
                    return false;
                }
                // The least recently used item leaves the cache along with its file
                File file = new File(eldest.getValue().filePath);
                // delete() returns false for a file that is already gone, so the exists() check
                // counts that case as success.
                boolean result = file.delete() || !file.exists();
                // Every put happens inside a synchronized block, so the listener runs on the
                // putting thread while it holds this map's lock. A listener must not wait on
                // another thread that needs this map.
                CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(eldest.getKey(), eldest.getValue().filePath, result);
                }
                return true;
            }
        };
    }

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    /**
     * Caller must hold the lock. A new item starts READY, with an empty path, size 0 and not
     * complete. Adding it may evict the eldest entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not count as an access, so unlike getItem it leaves the LRU order alone.
     */
    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Counts as an access and refreshes the item. An unknown key gets a fresh blank item that is
     * not stored, so writes to it are lost.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItemState getItemState(String key) {
        return getItem(key).state;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * Takes the text after the last '/', so ".../AudioCache/song.mp3" gives "song.mp3"; a path
     * with no slash comes back whole.
     */
    public synchronized String getFileName(String key) {
        String path = getItem(key).filePath;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).complete;
    }

    /**
     * Compares and sets under the lock, but calls the listener after releasing it. Setting the
     * same state twice gives one notice. An unknown key is created first.
     */
    public void setItemState(String key, CacheItemState newState) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != newState;
            item.state = newState;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, newState);
        }
    }

    public synchronized void setItemSize(String key, int newSize) {
        obtain(key).size = newSize;
    }

    /**
     * Two separately locked steps, so another thread can see the new size with the old state in
     * between.
     */
    public void setItemSizeAndState(String key, int newSize, CacheItemState newState) {
        setItemSize(key, newSize);
        setItemState(key, newState);
    }

    public synchronized void setItemComplete(String key, boolean complete) {
        obtain(key).complete = complete;
    }

    public synchronized void setItemFileName(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * Built fresh on each call from external storage; the folder is not created here.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    // A path inside the cache folder, named after the URL's last part, that no file and no other item uses
    public synchronized String generateFileName(String uri) {
        // Example: a last segment "song.mp3" gives base "song" and extension ".mp3". A missing or
        // empty segment falls back to "audio".
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name that starts with its only dot, such as ".mp3", whole as
        // the base, with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String dir = getCacheDirectory();
        String path = new File(dir, name).getAbsolutePath();
        // Tries song-1.mp3, then song-2.mp3 and so on while the file exists on disk or another key
        // holds the path. A path held by this same key is reused if no file exists yet.
        for (int n = 1; new File(path).exists() || isUsedByOther(uri, path); n++) {
            path = new File(dir, base + "-" + n + ext).getAbsolutePath();
        }
        return path;
    }

    /**
     * Caller must hold the lock. Iterating values() is not an access, so the order stays
     * unchanged.
     */
    private boolean isUsedByOther(String key, String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath) && !key.equals(item.key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy taken under this map's lock, in least-to-most recently used order.
     */
    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    // Takes in the other map's items that this one lacks
    public void merge(AudioCacheMap other) {
        // The other map's snapshot is taken before this map is locked, so a merge never holds both
        // locks and two maps merging into each other cannot deadlock.
        List<CacheItem> others = other.snapshot();
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.key)) {
                    // Copies, so the two maps never share mutable items. Keys already here keep
                    // this map's data. Each insert may evict and delete files.
                    items.put(item.key, copy(item));
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem(item.key);
        result.filePath = item.filePath;
        result.size = item.size;
        result.state = item.state;
        result.complete = item.complete;
        return result;
    }

    /**
     * Reads the whole file into memory before parsing. A missing file throws from openFileInput. A
     * cancel returns quietly and keeps the items already put. Entries replace same-key items in
     * file order, and past the capacity the earliest evict, which deletes their files.
     */
    public void load(Context context, String fileName, CancelToken token) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (token.isCancelled()) {
                    return;
                }
                bytes.write(buffer, 0, count);
            }
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                if (token.isCancelled()) {
                    return;
                }
                JSONObject o = array.getJSONObject(i);
                // A missing field makes getString, getInt or getBoolean throw JSONException, and
                // an unknown state name makes valueOf throw IllegalArgumentException; both become
                // IOException below.
                CacheItem item = new CacheItem(o.getString("key"));
                item.filePath = o.getString("path");
                item.size = o.getInt("size");
                item.state = CacheItemState.valueOf(o.getString("state"));
                item.complete = o.getBoolean("complete");
                synchronized (this) {
                    items.put(item.key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * A cancel returns before anything is written, so the previous file stays as it was.
     * MODE_PRIVATE replaces the file's old contents.
     */
    public void save(Context context, String fileName, CancelToken token) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Least recently used first, so that loading keeps the order
            for (CacheItem item : snapshot()) {
                if (token.isCancelled()) {
                    return;
                }
                JSONObject o = new JSONObject();
                o.put("key", item.key);
                o.put("path", item.filePath);
                o.put("size", item.size);
                // States are stored by enum name, so renaming a CacheItemState constant makes
                // older files fail in load.
                o.put("state", item.state.name());
                o.put("complete", item.complete);
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
