/*
 * Exercises the Audio499397 screen through AudioScreenDriver. The driver's @Before starts a
 * LocalServer and binds the app services, then setUp opens the screen. Each test taps rows,
 * buttons, menu items and context-menu items, then checks the views, the services StartedServices
 * has started, and the playlist held by Audio499397_PlaylistManager. In these tests rows 0 to 3
 * read as Intro, Praise, Joy and Praise Radio, and Praise is fetched from PRAISE. After services
 * are rebound or the screen is reopened, the tests look services up again through StartedServices
 * rather than reuse old references.
 */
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
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import java.io.File;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The audio screen Audio499397 as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio499397Test extends AudioScreenDriver {

    /**
     * Same host, port and path the driver serves a 20000-byte body on, so the cache, share text
     * and metadata lookups all match this exact string.
     */
    private static final String PRAISE = "http://127.0.0.1:47650/audio/praise.mp3";

    /**
     * Hides the driver's screen field with the concrete type; open sets only the driver's copy, so
     * every reopen assigns its result here too, or the two would point at different activities.
     */
    private Audio499397 screen;

    @Before
    public void setUp() throws Exception {
        // JUnit runs the superclass @Before first, so the server and app services already exist
        // when the screen is opened.
        screen = open(Audio499397.class);
    }

    private String trackInfo(int position) throws Exception {
        // The callable lets the driver wait until this screen reports its track-info dialog as
        // showing before it reads the dialog.
        return trackInfo(position, () -> screen.showingTrackInfo);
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
        // The driver's MediaInfo gives every track 120000 ms, which the player bar formats as
        // 2:00.
        tapRow(1);
        assertEquals("Praise", text(R.id.track_title));
        assertEquals("2:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Playing", row(1, R.id.row_status));
        // The playing service's foreground notification, when tapped, must reopen this same
        // screen.
        assertEquals(Audio499397.class.getName(), shadowOf(shadowOf(StartedServices.get(AudioService.class))
                .getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());

        tap(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // After half a second of paused time on the main looper, the current-time view is hidden;
        // pressing play shows it again.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(shown(R.id.time_current));
        tap(R.id.play);
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));

        // Next moves from Praise (row 1) to Joy (row 2), and previous goes back to Praise.
        tap(R.id.next);
        assertEquals("Joy", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Praise", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesAreSetAndKept() throws Exception {
        // One tap on the repeat indicator sets the service to ONE_TRACK, and the menu turns
        // shuffle on.
        tap(R.id.indicator_repeat);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, StartedServices.get(AudioService.class).getRepeatMode());
        // After the reopen the service holds no playlist, so the second tap and the checks go
        // through the playlist kept by Audio499397_PlaylistManager: shuffle is still on, and
        // repeat has moved on to ALL_TRACKS.
        screen = open(Audio499397.class);
        StartedServices.get(AudioService.class).setPlaylist(null);
        tap(R.id.indicator_repeat);
        Playlist playlist = Audio499397_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.shuffleMode);
        // Both menu items write straight into that same playlist object.
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playlist.shuffleMode);
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        // Share needs a current track, so row 1 is played first; the text is the track title
        // followed by its URL.
        tapRow(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Praise " + PRAISE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForStorageThenStartsTheService() throws Exception {
        // The settings permission is granted and storage is mounted, but storage writing is not
        // yet allowed, so picking group 1 on row 0 only asks for permission and starts no service.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(0, 1);
        assertEquals(null, StartedServices.next());
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test delivers the grant itself, reusing the request code the screen last asked with;
        // only then does SetRingtoneService start, for row 0's track.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = StartedServices.next();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Intro", ((AudioItem) set.getParcelableExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.AUDIO_ITEM")).title);
        // Group 3 on the same row starts the service again, this time with the alarm type.
        screen.onContextItemSelected(contextMenuItem(0, 3));
        assertEquals(RingtoneManager.TYPE_ALARM, StartedServices.next().getIntExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void trackInfoShowsTagsStreamStatusOrTheTitleAlone() throws Exception {
        // The metadata is keyed on the same URL with no headers, so only a retriever set to PRAISE
        // that way sees the artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(PRAISE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kirk Franklin");
        // The result reads title|artist|stream text; a plain track has no stream text.
        assertEquals("Praise|Kirk Franklin|", trackInfo(1));
        String live = trackInfo(3);
        // Row 3 is a live stream: the driver's status page supplies the song line and the listener
        // counts 12 and 9.
        assertTrue(live, live.startsWith("Praise Radio\n\nOh Happy Day||Stream is on air\nListeners: 12 (9 unique)"));
        // Closing first frees port 47650 for the new server. The new server serves no pages, so
        // only the title is left.
        server.close();
        server = new LocalServer();
        assertEquals("Praise Radio||", trackInfo(3));
    }

    @Test
    public void bundledTrackInfoSurvivesARotation() throws Exception {
        // Group 6 on row 0 starts loading the track info, and the state is saved before the dialog
        // has appeared.
        screen.onContextItemSelected(contextMenuItem(0, 6));
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        Audio499397 rotated = Robolectric.buildActivity(Audio499397.class).setup(state).get();
        // Android restores the open progress dialog here; Robolectric keeps no managed dialogs.
        rotated.showDialog(3);
        StartedServices.await(() -> rotated.showingTrackInfo);
        assertEquals("Intro", rotated.trackInfoTitle);
    }

    @Test
    public void downloadCancelRewindAndDeleteReachTheCache() throws Exception {
        // Replaced further down once services are rebound, because this reference would no longer
        // be the app's current cache.
        AudioCacheService cache = StartedServices.get(AudioCacheService.class);
        // Group 12 on row 1 downloads Praise; once the run ends, the row reads Saved and the file
        // is on disk.
        assertTrue(contextItem(1, 12));
        assertEquals("Saved", row(1, R.id.row_status));
        String path = cache.getCachePath(PRAISE);
        assertTrue(new File(path).exists());
        // A saved row no longer offers group 12, so contextMenuItem returns null and nothing is
        // picked.
        assertFalse(contextItem(1, 12));
        // The Saved status must survive rebinding the services, registering the cache file again
        // and reopening the screen.
        StartedServices.bindAppServices();
        AudioCacheService.registerCache("audio_cache.dat", null);
        screen = open(Audio499397.class);
        assertEquals("Saved", row(1, R.id.row_status));
        cache = StartedServices.get(AudioCacheService.class);

        tapRow(1);
        // With the file cached, playing row 1 must not stream.
        assertTrue(StartedServices.get(AudioService.class).isPlaying() && !StartedServices.get(AudioService.class).isStreaming());
        StartedServices.get(AudioService.class).seekTo(30000);
        // Group 18 rewinds the 30000 ms position back to 0.
        assertTrue(contextItem(1, 18));
        assertEquals(0, StartedServices.get(AudioService.class).getPosition());

        // Deletion is not finished when the item returns, so the test waits for the file to vanish
        // before checking the cache.
        assertTrue(contextItem(1, 19));
        StartedServices.await(() -> !new File(path).exists());
        assertFalse(cache.isCachedFile(PRAISE));

        // Group 11 caches Praise again and puts it in the player bar.
        assertTrue(contextItem(1, 11));
        assertTrue(cache.isCachedFile(PRAISE));
        assertEquals("Praise", text(R.id.track_title));

        // The row is rebuilt after forcing QUEUED so that its menu offers group 13, which must
        // start FileDownloader with its cancel action. The null check turns a missing intent into
        // an assertion failure rather than an exception.
        cache.setItemStatus(PRAISE, CacheItem.State.QUEUED);
        list().getAdapter().notifyDataSetChanged();
        screen.onContextItemSelected(contextMenuItem(1, 13));
        Intent cancel = StartedServices.next();
        assertEquals("com.melrolio.KirkFranklinMusic.FileDownloader.action.CANCEL", cancel == null ? null : cancel.getAction());
    }

}
