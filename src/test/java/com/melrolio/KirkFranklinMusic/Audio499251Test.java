/*
 * Drives the Audio499251 screen through AudioScreenDriver against a local server that serves a
 * two-entry PLS playlist. The tests check the expanded rows, the playlist status after saving and
 * after reloading, playback through the player bar, and track info for a file row and a
 * live-stream row.
 */
package com.melrolio.KirkFranklinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The third audio screen, whose playlist comes through Audio499251_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio499251Test extends AudioScreenDriver {

    private static final String ONE = "http://127.0.0.1:47650/audio/one.mp3";
    /**
     * File2 is a bare relative name; Title1 gives the first entry its row title "One".
     */
    private static final String PLS = "[playlist]\nFile1=" + ONE + "\nTitle1=One\nFile2=two.mp3\nNumberOfEntries=2\n";

    private Audio499251 screen;

    @Before
    public void setUp() throws Exception {
        // Served before open, as the first test expects the list already expanded and SAVED right
        // after opening.
        server.serve("/audio/choir.pls", "audio/x-scpls", PLS);
        screen = open(Audio499251.class);
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        // Each title is followed by ';', so the result ends with a separator.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) rows.append(row(i, R.id.row_title)).append(';');
        return rows.toString();
    }

    @Test
    public void listIsExpandedAndSavedThenLoaded() throws Exception {
        assertEquals("Opening;One;Choir;Choir Radio;", rows());
        assertEquals(PlaylistStatus.SAVED, Audio499251_PlaylistManager.readStatus(screen));
        // The reopened screen talks to a new server on which the playlist was never served, so the
        // same rows must come from the saved copy, with status FRESH rather than SAVED.
        server.close();
        server = new LocalServer();
        screen = open(Audio499251.class);
        assertEquals("Opening;One;Choir;Choir Radio;", rows());
        assertEquals(PlaylistStatus.FRESH, Audio499251_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappedRowPlaysAndThePlayerBarFollows() throws Exception {
        tapRow(1);
        assertEquals("One", text(R.id.track_title));
        // "2:00" is TimeFormatter's m:ss form of 120000 ms.
        assertEquals("2:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        tap(R.id.next);
        assertEquals("Choir", text(R.id.track_title));
        tap(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void trackInfoOfAFileAndOfALiveStream() throws Exception {
        assertNull(contextMenuItem(1, 12));
        // The retriever shadow returns this artist only for a data source built from the same URL
        // and empty header map that RemoteTagTask passes.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ONE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kirk Franklin");
        // Only the artist was registered, so the field after it is empty.
        assertEquals("One|Kirk Franklin|", trackInfo(1, () -> screen.showingTrackInfo));
        String live = trackInfo(3, () -> screen.showingTrackInfo);
        // Only the start is compared, since the rest comes from the stream's status page.
        assertTrue(live, live.startsWith("Choir Radio\n\nOh Happy Day||Stream is on air"));
    }

}
