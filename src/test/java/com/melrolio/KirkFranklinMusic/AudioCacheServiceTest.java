/*
 * Checks the audio cache end to end. Each test binds a fresh AudioCacheService the way the screens
 * do and asks it to download, cancel, delete or load. It drains the started services with
 * StartedServices, then reads the recorded broadcasts, the cache entries and the files on disk.
 * Downloads go to a LocalServer that serves a 40000-byte MP3 and an HTML page under an .mp3 name.
 * setUp records every download and cache broadcast before any service starts, so actions() lists
 * them in the order they were sent.
 */
package com.melrolio.KirkFranklinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService as the screens use it: bound through ServiceBinder, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PKG = "com.melrolio.KirkFranklinMusic.";
    private static final String SONG = "http://127.0.0.1:47650/audio/praise.mp3";
    /**
     * Forty thousand zero bytes; the saved file must have exactly this length.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/audio/praise.mp3", "audio/mpeg", AUDIO)
                .serve("/audio/page.mp3", "text/html", "<html></html>");
        // Suffixes only: the loop prepends PKG and actions() strips it again, so assertions can
        // use the short names.
        String[] actions = {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.STATUS_CHANGE"};
        for (int i = 0; i < actions.length; i++) actions[i] = PKG + actions[i];
        broadcasts = StartedServices.record(actions);
        // The shared cache file is registered before any service is bound, as the screen driver
        // does.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A new service, bound and switched to the shared cache file as the screens do. */
    private AudioCacheService bind() throws Exception {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // The service is reached through the binder's serviceRef, the same way screens reach it.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) created.onBind(new Intent())).serviceRef.get();
        // Switching to the shared file and running what that starts leaves the map loaded before
        // the test acts.
        service.switchFile("audio_cache.dat");
        StartedServices.run();
        return service;
    }

    private List<String> actions() {
        List<String> names = new ArrayList<String>();
        // Every recorded action begins with PKG because setUp prefixed them, so cutting
        // PKG.length() characters leaves the short name.
        for (Intent b : broadcasts) names.add(b.getAction().substring(PKG.length()));
        return names;
    }

    @Test
    public void downloadIsCachedSavedAndLoadedByAFreshService() throws Exception {
        AudioCacheService service = bind();
        // true means the request was accepted; the run below carries out the download and the save
        // of the cache map.
        assertTrue(service.downloadFile(SONG));
        StartedServices.run();
        assertTrue(actions().containsAll(java.util.Arrays.asList("FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED")));
        String path = service.getCachePath(SONG);
        // Cached files live under the app's files directory, in audio_cache.
        assertTrue(path.startsWith(new File(context.getFilesDir(), "audio_cache").getPath()));
        assertEquals(AUDIO.length, new File(path).length());
        assertTrue(service.isCachedFile(SONG));
        // An entry's file name maps back to the same path that getCachePath gives.
        assertEquals(path, service.getFilePath(service.getCacheItem(SONG).fileName));

        // Asking again for a cached track reports ALREADY_IN_CACHE without starting a downloader
        // or showing a foreground notification.
        assertTrue(service.download(SONG, false, false, null));
        StartedServices.idle();
        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(null, StartedServices.next());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());

        // A second service, bound after the file is registered again, must load the saved map and
        // find the same path.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = bind();
        assertTrue(actions().contains("AudioCache.broadcast.LOADED"));
        assertTrue(fresh.isCachedFile(SONG));
        assertEquals(path, fresh.getCachePath(SONG));
    }

    @Test
    public void refusedAndMissingDownloadsEndInError() throws Exception {
        AudioCacheService service = bind();
        // page.mp3 is served as text/html and none.mp3 is not served (404); both must end as ERROR
        // entries with no cached file.
        for (String url : new String[] {"http://127.0.0.1:47650/audio/page.mp3", "http://127.0.0.1:47650/audio/none.mp3"}) {
            service.downloadFile(url);
            StartedServices.run();
            assertEquals(CacheItem.State.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isCachedFile(url));
        }
        assertTrue(actions().contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        AudioCacheService service = bind();
        service.downloadFile(SONG);
        // next() takes the download intent without running it, so the cancel lands before the
        // downloader sees the request.
        Intent download = StartedServices.next();
        service.cancelDownload(SONG);
        StartedServices.run();
        // The downloader then handles the intent it was handed after the cancel; the entry must
        // end CANCELLED, with no file left.
        StartedServices.handle(new FileDownloader(), download);
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(SONG).state);
        assertFalse(new File(service.getCachePath(SONG)).exists());
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedAgain() throws Exception {
        AudioCacheService service = bind();
        service.downloadFile(SONG);
        // The download is handled at once; the status then changes between short sleeps, before
        // the rest of the queue runs.
        StartedServices.handle(new FileDownloader(), StartedServices.next());
        Thread.sleep(5);
        service.setItemStatus(SONG, CacheItem.State.PAUSED);
        Thread.sleep(5);
        StartedServices.run();
        assertTrue(actions().contains("AudioCache.broadcast.SAVED"));
        // Even after SAVED has been sent, destroying the service must start AudioCacheSaver,
        // because the change made during saving still has to be written.
        service.onDestroy();
        Intent save = StartedServices.next();
        assertEquals(AudioCacheSaver.class.getName(), save == null ? null : save.getComponent().getClassName());
    }

    @Test
    public void switchFileAndLoadCacheMerge() throws Exception {
        // The old per-screen file holds a STOPPED entry for old.mp3 that the shared map does not
        // have.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://127.0.0.1:47650/audio/old.mp3", CacheItem.State.STOPPED);
        old.writeTo(context, "Audio499397_cache.dat");
        AudioCacheService service = bind();
        service.setItemStatus(SONG, CacheItem.State.PAUSED);

        // The old per-screen file is folded into the current map once, then deleted.
        service.loadCache("Audio499397_cache.dat");
        StartedServices.run();
        assertTrue(service.isCached(SONG) && service.isCached("http://127.0.0.1:47650/audio/old.mp3"));
        StartedServices.await(() -> !context.getFileStreamPath("Audio499397_cache.dat").exists());
        assertFalse(context.getFileStreamPath("Audio499397_cache.dat").exists());

        // Another file starts unmerged; switching back finds the first file's entries again.
        service.switchFile("other_cache.dat");
        StartedServices.run();
        assertFalse(service.isCached(SONG));
        service.switchFile("audio_cache.dat");
        // No run is needed after switching back; the entry can be read at once.
        assertEquals(CacheItem.State.PAUSED, service.getCacheItem(SONG).state);
    }

    @Test
    public void loadCacheReadsAnotherFileEachTimeItIsAsked() throws Exception {
        new AudioCacheMap(null).writeTo(context, "other_cache.dat");
        AudioCacheService service = bind();
        // The file is named through the extra.FILENAME key. Sending the same intent twice must
        // give two LOADED broadcasts, so a repeated request for the same file is not skipped.
        Intent load = new Intent(PKG + "AudioCache.action.LOAD_CACHE").putExtra(PKG + "extra.FILENAME", "other_cache.dat");
        for (int asked = 1; asked <= 2; asked++) {
            service.onStartCommand(load, 0, 1);
            StartedServices.run();
            assertEquals(asked, java.util.Collections.frequency(actions(), "AudioCache.broadcast.LOADED"));
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = bind();
        service.downloadFile(SONG);
        StartedServices.run();
        String path = service.getCachePath(SONG);
        assertTrue(service.deleteCachedFile(SONG));
        // Deletion is not finished when deleteCachedFile returns, so the test waits for DELETED
        // before checking the file.
        StartedServices.await(() -> actions().contains("AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCachedFile(SONG));
    }

    @Test
    public void offlineDownloadIsRefused() throws Exception {
        AudioCacheService service = bind();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download is refused: nothing starts and no foreground
        // notification appears.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(SONG));
        assertEquals(null, StartedServices.next());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

}
