/*
 * Drives the Audio499392 screen, whose three rows are built at once from resources, through
 * AudioScreenDriver. The tests cover the player bar controls, repeat and shuffle modes kept across
 * reopening, sharing, setting a notification sound through a permission prompt, track info, and
 * caching then removing one track through the context menu. StartedServices exposes the started
 * services and the intents sent to them, and it lets a test wait for background work.
 */
package com.melrolio.KirkFranklinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The audio screen Audio499392, whose list is built at once from its track arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio499392Test extends AudioScreenDriver {

    private static final String HOPE = "http://127.0.0.1:47650/audio/hope.mp3";

    private Audio499392 screen;

    @Before
    public void setUp() throws Exception {
        screen = open(Audio499392.class);
    }

    @Test
    public void listFromTheArraysPlaysATappedRowAndFollowsTheControls() throws Exception {
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Gospel Radio", row(2, R.id.row_title));
        // A list built from arrays offers no refresh action in the toolbar.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        tapRow(1);
        assertEquals("Hope", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        tap(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        tap(R.id.next);
        assertEquals("Gospel Radio", text(R.id.track_title));
        // prev from Gospel Radio goes back to Hope, the row before it.
        tap(R.id.prev);
        assertEquals("Hope", text(R.id.track_title));
    }

    @Test
    public void modesAreKeptShareAndSoundsWork() throws Exception {
        tap(R.id.indicator_repeat);
        menu(R.id.shuffle_mode_on);
        screen = open(Audio499392.class);
        // Clearing the service's playlist makes the next tap build a new one, so the SHUFFLE
        // checked below must come from the mode kept from before reopening.
        StartedServices.get(AudioService.class).setPlaylist(null);
        menu(R.id.repeat_mode_all);
        tapRow(1);
        Playlist playlist = StartedServices.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.shuffleMode);

        menu(R.id.share);
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Only the text before " http" is compared, because a link follows the title.
        assertEquals("Listening to " + playlist.getCurrentItem().title, text.split(" http")[0]);

        // Settings permission is granted up front but storage is not, so the context action first
        // prompts for storage, and that prompt is answered by hand below.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The asset row is found through the playlist by its URL rather than by a fixed position.
        int welcome = playlist.indexOfUrl("welcome.wav");
        contextItem(welcome, 2);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answering with the last requested code resumes the pending action, which then starts
        // SetRingtoneService.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = StartedServices.next();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.RINGTONE_TYPE", 0));
        // The folder is the screen's name, which SetRingtoneService.open puts in front of the
        // asset path.
        assertEquals("Audio499392", set.getStringExtra("com.melrolio.KirkFranklinMusic.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void trackInfoAndTheCacheMenu() throws Exception {
        String live = trackInfo(2, () -> screen.showingTrackInfo);
        assertTrue(live, live.startsWith("Gospel Radio\n\nOh Happy Day||Stream is on air"));
        assertEquals("Welcome||", trackInfo(0, () -> screen.showingTrackInfo));

        AudioCacheService cache = StartedServices.get(AudioCacheService.class);
        assertTrue(contextItem(1, 12));
        assertEquals("Saved", row(1, R.id.row_status));
        // The path is read before removal, so the test can wait for the file itself to disappear.
        String path = cache.getCachePath(HOPE);
        assertTrue(contextItem(1, 19));
        // Removal runs in the background, so the test waits for the file to be gone before
        // checking the cache.
        StartedServices.await(() -> !new File(path).exists());
        assertFalse(cache.isCachedFile(HOPE));
    }

}
