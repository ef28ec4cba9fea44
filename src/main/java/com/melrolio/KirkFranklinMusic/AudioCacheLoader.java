/*
 * Turns a cache file into a live map on the IntentService worker thread, then reports the outcome
 * as a local broadcast. The map is registered with AudioCacheService before the reply goes out, so
 * a receiver of the LOADED action can already fetch it by filename.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map with AudioCacheService before replying LOADED,
 * FILE_NOT_FOUND or ERROR; MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.melrolio.KirkFranklinMusic.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.melrolio.KirkFranklinMusic.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            // Caught before IOException, which it extends, so a missing file is reported apart
            // from read or JSON errors.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word ends the action, so receivers filter on one of three actions and match
        // the reply to its request by the echoed filename.
        Intent reply = new Intent("com.melrolio.KirkFranklinMusic.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

}
