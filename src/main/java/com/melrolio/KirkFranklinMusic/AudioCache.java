package com.melrolio.KirkFranklinMusic;

/** The audio cache, as AudioCacheService keeps it. */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }

}
