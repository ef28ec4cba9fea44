package com.melrolio.KirkFranklinMusic;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by track url. Thread-safe: the service, its saver and the screens' sync
 * tasks use one map from several threads. Stored as JSON in a file of the app's files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** The cache file both screens switch AudioCacheService to. */
    static final String SHARED_FILENAME = "audio_cache.dat";

    AudioCache.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's entries in; they win, except that an entry with a stored file is not replaced by one without. */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.snapshot().entrySet()) {
            CacheItem mine = items.get(e.getKey());
            if (mine == null || !mine.stored || e.getValue().stored) items.put(e.getKey(), e.getValue());
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Creates a missing entry, and tells the status listener. */
    public void setStatus(String key, CacheItem.State state) {
        synchronized (this) {
            entry(key).state = state;
        }
        AudioCache.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    /** Null for a url the map does not hold. */
    public synchronized CacheItem.State getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : null;
    }

    public synchronized void setSaved(String key, boolean saved) {
        entry(key).stored = saved;
    }

    public synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return item != null && item.stored;
    }

    /** The cache directory plus the entry's file name. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null ? item.fileName : "").getPath();
    }

    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /** The downloaded copy of the url in the shared cache, or null when there is none. */
    static String storedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_FILENAME);
        if (cache == null || !cache.isSaved(url)) return null;
        String path = cache.getPath(url);
        return new File(path).exists() ? path : null;
    }

    /** A new local file name for the url, keeping its extension. */
    public String createFilename(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return UUID.randomUUID() + (dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "");
    }

    /** A stored file that the entry no longer names is deleted. */
    public void setFilename(String key, String fileName) {
        File old;
        synchronized (this) {
            CacheItem item = entry(key);
            old = item.fileName.length() > 0 && !item.fileName.equals(fileName) ? new File(getDirectory(), item.fileName) : null;
            item.fileName = fileName;
        }
        if (old != null && old.exists()) {
            boolean success = old.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDelete(key, old.getPath(), success);
        }
    }

    /** A copy of the entry, or an empty item for a url the map does not hold. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) copy.put(e.getKey(), e.getValue().copy());
        return copy;
    }

    /** Writes the entries to the named file in the app's files. */
    void writeTo(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : snapshot().entrySet()) {
                CacheItem item = e.getValue();
                json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("stored", item.stored)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(json.toString());
            }
            finally {
                writer.close();
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map written by writeTo; throws FileNotFoundException when there is no file. */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            StringBuilder text = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) text.append(line);
            JSONObject json = new JSONObject(text.toString());
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject e = json.getJSONObject(key);
                CacheItem item = map.entry(key);
                item.state = CacheItem.State.valueOf(e.getString("state"));
                item.stored = e.getBoolean("stored");
                item.fileName = e.getString("fileName");
                item.progress = e.getInt("progress");
            }
            return map;
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        finally {
            reader.close();
        }
    }

}
