/*
 * Keeps one CacheItem per track URL in an insertion-ordered LinkedHashMap guarded by the map's own
 * lock, and converts it to and from a JSON array with toJson and readJson. Setters create missing
 * records through record, which names the file and trims the map. trim and setState delete files
 * and call listeners outside the lock. A record keeps its place when it is updated, so "oldest"
 * means first added.
 */
package com.telretra.wahiliaudiobible;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The records of the audio cache, one per track URL, oldest first. Past its capacity the oldest
 * records are dropped and their files deleted, each deletion reported to mapListener. Every state
 * change is reported to stateListener.
 */
public class AudioCacheMap {
    public interface AudioCacheMapListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With capacity 0, trim drops any record a setter creates at once, so writes to EMPTY are not
     * kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    AudioCacheMapListener mapListener;
    AudioCacheListener stateListener;

    public AudioCacheMap(int capacity, AudioCacheMapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /**
     * The folder the tracks are downloaded to: the app's own on external storage, which the
     * platform creates when it is asked for.
     */
    public String getDirectory() {
        return NetworkHelper.appContext.getExternalFilesDir("audio").getAbsolutePath();
    }

    /**
     * The path of the key's file in the cache directory. A key with no record is taken as a file
     * name in that directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A key with no record gets CacheItem.empty(), and no record is created.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * True when the map has a record for the key.
     */
    public synchronized boolean hasFile(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the key's file is flagged as downloaded.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /**
     * Example: a key whose record file is 000000ff_a.mp3 gives <directory>/000000ff_a.mp3.part;
     * the path is built but not stored.
     */
    public String generateTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        record(key).tempPath = tempPath;
    }

    public synchronized void setFlag(String key, boolean flag) {
        record(key).flag = flag;
    }

    public synchronized void setValue(String key, int value) {
        record(key).value = value;
    }

    /**
     * The value is set under the lock, then setState reports the change after the lock is
     * released.
     */
    public void setValue(String key, int value, CacheItem.CacheState state) {
        synchronized (this) {
            record(key).value = value;
        }
        setState(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            record(key).state = state;
        }
        // Copied to a local so a listener cleared meanwhile is not called through null; it runs
        // without the lock held.
        AudioCacheListener listener = stateListener;
        if (listener != null)
            listener.onStateChanged(key, state);
    }

    /**
     * Takes in copies of the other map's records; they replace records of the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and added under this one, so the two locks
        // are never held together; keys already here keep their place and get the other's record.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copies);
        }
        // Merged records can push the map past its capacity, so the oldest are dropped now.
        trim();
    }

    /**
     * tempPath is not written, so it is lost through a save and load.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("flag", item.flag)
                    .put("value", item.value));
        }
        return array;
    }

    synchronized void readJson(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("fileName"));
            // An unknown state name makes valueOf throw IllegalArgumentException; a missing field
            // throws JSONException.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.flag = object.getBoolean("flag");
            item.value = object.getInt("value");
            // A key repeated in the array keeps its first place and its last record.
            items.put(object.getString("key"), item);
        }
    }

    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            String name = URLUtil.guessFileName(key, null, null);
            // The name is the key's hashCode in eight hex digits plus the name URLUtil guesses
            // from the URL, e.g. hash 255 and .../song.mp3 give 000000ff_song.mp3; a negative hash
            // prints in its unsigned form.
            item = new CacheItem(String.format(Locale.US, "%08x_%s", key.hashCode(), name));
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest records past the capacity and deletes their files.
     */
    private void trim() {
        while (true) {
            String key;
            String path;
            synchronized (this) {
                // Example: capacity 2 with records a, b, c removes a, deletes its file, then loops
                // once more, finds 2 records and returns.
                if (items.size() <= capacity)
                    return;
                Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
                Map.Entry<String, CacheItem> eldest = iterator.next();
                key = eldest.getKey();
                path = new File(getDirectory(), eldest.getValue().fileName).getAbsolutePath();
                iterator.remove();
            }
            // The lock is released before the file is deleted, so file work does not block other
            // calls on the map.
            File file = new File(path);
            if (file.exists()) {
                boolean success = file.delete();
                // Only files that existed are reported; a record whose file was never written is
                // dropped without a report.
                AudioCacheMapListener listener = mapListener;
                if (listener != null)
                    listener.onDeleteResult(key, path, success);
            }
        }
    }
}
