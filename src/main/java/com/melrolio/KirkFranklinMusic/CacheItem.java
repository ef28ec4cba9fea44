package com.melrolio.KirkFranklinMusic;

/** The cache entry of one track url. */
public class CacheItem {

    public enum State { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public State state = State.NONE;
    /** A downloaded copy is stored under fileName in the cache directory. */
    public boolean stored;
    public String fileName = "";
    /** Saved playback position in ms. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.stored = stored;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }

}
