/*
 * Marks one downloaded track as stored in a named cache file on a worker thread, under the shared
 * cache notification. It prefers the live map AudioCacheService holds for that name. Without one
 * it reads the file, or starts an empty map when there is no file. The result is then written back
 * to the same file.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY becomes stored and
 * DOWNLOADED under the file name of PATH. Replies SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.melrolio.KirkFranklinMusic.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFilename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Using the registered map when there is one keeps memory and file in step; a map read
            // from disk is written back and then dropped.
            AudioCacheMap map = AudioCacheService.getCache(cacheFilename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, cacheFilename);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path component is kept, because getPath joins file names to the cache
            // directory; e.g. a PATH ending in audio_cache/abc.mp3 stores abc.mp3. A different
            // earlier file of the entry is deleted here.
            map.setFilename(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            map.writeTo(this, cacheFilename);
            reply.setAction("com.melrolio.KirkFranklinMusic.AudioCacheUpdater.broadcast.SAVED");
            // putExtras copies every extra of the request, so receivers get key, path and cache
            // filename back; on error only the key returns.
            reply.putExtras(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            reply.setAction("com.melrolio.KirkFranklinMusic.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra(EXTRA + "KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

}
