/*
 * Tests the per-screen playlist manager services. start records a manager's five broadcasts and
 * creates it. The helpers build LOAD, EXPAND and SAVE intents from the screen's action prefix and
 * the shared extra prefix, and handle runs one intent through StartedServices. Tests then read the
 * last broadcast's action and status, and the playlist the manager class holds statically.
 * Expansion fetches remote M3U and PLS files from a LocalServer that is open only for that call,
 * resolves relative entries against it, and saves the result to a JSON file that later loads read
 * back.
 */
package com.melrolio.KirkFranklinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives each playlist manager as the screens do: an intent in, a local broadcast and a stored status out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All managers share one extra prefix, while actions and broadcasts use the screen prefix that
     * start sets.
     */
    private static final String EXTRA = "com.melrolio.KirkFranklinMusic.PlaylistManager.extra.";
    /**
     * One titled relative entry and one absolute URL.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Joy\n/audio/joy.mp3\nhttp://127.0.0.1:47650/audio/peace.mp3\n";
    /**
     * File2 is relative, so it resolves against the directory of the PLS URL; the second entry has
     * no title line.
     */
    private static final String PLS = "[playlist]\nFile1=http://127.0.0.1:47650/audio/one.mp3\nTitle1=One\nFile2=two.mp3\nNumberOfEntries=2\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private IntentService manager;
    private String prefix;

    /**
     * Must run before action, load, expand and last, which read prefix and broadcasts.
     */
    private void start(Class<? extends IntentService> type, String screen) {
        prefix = "com.melrolio.KirkFranklinMusic." + screen + ".PlaylistManager.";
        String b = prefix + "broadcast.";
        broadcasts = StartedServices.record(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
        manager = Robolectric.buildService(type).create().get();
    }

    private Intent action(String name) {
        return new Intent(prefix + "action." + name);
    }

    private Intent load(String filename, long maxAge) {
        // maxAge is in milliseconds, so 86400000 is one day.
        return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String screen) {
        return action("EXPAND").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", id(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", id(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", id(screen + "_track_types"));
    }

    private int id(String array) {
        // getIdentifier returns 0 for a name that is not an array resource.
        return context.getResources().getIdentifier(array, "array", context.getPackageName());
    }

    private void handle(Intent intent) throws Exception {
        StartedServices.handle(manager, intent);
    }

    private String last(String suffix) {
        // Fails the test unless the latest broadcast has the expected action, then returns its
        // status text.
        Intent b = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + suffix, b.getAction());
        return b.getStringExtra(EXTRA + "STATUS");
    }

    private List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) titles.add(playlist.getItem(i).title);
        return titles;
    }

    /** The app's AudioService, holding the screen's playlist as it was before expanding. */
    private AudioService holding(String screen) {
        // The app's AudioService is given a template with the same id, so tests can check that
        // expansion replaces it with the expanded object.
        StartedServices.bindAppServices();
        AudioService audio = StartedServices.get(AudioService.class);
        audio.setPlaylist(template(screen));
        return audio;
    }

    private Playlist template(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // substring(5) drops the five letters of Audio: Audio499397 gives
        // Audio499397/playlist_936267_456237_499397, the id asserted below.
        expander.key = screen + "/playlist_936267_456237_" + screen.substring(5);
        return expander.build();
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsBack() throws Exception {
        AudioService audio = holding("Audio499397");
        start(Audio499397_PlaylistManager.class, "Audio499397");
        Audio499397_PlaylistManager.setCurrentPlaylist(template("Audio499397"));
        // The server exists only during expansion, so the later load must work from the saved file
        // alone.
        try (LocalServer server = new LocalServer().serve("/audio/favourites.m3u", "audio/x-mpegurl", M3U)) {
            handle(expand("Audio499397"));
        }
        // PLAYLIST_EXPANDED comes first, carrying the playlist id, and PLAYLIST_SAVED comes last.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("Audio499397/playlist_936267_456237_499397", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        last("PLAYLIST_SAVED");
        Playlist expanded = Audio499397_PlaylistManager.getCurrentPlaylist();
        assertEquals("[Intro, Praise, Joy, Favourites, Praise Radio]", titles(expanded).toString());
        // Joy's relative path resolves against the server host.
        assertEquals("http://127.0.0.1:47650/audio/joy.mp3", expanded.getItem(2).url);
        assertEquals("Audio499397", expanded.folder);
        // The AudioService now holds the very object the manager expanded.
        assertTrue(audio.getPlaylist() == expanded);

        handle(load("Audio499397_playlist.json", 86400000L));
        assertEquals("Audio499397/playlist_936267_456237_499397", broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio499397_PlaylistManager.getCurrentPlaylist();
        // Loading makes a new object with the same order and identity, and a one-day limit leaves
        // the status FRESH.
        assertTrue(loaded != expanded && loaded.hasSameOrder(expanded) && loaded.isSamePlaylist(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio499397_PlaylistManager.getStatus((android.content.ContextWrapper) context));
    }

    @Test
    public void otherManagersExpandPlsAndM3uAndLoadBack() throws Exception {
        AudioService audio = holding("Audio499251");
        start(Audio499251_PlaylistManager.class, "Audio499251");
        // This manager holds its playlist through setLoadedPlaylist and getLoadedPlaylist instead.
        Audio499251_PlaylistManager.setLoadedPlaylist(template("Audio499251"));
        try (LocalServer server = new LocalServer().serve("/audio/choir.pls", "audio/x-scpls", PLS)) {
            handle(expand("Audio499251"));
        }
        last("PLAYLIST_SAVED");
        assertTrue(audio.getPlaylist() == Audio499251_PlaylistManager.getLoadedPlaylist());
        // A max age of 0 still loads the file just saved.
        handle(load("Audio499251_playlist.json", 0L));
        Playlist loaded = Audio499251_PlaylistManager.getLoadedPlaylist();
        assertEquals("[Opening, One, Choir, Choir Radio]", titles(loaded).toString());
        // two.mp3 from the PLS resolves to the same directory as the PLS file.
        assertEquals("http://127.0.0.1:47650/audio/two.mp3", loaded.getItem(2).url);
        assertTrue(loaded.getItem(3).type.isLiveStream());

        // The Audio499392 arrays expand and save with no server running.
        start(Audio499392_PlaylistManager.class, "Audio499392");
        Audio499392_PlaylistManager.setCurrentPlaylist(template("Audio499392"));
        handle(expand("Audio499392"));
        last("PLAYLIST_SAVED");
        handle(load("Audio499392_playlist.json", 0L));
        last("PLAYLIST_LOADED");
        assertEquals("[Welcome, Hope, Gospel Radio]", titles(Audio499392_PlaylistManager.getCurrentPlaylist()).toString());
    }

    private void saved(String filename, String text) throws Exception {
        FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        file.write(text.getBytes());
        file.close();
    }

    @Test
    public void loadFailuresNameTheirReason() throws Exception {
        start(Audio499397_PlaylistManager.class, "Audio499397");
        // The two saved files differ only in their first line: 1000 gives STALE under a one-day
        // limit, while a word there gives ERROR_LOADING below.
        saved("stale.json", "1000\n{}");
        handle(load("stale.json", 86400000L));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED"));
        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, but an empty file name is
        // reported on the ERROR broadcast instead.
        handle(load("missing.json", 0L));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED"));
        handle(load("", 0L));
        assertEquals("ERROR_LOADING", last("ERROR"));

        start(Audio499251_PlaylistManager.class, "Audio499251");
        saved("unreadable.json", "saved\n{}");
        handle(load("unreadable.json", 0L));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void expandFailsWhenARemotePlaylistCannotBeFetched() throws Exception {
        start(Audio499397_PlaylistManager.class, "Audio499397");
        Audio499397_PlaylistManager.setCurrentPlaylist(template("Audio499397"));
        // The server serves nothing, so the M3U fetch gets a 404 and expansion ends with
        // ERROR_EXPANDING.
        try (LocalServer server = new LocalServer()) {
            handle(expand("Audio499397"));
        }
        assertEquals("ERROR_EXPANDING", last("ERROR"));
    }

    @Test
    public void cancelDuringALoadEndsCancelled() throws Exception {
        start(Audio499392_PlaylistManager.class, "Audio499392");
        Audio499392_PlaylistManager.setCurrentPlaylist(template("Audio499392"));
        // The save gives the load a real file to read, so only the CANCEL, sent through
        // onStartCommand before it, can account for CANCELLED_LOADING.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "Audio499392_playlist.json"));
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(load("Audio499392_playlist.json", 0L));
        assertEquals("CANCELLED_LOADING", last("ERROR"));
    }

    @Test
    public void saveWithoutAPlaylistFails() throws Exception {
        start(Audio499251_PlaylistManager.class, "Audio499251");
        // With no playlist to write, SAVE reports ERROR_SAVING and the held playlist stays null.
        Audio499251_PlaylistManager.setLoadedPlaylist(null);
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "Audio499251_playlist.json"));
        assertEquals("ERROR_SAVING", last("ERROR"));
        assertNull(Audio499251_PlaylistManager.getLoadedPlaylist());
    }

}
