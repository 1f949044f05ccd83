package com.braraZo.myapp;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem for each source URI, at most capacity of them. Adding an item past
 * the capacity drops the eldest and deletes its cached file.
 */
public class AudioCacheMap {
    /**
     * Told on the main thread once the file delete has run, with the item's key, the path and
     * whether the delete succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String filename, String path, boolean deleted);
    }
    /**
     * Placeholder for a cache that has not been created yet.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. The order is insertion order, and putting an existing key
                // changes neither order nor size. With capacity 3, a fourth new key evicts the
                // first one added.
                if (size() <= capacity)
                    return false;
                // The item leaves the map whether or not its file delete later succeeds.
                deleteItemFile(eldest.getValue());
                return true;
            }
        };
    }
    private void deleteItemFile(final CacheItem item) {
        // Only a file marked cached and present on disk is deleted. Otherwise the delete listener
        // is never called.
        if (!item.cached)
            return;
        final String path = getCachePath() + File.separator + item.filename;
        if (!new File(path).exists())
            return;
        new DeleteFileTask(new DeleteFileTask.Callback() {
            @Override
            public final void onFinished(boolean success) {
                // Read when the delete finishes, so a listener set in between still hears of it.
                if (deleteListener != null)
                    deleteListener.onDeleted(item.key, path, success);
            }
        }).execute(path);
    }
    /**
     * The item of that key, added first when the map has none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
    /**
     * A key not yet in the map has no old status, so adding an item with any status notifies the
     * listener.
     */
    public void setItemStatus(String key, CacheItem.Status status) {
        CacheItem.Status oldStatus;
        synchronized (this) {
            CacheItem item = items.get(key);
            oldStatus = item != null ? item.status : null;
            item(key).status = status;
        }
        // Told outside the lock, since the listener broadcasts
        if (status != oldStatus && statusListener != null)
            statusListener.onStatusChanged(key, status);
    }
    /**
     * Slot and status are set under two separate locks, so another thread can see the new slot
     * with the old status.
     */
    public void setItemStatus(String key, int slot, CacheItem.Status status) {
        setItemSlot(key, slot);
        setItemStatus(key, status);
    }
    public synchronized void setItemSlot(String key, int slot) {
        item(key).slot = slot;
    }
    public synchronized void setCached(String key, boolean flag) {
        item(key).cached = flag;
    }
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }
    /**
     * The last segment of the URI's path, made safe for a file name, with a number in front when
     * another item already uses that name.
     */
    public synchronized String createItemFilename(String uri) {
        // For example, ".../tracks/My Song.mp3?v=2" gives "My_Song.mp3".
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "").replaceAll("[^A-Za-z0-9._-]", "_");
        // ".mp3" becomes "audio.mp3", and an empty name becomes "audio", so the name is never
        // empty or hidden.
        if (name.isEmpty() || name.startsWith("."))
            name = "audio" + name;
        String filename = name;
        // If b.mp3 is taken by another key, this tries 1_b.mp3, then 2_b.mp3, and so on. The URI's
        // own item is skipped, so asking again returns its current name.
        for (int i = 1; isFilenameUsed(filename, uri); i++)
            filename = i + "_" + name;
        return filename;
    }
    private boolean isFilenameUsed(String filename, String exceptKey) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filename) && !item.key.equals(exceptKey))
                return true;
        }
        return false;
    }
    public synchronized void setItemFilename(String key, String name) {
        item(key).filename = name;
    }
    public synchronized String getItemFilename(String key) {
        return getItem(key).filename;
    }
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        // An empty filename means no file is assigned yet, so callers get "" rather than the
        // folder path.
        if (item == null || item.filename.isEmpty())
            return "";
        return getCachePath() + File.separator + item.filename;
    }
    /**
     * The folder on external storage that holds the audio files.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.braraZo.myapp/files/audio").getAbsolutePath();
    }
    /**
     * Puts the other map's items into this one, in place of any with the same key.
     */
    public void merge(AudioCacheMap other) {
        // putAll runs removeEldestEntry, so this map's capacity still applies and evicted cached
        // files get deleted. The CacheItem objects are then shared by both maps.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /**
     * Writes the items to the app's file of that name. The listeners are not saved.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                JSONObject json = new JSONObject();
                json.put("key", item.key);
                json.put("filename", item.filename);
                json.put("slot", item.slot);
                // load reads this back with valueOf, so renaming a Status constant makes older
                // files fail to load.
                json.put("status", item.status.name());
                json.put("cached", item.cached);
                array.put(json);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
    /**
     * Reads the app's file of that name into a new map with no listeners. A missing file throws
     * FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // Past this capacity, the earliest items are evicted while loading. An already-read item
        // marked cached then has its file deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.filename = json.getString("filename");
                item.slot = json.getInt("slot");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.cached = json.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
