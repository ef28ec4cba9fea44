package com.melrolio.KirkFranklinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio screen Audio499397 as a user drives it, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio499397Test {

    private static final String PRAISE = "http://127.0.0.1:47650/audio/praise.mp3";
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Joy\n/audio/joy.mp3\n";

    private LocalServer server;
    private Audio499397 screen;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        server = new LocalServer().serve("/audio/favourites.m3u", "audio/x-mpegurl", M3U)
                .serve("/audio/praise.mp3", "audio/mpeg", new byte[20000])
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Oh Happy Day</body></html>");
        StartedServices.bindAppServices();
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = open();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Audio499397 open() throws Exception {
        Audio499397 screen = Robolectric.buildActivity(Audio499397.class).setup().get();
        StartedServices.run();
        return screen;
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private String row(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        StartedServices.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        StartedServices.run();
    }

    /** Builds a row's context menu as a long press does; its item of the group, or null. */
    private MenuItem contextMenuItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).getItemId() == position) return menu.getItem(i);
        }
        return null;
    }

    /** Picks the item of the group from a row's context menu, and runs what it starts. */
    private boolean contextItem(int position, int group) throws Exception {
        MenuItem item = contextMenuItem(position, group);
        if (item != null) {
            screen.onContextItemSelected(item);
            StartedServices.run();
        }
        return item != null;
    }

    @Test
    public void listShowsTheExpandedTracksWithARefreshAction() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Joy", row(2, R.id.row_title));
        assertEquals("Praise", screen.getSupportActionBar().getTitle());
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappedRowPlaysAndThePlayerBarFollows() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        StartedServices.run();
        assertEquals("Praise", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Playing", row(1, R.id.row_status));

        tap(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(shown(R.id.time_current));
        tap(R.id.play);
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));

        tap(R.id.next);
        assertEquals("Joy", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Praise", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesAreSetAndKept() throws Exception {
        tap(R.id.indicator_repeat);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, StartedServices.get(AudioService.class).getRepeatMode());
        screen = open();
        StartedServices.get(AudioService.class).setPlaylist(null);
        tap(R.id.indicator_repeat);
        Playlist playlist = Audio499397_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.shuffleMode);
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playlist.shuffleMode);
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        StartedServices.run();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Praise " + PRAISE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForStorageThenStartsTheService() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(0, 1);
        assertEquals(null, StartedServices.next());
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = StartedServices.next();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Intro", ((AudioItem) set.getParcelableExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.AUDIO_ITEM")).title);
        screen.onContextItemSelected(contextMenuItem(0, 3));
        assertEquals(RingtoneManager.TYPE_ALARM, StartedServices.next().getIntExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    private String trackInfo(int position) throws Exception {
        contextItem(position, 6);
        StartedServices.await(() -> screen.showingTrackInfo);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.artist_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartedServices.idle();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);
        return shown;
    }

    @Test
    public void trackInfoShowsTagsStreamStatusOrTheTitleAlone() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(PRAISE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kirk Franklin");
        assertEquals("Praise|Kirk Franklin|", trackInfo(1));
        String live = trackInfo(3);
        assertTrue(live, live.startsWith("Praise Radio\n\nOh Happy Day||Stream is on air\nListeners: 12 (9 unique)"));
        server.close();
        server = new LocalServer();
        assertEquals("Praise Radio||", trackInfo(3));
    }

    @Test
    public void downloadCancelRewindAndDeleteReachTheCache() throws Exception {
        AudioCacheService cache = StartedServices.get(AudioCacheService.class);
        assertTrue(contextItem(1, 12));
        assertEquals("Saved", row(1, R.id.row_status));
        String path = cache.getCachePath(PRAISE);
        assertTrue(new File(path).exists());
        assertFalse(contextItem(1, 12));

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        StartedServices.run();
        assertTrue(StartedServices.get(AudioService.class).isPlaying() && !StartedServices.get(AudioService.class).isStreaming());
        StartedServices.get(AudioService.class).seekTo(30000);
        assertTrue(contextItem(1, 18));
        assertEquals(0, StartedServices.get(AudioService.class).getPosition());

        assertTrue(contextItem(1, 19));
        StartedServices.await(() -> !new File(path).exists());
        assertFalse(cache.isCachedFile(PRAISE));

        assertTrue(contextItem(1, 11));
        assertTrue(cache.isCachedFile(PRAISE));
        assertEquals("Praise", text(R.id.track_title));

        cache.setItemStatus(PRAISE, CacheItem.State.QUEUED);
        list().getAdapter().notifyDataSetChanged();
        screen.onContextItemSelected(contextMenuItem(1, 13));
        Intent cancel = StartedServices.next();
        assertEquals("com.melrolio.KirkFranklinMusic.FileDownloader.action.CANCEL", cancel == null ? null : cancel.getAction());
    }

}
