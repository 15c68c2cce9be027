/*
 * Holds the records of one cache file in an access-ordered LinkedHashMap, so every get or put
 * moves the key to the newest end. Each insert past the capacity removes the eldest entry and
 * starts an asynchronous deletion of its file. Setters create missing records on demand and then
 * call changed, which notifies statusListener while the map's lock is still held. readFrom and
 * writeTo store the records as JSON in recency order, so a saved and reloaded map keeps the same
 * eviction order. mergeFrom copies another map's records field by field.
 */
package com.mivorio.dev531981.app502656;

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
 * The records of one audio cache file, keyed by track uri, least recently used first. Past its
 * capacity the oldest record is dropped and its cached file deleted. Every change of a record is
 * told to statusListener. All methods are synchronized, since the screens' sync tasks read and
 * write it off the main thread.
 */
public class AudioCacheMap {
    /** A map that holds nothing, for a cache service that has none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told the outcome of deleting the file of a record dropped past the capacity.
     */
    public interface EvictionListener {
        void onFileDeleted(String key, String localPath, boolean deleted);
    }

    /**
     * Public and assigned from outside. It is read at every change, and it runs inside the
     * synchronized setter, so a listener that blocks holds up every other user of the map.
     */
    public AdLoader.StatusListener statusListener;
    /**
     * Read when the deletion finishes, not when it starts, so a listener swapped in meanwhile gets
     * the result.
     */
    public EvictionListener deleteListener;
    /**
     * With capacity 0, as in EMPTY, each put makes the size 1, which is greater than 0, so the
     * newly inserted record is evicted at once. The map therefore never holds anything.
     */
    private final int capacity;
    private final LinkedHashMap<String, Record> records;

    /** A cache record with the stored playback progress of its track. */
    private static final class Record extends CacheItem {
        /**
         * Stored and saved with the record, but never used by the map's own logic.
         */
        int progress;
    }

