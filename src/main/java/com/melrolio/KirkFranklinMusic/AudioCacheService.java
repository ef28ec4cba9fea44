/*
 * Keeps a map of cached audio downloads for the current cache file and coordinates helper services
 * through local broadcasts: a downloader, a saver, a loader, and an updater that records downloads
 * made for another cache file. Calls such as download, switchFile and loadCache start those
 * services with intents. Inner receivers take their replies, update the map, the pending set and
 * the active-download counter, and re-announce results as AudioCache broadcasts. The service stays
 * in the foreground while downloads are outstanding and saves the map when the last one ends. Maps
 * are shared by file name through a static registry.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All fields except the registry are plain instance fields, read and written by the receivers, the
 * start commands and the public methods. LocalBroadcastManager delivers sendBroadcast results on
 * the main thread.
 */
public class AudioCacheService extends Service implements AudioCache {

    /**
     * Name of the cache file whose map is held in cache; it stays empty until switchFile or
     * setCurrent names one. Downloads are tagged with it, and a downloader reply whose
     * AUDIO_CACHE_FILENAME differs from it is handled as belonging to another file.
     */
    private String currentFilename = "";
    /**
     * Time of the latest status change in the current map, or of a load or merge into it;
     * isChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save is confirmed SAVED, and then to that save's start time rather than the
     * time of the reply.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaver when a save is sent; it becomes lastSaveTime only if that save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * Number of download requests sent by download that no matching DOWNLOADED, CANCELLED or ERROR
     * reply has answered yet. Every receiver clamps it at zero, and reaching zero triggers a save
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Name of the file a save is running for. startSaver refuses a second save of the same name,
     * and the saver receiver ignores replies for any other name. It is reset to empty by each
     * counted saver reply and in onCreate and onDestroy.
     */
    private String savingFilename;
    /**
     * A file name waiting to be loaded once the running save ends; the saver receiver hands it to
     * startLoader and clears it.
     */
    private String queuedFilename = "";
    /**
     * URIs with an outstanding download, used to tell whether a reply for another cache file still
     * owes the counter a decrement. It is kept null rather than empty: each removal that empties
     * it sets it back to null, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Name of the file that a load sent by startLoader is running for. The loader receiver reports
     * CANCELLED, FILE_NOT_FOUND and ERROR only for this name, and startLoader refuses to start the
     * same name twice.
     */
    private String loadingFilename;

    /**
     * These receivers are created and registered in onCreate, then unregistered and nulled in
     * onDestroy. The null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so every service instance shares it and a map stays reachable by file name between
     * calls. It is created lazily by registerCache and stays null until the first registration,
     * which getCache treats as having no entry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate. Every receiver registration and outgoing broadcast goes through it, so
     * these broadcasts stay inside the app's own process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Adds, replaces or removes the registry entry for a file name: a non-null map is stored under
     * it, and a null map removes it. A null or empty name is ignored, which also keeps null keys
     * out of the ConcurrentHashMap, since it rejects them.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the map registered for the name. It returns null for a null or empty name, for an
     * unknown name, and before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;

        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(filename);
        }

        return result;
    }

    /**
     * Saves the map that is current now under the given name, whatever map was registered for that
     * name before. startSaver drops the call if the name is empty or a save of that name is
     * already running.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Saves the current map under currentFilename, but only if a status change, load or merge came
     * after the start of the last confirmed save. Called when the last outstanding download ends
     * and from onDestroy.
     */
    private void saveCurrent() {
        if (isChangedSinceSave()) {
            System.currentTimeMillis();

            String filename = currentFilename;
            startSaver(filename, cache);
        }
    }

