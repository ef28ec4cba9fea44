/*
 * Persists one cache map to its file on a worker thread while holding a foreground notification.
 * The map is looked up in AudioCacheService under the same filename it is written to, so only a
 * registered name can be saved. An unregistered name yields ERROR without touching the file.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map registered under FILENAME to that file, then replies SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.melrolio.KirkFranklinMusic.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it shows the cache notification while it works. */
    static void showNotification(Service service) {
        // Also used by AudioCacheUpdater, so both services show the same notification id and title
        // while they work.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR both when no map is registered and when writing throws.
        String result = "ERROR";
        try {
            if (map != null) {
                map.writeTo(this, filename);
                result = "SAVED";
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.melrolio.KirkFranklinMusic.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the service is destroyed, after its worker has handled the
        // queued intents.
        stopForeground(true);
        super.onDestroy();
    }

}