    public AudioCacheMap(int capacity, EvictionListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The arguments are the default initial size and load factor. The true flag makes
        // iteration order follow access order, so reads through get also count as use and protect
        // a record from eviction.
        records = new LinkedHashMap<String, Record>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Record> eldest) {
                // Example: with capacity 2, a third distinct key makes the size 3, so the eldest
                // is evicted and the map is back to 2. Returning true is what actually removes the
                // entry.
                if (size() <= AudioCacheMap.this.capacity) return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(final String key, Record record) {
        // Records that are not cached, or have no file name, have nothing on disk, so only the map
        // entry goes.
        if (!record.cached || record.fileName == null || record.fileName.isEmpty()) return;
        final String localPath = new File(getDirectory(), record.fileName).getPath();
        // The deletion runs in a FileDeleteTask, so removeEldestEntry returns before the file is
        // gone.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                if (deleteListener != null) deleteListener.onFileDeleted(key, localPath, deleted);
            }
        }).execute(localPath);
    }

    /** The record of key, created in state NONE when there is none. */
    private Record record(String key) {
        // get also moves an existing key to the most recently used end.
        Record record = records.get(key);
        if (record == null) {
            record = new Record();
            // This put can evict the eldest record. With capacity 0 it evicts this new record
            // itself, yet the caller still changes and reports the returned object.
            records.put(key, record);
        }
        return record;
    }

    private void changed(String key, Record record) {
        if (statusListener != null) statusListener.onStatusChanged(key, record.state);
    }

    /**
     * Copies every record of other into this map, replacing records under the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, Record> entry : other.records.entrySet()) {
                // Copies each record rather than sharing it, so later changes in other do not
                // reach this map.
                Record copy = new Record();
                copy.state = entry.getValue().state;
                copy.cached = entry.getValue().cached;
                copy.fileName = entry.getValue().fileName;
                copy.progress = entry.getValue().progress;
                // Records arrive in other's order, oldest first, so other's newest ends up newest
                // here. Replaced keys move to the end, and puts over capacity evict. Merging calls
                // no listener.
                records.put(entry.getKey(), copy);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        Record record = record(key);
        record.progress = progress;
        changed(key, record);
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        Record record = record(key);
        record.progress = progress;
        record.state = state;
        changed(key, record);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        Record record = record(key);
        record.state = state;
        changed(key, record);
    }

    /** NONE for a key with no record. */
    public synchronized CacheItem.CacheState getState(String key) {
        // Reading the state through get refreshes the key's recency.
        Record record = records.get(key);
        return record != null ? record.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setCached(String key, boolean cached) {
        Record record = record(key);
        record.cached = cached;
        changed(key, record);
    }

    public synchronized boolean isCached(String key) {
        Record record = records.get(key);
        return record != null && record.cached;
    }

    /** Full path of the record's file in the cache directory, "" while it has no file name. */
    public synchronized String getFilePath(String key) {
        Record record = records.get(key);
        // An empty return value means there is no file. A key with no record also gives an empty
        // string.
        if (record == null || record.fileName == null || record.fileName.isEmpty()) return "";
        return new File(getDirectory(), record.fileName).getPath();
    }

    /** Where HttpHelper.downloadToFile keeps the record's file until it is complete. */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        // Example: a file path of ".../audio_cache/abc_x.mp3" gives
        // ".../audio_cache/abc_x.mp3.tmp", while an empty file path stays empty.
        return path.isEmpty() ? "" : path + ".tmp";
    }

    /** The cache directory on external storage. */
    public String getDirectory() {
        // This does not read the map's state, so it needs no lock.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * A file name for uri: the hash of the whole uri, so two uris never share a file, then the
     * uri's last path segment with anything but letters, digits, dots, dashes and underscores left
     * out: "http://host/files/a b.mp3?x=1" gives the hash, "_" and "ab.mp3".
     */
    public String createFileName(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        // The query is cut off first, so characters after "?" never reach the name.
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "");
        // toHexString prints the hash unsigned, so a negative hash has no minus sign; -1 gives
        // "ffffffff". A uri ending in "/" gives just the hash and "_".
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized void setFileName(String key, String fileName) {
        Record record = record(key);
        record.fileName = fileName;
        changed(key, record);
    }

    /** The record of key, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        Record record = records.get(key);
        // Returns the stored record itself, not a copy, so changes to its fields change the map's
        // record without any notification.
        return record != null ? record : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return records.containsKey(key);
    }

    /**
     * Adds the records of a cache file written by writeTo, oldest first. Throws IOException for a
     * file that is no such JSON, or that names an unknown state.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        // The whole stream is read into memory, because the parser works on one String.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("records");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Record record = new Record();
                // valueOf throws IllegalArgumentException for an unknown state name, and the catch
                // below turns that into an IOException.
                record.state = CacheItem.CacheState.valueOf(json.getString("state"));
                record.cached = json.getBoolean("cached");
                // writeTo leaves the key out for a null file name, because put with null removes
                // the key. The fallback here turns that missing key back into null.
                record.fileName = json.optString("fileName", null);
                record.progress = json.getInt("progress");
                // Puts happen in file order, so the last record read becomes the newest. A key
                // that already exists is replaced and moved to the end, and going past the
                // capacity evicts older records.
                records.put(json.getString("key"), record);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Wrapping lets callers treat a malformed file like any other read failure, so the
            // loader reports ERROR.
            throw new IOException("Not an audio cache file", e);
        }
    }

    /** Writes every record as JSON, least recently used first. */
    public synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating does not count as access, so writing the map leaves its order unchanged.
            for (Map.Entry<String, Record> entry : records.entrySet()) {
                Record record = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("state", record.state.name())
                        .put("cached", record.cached).put("fileName", record.fileName)
                        .put("progress", record.progress));
            }
            // The JSON is built in full and then written in one call. The stream is not closed
            // here, because the caller owns it.
            out.write(new JSONObject().put("records", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