    /**
     * Records under the key "notfound_" plus the file name, in the "AudioCacheService"
     * preferences, that the file should not be requested again; loadCache reads the same key and
     * skips such files. For example, the name old.cache gives the key notfound_old.cache. apply
     * writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver as a foreground service, with only the file name as extra. The map is
     * registered under that name first, so getCache(filename) returns the map being saved.
     * savingFilename and saveStartTime are set before the start, so a second request for the same
     * name is refused until the saver replies.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
            && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            registerCache(filename, cache);

            intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME", filename);

            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Makes the map for a file name current and points its delete and status listeners at this
     * service. With no registered map, a fresh empty map is created and registered and a load is
     * started; the loader's LOADED reply for the current name then calls setCurrent again with
     * merge true. With a registered map, merge true merges the replaced map into it when they
     * differ, so entries gathered before the switch are kept; with merge false they stay only in
     * the old map.
     */
    private void setCurrent(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);

        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge) {
                if (cache != null && map != cache) {
                    map.merge(cache);
                }
            }
            cache = map;
        }

        currentFilename = filename;
    }

    /**
     * Example: a change at 1000 ms and a save started at 1500 and confirmed give false. A status
     * change at 1600 gives true again. A change at 1550, during the save, also gives true, because
     * the stored save time is the start, 1500.
     */
    private boolean isChangedSinceSave() {
        boolean result = lastChangeTime > lastSaveTime;
        return result;
    }

    /**
     * Builds the download notification once and reuses it; callers set the text and progress on
     * the shared builder before each build. Its channel id "audio_cache" matches the channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache") //Build notification
                    .setContentTitle(title)
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Handles the downloader's broadcasts for every download, including ones started while another
     * cache file was current. Each action updates the item in the current map. DOWNLOADED,
     * CANCELLED and ERROR also settle the pending set and the active-download counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.AUDIO_CACHE_FILENAME");
            // True when the reply carries no cache file name or names a file other than the
            // current one, which happens when the download was sent while a different file was
            // current. Such replies change the current map only if it already lists the URI.
            boolean sparseMap = audioCacheFilename == null || !audioCacheFilename.equals(currentFilename);

            if ("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    && (!sparseMap || cache.contains(fromUri))) {

                    String toPath = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.State.DOWNLOADING);

                    // Adding a URI that download already marked pending has no effect, since
                    // pendingUrls is a set.
                    addPending(fromUri);

                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // For another file's reply, the current map is updated only if it lists the
                    // URI. The updater step further down runs either way.
                    boolean notify = (!sparseMap || cache.contains(fromUri));

                    if (notify) {
                        String toPath = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.TO_PATH");

                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.State.DOWNLOADED);

                        // The PendingIntent passed to download travels with the request and comes
                        // back here; if it has been cancelled, autoplay is silently skipped.
                        if (intent.getBooleanExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignored
                                }
                            }
                        }

                        // pending must be read before the URI is removed from pendingUrls just
                        // below. For the current file's replies the counter is always lowered. For
                        // another file's reply it is lowered only when the URI is still pending
                        // here.
                        boolean pending = !sparseMap || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads are sent and the counter is 2. The first
                        // DOWNLOADED makes it 1. The second makes it 0, which saves the current
                        // map if it changed and removes the notification through
                        // stopForeground(true).
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }

                    // For another file's download, the updater service is asked to record it in
                    // that file. All of the downloader's extras are copied, then the file name,
                    // KEY and PATH are set over them. If the current map did not list the URI, the
                    // pending entry is left in place here, and the updater's reply removes it and
                    // lowers the counter instead.
                    if (sparseMap) {
                        String toPath = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.melrolio.KirkFranklinMusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.PATH", toPath);

                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Sets CANCELLED on the item. Only when the counter is owed a decrement does it remove
            // the URI and lower the counter. Unlike DOWNLOADED, it sends no AudioCache download
            // broadcast of its own.
            if ("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    && (!sparseMap || cache.contains(fromUri))) {

                    cache.setStatus(fromUri, CacheItem.State.CANCELLED);

                    boolean pending = !sparseMap || isPending(fromUri);

                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }

            // With a message, the ERROR broadcast carries it and the URI as FILE. Without one,
            // broadcastError sends the same action with no message. The counter is then settled
            // the same way as for CANCELLED.
            if ("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    && (!sparseMap || cache.contains(fromUri))) {

                    cache.setStatus(fromUri, CacheItem.State.ERROR);

                    String errorMessage = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean pending = !sparseMap || isPending(fromUri);

                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }

            // Shows the file name from TO_PATH and the byte counts in the shared notification;
            // both counts are cast to int for setProgress. The name is whatever follows the last
            // slash or, if there is none, the last backslash: /music/a.mp3 gives a.mp3, dir\b.mp3
            // gives b.mp3, and a path with neither separator is shown whole. A missing TO_PATH
            // shows empty text.
            if ("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                    && (!sparseMap || cache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.melrolio.KirkFranklinMusic.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.melrolio.KirkFranklinMusic.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos >= 0) {
                            ++pos;
                            filename = toPath.substring(pos);
                        } else {
                            pos = toPath.lastIndexOf('\\');
                            if (pos >= 0) {
                                ++pos;
                                filename = toPath.substring(pos);
                            } else {
                                filename = toPath;
                            }
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground in download, so progress updates replace
                    // the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
        }
    }

    /**
     * Takes the saver's replies. A reply counts only if its name equals savingFilename, so replies
     * for saves this instance did not start, or that already finished, are ignored. Every counted
     * reply clears savingFilename and then starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.KirkFranklinMusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran may not be in the file, so they stay unsaved.
                    lastSaveTime = saveStartTime;

                    AudioCacheService.this.broadcastSaved(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // CANCELLED and ERROR leave lastSaveTime unchanged, so isChangedSinceSave still
            // reports the changes and the next saveCurrent sends them again.
            if ("com.melrolio.KirkFranklinMusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.melrolio.KirkFranklinMusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Takes the loader's replies for two kinds of load. Plain loads are started by startLoader and
     * tracked in loadingFilename. Merge-and-delete loads are started by loadCache, carry
     * MERGE_AND_DELETE, and are never tracked there.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.KirkFranklinMusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merged = false;

                    boolean isMergeAndDelete = intent.getBooleanExtra("com.melrolio.KirkFranklinMusic.extra.MERGE_AND_DELETE", false);

                    // A merge-and-delete load of a file other than the current one folds that file
                    // into the current cache. The loaded map, if registered, gets this service's
                    // listeners, merge is called on it with the current map, and it becomes the
                    // current map, registered under the current file's name. The loaded file is
                    // then deleted in the background, marked not-found so loadCache never requests
                    // it again, and its registry entry is dropped.
                    if (isMergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    registerCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete callback does nothing with its
                                // result.
                                File cacheDir = AudioCacheService.this.getFileStreamPath(filename);
                                String path = cacheDir.getAbsolutePath();
                                if (cacheDir.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // the result of deleting the merged cache file is ignored
                                        }
                                    }).execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                merged = true;
                            }
                        }
                    }

                    // A merge counts as a change, so the next saveCurrent writes the combined map
                    // under the current name.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filename);
                    } else if (!isMergeAndDelete && filename.equals(currentFilename)) {
                        setCurrent(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filename);

                        loadingFilename = "";
                    } else if (!isMergeAndDelete && filename.equals(loadingFilename)) {
                        // A file other than the current one, asked for by LOAD_CACHE
                        AudioCacheService.this.broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }

            // Only the tracked plain load is reported as cancelled. Merge-and-delete loads never
            // set loadingFilename, so their cancellation is silent.
            if ("com.melrolio.KirkFranklinMusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            // For a merge-and-delete load, a missing file is marked so loadCache stops requesting
            // it. For the tracked plain load it is reported as a generic ERROR broadcast.
            if ("com.melrolio.KirkFranklinMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME");

                boolean isMergeAndDelete = intent.getBooleanExtra("com.melrolio.KirkFranklinMusic.extra.MERGE_AND_DELETE", false);

                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();

                        loadingFilename = "";
                    }
                }
            }

            // Reported only for the tracked plain load. A failed merge-and-delete load leaves both
            // the current map and the other file as they were.
            if ("com.melrolio.KirkFranklinMusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME");
                boolean isMergeAndDelete = intent.getBooleanExtra("com.melrolio.KirkFranklinMusic.extra.MERGE_AND_DELETE", false);
                if (!isMergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Starts a plain load with only the file name as extra and records the name in
     * loadingFilename, so a second call for the same name is dropped until the loader replies.
     * Unlike startSaver, it uses startService rather than a foreground start. It clears
     * queuedFilename when that names the same file.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Takes replies from the updater that was started for downloads belonging to another cache
     * file; each reply is keyed by KEY, the download URI. A URI still in pendingUrls lowers the
     * counter exactly as a downloader reply would. A URI that the downloader receiver already
     * settled leaves the counter alone, so each sent request lowers it only once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrolio.KirkFranklinMusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.PATH");

                    if (intent.getBooleanExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignored
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only the pending branch also
                    // removes the URI and lowers the counter.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            // CANCELLED and ERROR from the updater only settle the pending set and the counter; no
            // item status changes and nothing is broadcast.
            if ("com.melrolio.KirkFranklinMusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.melrolio.KirkFranklinMusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Given to every map this service makes current. Each delete the map performs is reported as
     * DELETED on success, or as ERROR with the formatted unable_to_delete_file message and the key
     * as FILE.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with deleteListener, which must be declared above it because field initialisers run
     * in order; statusListener is declared below, so onCreate attaches it instead. setCurrent and
     * merge-and-delete loads replace this map, and onDestroy sets it to null, which is why the
     * public accessors below check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map in onCreate and setCurrent, and detached in onDestroy.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.State state) {
            // Every status change stamps lastChangeTime, which isChangedSinceSave compares with
            // the start of the last save that was confirmed SAVED.
            lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChange(filename, state);
        }
    };

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder result = null;

        result = new ServiceBinder<>(this);

        return result;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager and the notification channel, makes sure there is a usable map
     * with statusListener attached, and registers the four receivers. The channel is low
     * importance and hidden on the lock screen, with no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; on earlier versions NotificationCompat
        // ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // cache already holds the map from its initialiser; this replaces it only when it is null
        // or is the shared AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        cache.statusListener = statusListener;

        {
            if (downloaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.melrolio.KirkFranklinMusic.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                downloaderReceiver = new FileDownloaderReceiver();

                if (downloaderReceiver != null) {
                    broadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            }

            if (saverReceiver == null) {
                IntentFilter filter = new IntentFilter("com.melrolio.KirkFranklinMusic.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("com.melrolio.KirkFranklinMusic.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("com.melrolio.KirkFranklinMusic.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                saverReceiver = new AudioCacheSaverReceiver();

                if (saverReceiver != null) {
                    broadcastManager.registerReceiver(saverReceiver, filter);
                    // Cleared so that no save counts as running when the receiver starts
                    // listening.
                    savingFilename = "";
                }
            }

            if (loaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.melrolio.KirkFranklinMusic.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("com.melrolio.KirkFranklinMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("com.melrolio.KirkFranklinMusic.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("com.melrolio.KirkFranklinMusic.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                loaderReceiver = new AudioCacheLoaderReceiver();

                if (loaderReceiver != null) {
                    broadcastManager.registerReceiver(loaderReceiver, filter);
                    loadingFilename = "";
                }
            }

            if (updaterReceiver == null) {
                IntentFilter filter = new IntentFilter("com.melrolio.KirkFranklinMusic.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.melrolio.KirkFranklinMusic.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.melrolio.KirkFranklinMusic.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                updaterReceiver = new AudioCacheUpdaterReceiver();

                if (updaterReceiver != null) {
                    broadcastManager.registerReceiver(updaterReceiver, filter);
                }
            }
        }
    }

    /**
     * Unregisters the receivers first, so no reply can change the map during teardown. It then
     * saves the current map if it changed, which needs cache still set, and only after that
     * detaches the listeners and drops cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing here. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFilename when no FILENAME is given. With START_NOT_STICKY,
     * the system does not recreate the service after killing it unless new start intents are
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.melrolio.KirkFranklinMusic.AudioCache.action.START")) {
        } else if (action.equals("com.melrolio.KirkFranklinMusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, a save is sent only if isChangedSinceSave is true; without
            // it, a save is always requested, still subject to startSaver's own checks.
            if (!intent.getBooleanExtra("com.melrolio.KirkFranklinMusic.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.melrolio.KirkFranklinMusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // A plain load, tracked in loadingFilename, whose LOADED reply makes the map current
            // only if the name is still currentFilename.
            startLoader(filename);
        } else if (action.equals("com.melrolio.KirkFranklinMusic.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.melrolio.KirkFranklinMusic.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melrolio.KirkFranklinMusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    (PendingIntent) intent.getParcelableExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used here; outcomes reach clients through the
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.melrolio.KirkFranklinMusic.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts a merge-and-delete load of another cache file, so that its entries end up in the
     * current file. It is skipped for the current name and for names marked not-found in the
     * preferences. The load is not recorded in loadingFilename.
     */
    public final void loadCache(String filename) {

        if (filename.length() > 0) {
            boolean cacheNotFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    String key = "notfound_" + filename;
                    cacheNotFound = sp.getBoolean(key, false);
                }
            }

            if (!cacheNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME", filename);
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Moves to another cache file, and does nothing if the name is already current. With a current
     * file, that file's map is registered and saved under its name, then setCurrent runs without
     * merge, so the old entries stay with the old file. With no current file yet, setCurrent
     * merges the entries gathered so far into the new file's map. Example: current a, switch to b;
     * a is saved, and b is taken from the registry or loaded.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, cache);
                    saveCache(currentFilename);
                } else {
                    setCurrent(filename, true);
                    return;
                }
            }

            setCurrent(filename, false);
        }
    }

    /**
     * Each broadcast helper sends one AudioCache action through the local broadcast manager with
     * CATEGORY_DEFAULT, matching the filters that list that category.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same action as broadcastErrorMessage, but without a message, for failures whose cause is
     * not known here.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name, which a receiver can turn back with
     * CacheItem.State.valueOf. When a listener is set, it is also called directly after the
     * broadcast is queued.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.STATUS", state.name());
        intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);

        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    /**
     * Creates the set on first use, since pendingUrls is null whenever nothing is pending.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * False for a null URL and while the set is null.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Returns true when the URL is already pending, when it is already saved and its file exists,
     * or when a request was sent. Returns false when cache is null, the URL is empty, or the
     * device is offline. overwrite only bypasses the already-cached check; the downloader itself
     * is always told OVERWRITE false.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean result = isPending(url);
        if (result) { return result; }

        if (cache != null && url != null && url.length() > 0) {
            // A saved item whose file is gone from disk is downloaded again instead of being
            // reported as already in cache.
            if (!overwrite && cache.isSaved(url)) {
                String path = cache.getPath(url);
                if (new File(path).exists()) {
                    cache.setStatus(url, CacheItem.State.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.melrolio.KirkFranklinMusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", url);
                    intent.putExtra("com.melrolio.KirkFranklinMusic.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            // When offline, no status changes and the call returns false.
            boolean online = ConnectivityChecker.isOnline();

            if (online) {
                cache.setStatus(url, CacheItem.State.QUEUED);

                // The directory is made before its path is handed to the downloader; mkdirs does
                // nothing when the directory already exists.
                File cacheDir = new File(cache.getDirectory());

                cacheDir.mkdirs();

                // setFilename records the generated name before getPath(url) is read below for
                // TO_PATH.
                String key = cache.createFilename(url);
                cache.setFilename(url, key);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", url);
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY", autoplay);
                // Tagging the request with currentFilename lets the downloader receiver tell later
                // whether the reply belongs to the file that is current then.
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null) {
                    intent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.OVERWRITE", false);

                // Lists text/html as a MIME type the downloader is told not to accept.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.melrolio.KirkFranklinMusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The counter is raised and the service put in the foreground only for a request
                // that is sent, since only the downloader's reply lowers it again.
                Notification notification = getNotificationBuilder().setContentText("").build();
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                result = true;

                // Marked pending after the start; the DOWNLOADING reply adds it again without
                // effect.
                addPending(url);
            }
        }

        return result;
    }

    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Sends a cancel only for items in QUEUED or DOWNLOADING. The status, pending set and counter
     * are settled by the downloader's CANCELLED reply, not here.
     */
    public final void cancelDownload(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.State downloadState = cache.getStatus(url);
            if (downloadState == CacheItem.State.QUEUED || downloadState == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.melrolio.KirkFranklinMusic.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.FROM_URI", url);
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.melrolio.KirkFranklinMusic.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns true once a saved item with a path is found, before the background delete has
     * finished; the outcome is reported later as a DELETED or ERROR broadcast. Returns false when
     * offline, when the item is not saved, or when cache is null. If the file is already missing,
     * the item is reset at once and nothing is broadcast.
     */
    public final boolean deleteCachedFile(final String filename) {
        boolean result = false;

        if (cache != null && filename != null && filename.length() > 0) {
            boolean online = ConnectivityChecker.isOnline();

            if (online) {

                boolean cached = cache.isSaved(filename);
                if (cached) {

                    final String path = cache.getPath(filename);
                    if (path != null && path.length() > 0) {
                        File cacheFile = new File(path);
                        if (cacheFile.exists()) {
                            // The map is kept for the callback, since onDestroy clears cache.
                            final AudioCacheMap map = cache;
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        map.setSaved(filename, false);
                                        map.setStatus(filename, CacheItem.State.READY);

                                        AudioCacheService.this.broadcastDeleted(filename, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(filename,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cache.setSaved(filename, false);
                            cache.setStatus(filename, CacheItem.State.READY);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns an empty string when there is no map, for example after onDestroy.
     */
    public final String getCachePath(String filename) {
        String result = "";

        if (cache != null) {
            result = cache.getPath(filename);
        }

        return result;
    }

    /** The path of a local file name in the cache directory. */
    public final String getFilePath(String fileName) {
        // Returns empty when cache is null.
        String result = "";

        if (cache != null) {
            result = new File(cache.getDirectory(), fileName).getPath();
        }

        return result;
    }

    /**
     * Asks whether the item is marked saved, while isCached below only asks whether the map has
     * any entry for the name.
     */
    public final boolean isCachedFile(String path) {
        boolean result = false;

        if (cache != null) {
            result = cache.isSaved(path);
        }

        return result;
    }

    public final boolean isCached(String filename) {
        boolean result = false;

        if (cache != null) {
            result = cache.contains(filename);
        }

        return result;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers never get null from this
     * method.
     */
    public final CacheItem getCacheItem(String filename) {
        CacheItem result;

        if (cache != null) {
            result = cache.getItem(filename);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * These setters do nothing while cache is null, for example after onDestroy.
     */
    public final void setItemStatus(String filename, CacheItem.State status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    public final void setItemProgress(String filename, int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    public final void setItemSaved(String filename, boolean value) {
        if (cache != null) {
            cache.setSaved(filename, value);
        }
    }

    /**
     * When set, broadcastStatusChange calls it with each status change.
     */
    private StatusListener listener;
}
