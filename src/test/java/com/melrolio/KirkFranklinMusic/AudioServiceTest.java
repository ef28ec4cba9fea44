/*
 * Drives AudioService directly. setUp binds it through ServiceBinder, records its state, text,
 * error and ringtone broadcasts, and builds the Audio499392 playlist from resources. Tests send
 * play, pause, stop, next and previous intents through onStartCommand. They then read back the
 * service's getters and the broadcasts, which seen() reduces to one string each before clearing.
 * The last tests load another playlist through a pending intent, run the ringtone service and
 * check TimeFormatter.
 */
package com.melrolio.KirkFranklinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.melrolio.KirkFranklinMusic.";
    private static final String HOPE = "http://127.0.0.1:47650/audio/hope.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // Every prepared track reports 120000 ms, which getDuration returns once playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        broadcasts = StartedServices.record(PKG + "broadcast.STATE_CHANGED", PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                PKG + "broadcast.ERROR", PKG + "SetRingtoneService.RINGTONE_SET");
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent())).serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio499392/playlist_936267_456237_499392";
        // As the tests below read them, index 0 is Welcome, 1 is Hope (the HOPE URL) and 2 is
        // Gospel Radio.
        playlist = expander.fromResources(context, R.array.Audio499392_track_files, R.array.Audio499392_track_titles,
                R.array.Audio499392_track_descriptions, R.array.Audio499392_track_types).build();
    }

    private void send(String action, int index) {
        // Actions that do not choose a track pass -1 as the index.
        service.onStartCommand(new Intent(action).putExtra(PKG + "extra.TRACK_INDEX", index), 0, 1);
        StartedServices.idle();
    }

    /** The states and texts broadcast since the last call. */
    private List<String> seen() {
        List<String> seen = new ArrayList<String>();
        for (Intent b : broadcasts) {
            String state = b.getStringExtra(PKG + "extra.STATE");
            String text = b.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT");
            String error = b.getStringExtra(PKG + "extra.ERROR_MESSAGE");
            // A state change, a text change and an error each carry one of these extras; a
            // broadcast with none of them is listed as null.
            seen.add(state != null ? state : text != null ? text : String.valueOf(error));
        }
        // Clearing makes each call report only what came since the previous call.
        broadcasts.clear();
        return seen;
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playBroadcastsPreparingThenPlayingWithTheText() {
        service.setPlaylist(playlist);
        send(service.getActionPlay(), 1);
        // The now-playing text is sent before the state goes from Preparing to Playing.
        assertEquals("[Hope, Preparing, Playing]", seen().toString());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(120000, service.getDuration());
        assertEquals("Hope", service.getNowPlayingText());

        send(service.getActionPlay(), 0);
        assertEquals("[Welcome, Preparing, Playing]", seen().toString());
        // Unlike Hope, Welcome is not played as a stream, and the playlist also records the
        // playing state.
        assertTrue(!service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pauseThenPlayResumesAndStopStops() {
        service.setPlaylist(playlist);
        send(service.getActionPlay(), 1);
        service.seekTo(30000);
        send(service.getActionPause(), -1);
        assertTrue(service.isPaused());
        send(service.getActionPlay(), -1);
        assertEquals("[Hope, Preparing, Playing, Paused, Playing]", seen().toString());
        // Resuming keeps the 30000 ms seek; the upper bound leaves room for playback time passing.
        assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);
        send(service.getActionStop(), -1);
        assertEquals("[Stopped]", seen().toString());
        assertTrue(service.isStopped() && !service.isPrepared());
        // Once stopped, the player is no longer prepared and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        service.setPlaylist(playlist);
        send(service.getActionPlay(), 2);
        // Next from the last track, Gospel Radio, stays on it. Three previous steps from there
        // stop at Welcome, the first track, and completion then moves on to Hope.
        send(service.getActionNext(), -1);
        assertEquals("Gospel Radio", playing());
        send(service.getActionPrevious(), -1);
        send(service.getActionPrevious(), -1);
        send(service.getActionPrevious(), -1);
        assertEquals("Welcome", playing());
        service.onCompletion(null);
        assertEquals("Hope", playing());

        // ONE_TRACK makes completion replay the same track, while next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service.onCompletion(null);
        assertEquals("Hope", playing());
        send(service.getActionNext(), -1);
        assertEquals("Gospel Radio", playing());
        service.onCompletion(null);
        assertEquals("Gospel Radio", playing());

        // ALL_TRACKS wraps: next from Gospel Radio (the last) gives Welcome, and previous from
        // Welcome gives Gospel Radio.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getActionNext(), -1);
        assertEquals("Welcome", playing());
        send(service.getActionPrevious(), -1);
        assertEquals("Gospel Radio", playing());

        // Back on OFF, finishing the last track stops playback.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.onCompletion(null);
        assertTrue(service.isStopped());

        // After shuffle(), getItem follows the shuffled order, so next from item 0 plays whichever
        // track item 1 now is.
        playlist.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        send(service.getActionPlay(), 0);
        send(service.getActionNext(), -1);
        assertEquals(playlist.getItem(1).title, playing());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void mediaErrorIsRetriedThenBroadcast() {
        // Every attempt to open HOPE throws. The last broadcast must be the error text, and the
        // service must end stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(HOPE), new IOException("unreachable"));
        service.setPlaylist(playlist);
        send(service.getActionPlay(), 1);
        List<String> seen = seen();
        assertEquals("Unable to play Hope", seen.get(seen.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        // The manager first saves this playlist to a file, so the load intent below has something
        // to read.
        Audio499392_PlaylistManager.setCurrentPlaylist(playlist);
        Audio499392_PlaylistManager manager = Robolectric.buildService(Audio499392_PlaylistManager.class).create().get();
        StartedServices.handle(manager, new Intent(PKG + "Audio499392.PlaylistManager.action.SAVE")
                .putExtra(PKG + "PlaylistManager.extra.FILENAME", "Audio499392_playlist.json"));

        // The play intent carries a playlist id, a title and a pending load intent. The service
        // must run the load, take the loaded copy (same playlist, different object) and play track
        // 1.
        PendingIntent load = PendingIntent.getService(context, 1,
                Audio499392_PlaylistManager.createLoadIntent(context, "Audio499392_playlist.json"), 0);
        service.onStartCommand(new Intent(service.getActionPlay()).putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYLIST_ID", playlist.id).putExtra(PKG + "extra.TITLE", "Hope")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        StartedServices.run();
        assertTrue(service.getPlaylist().isSamePlaylist(playlist) && service.getPlaylist() != playlist);
        assertEquals("Hope", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void ringtoneServiceMakesTheCopiedTrackTheDefaultRingtone() throws Exception {
        // Row 0's track and the playlist folder go to SetRingtoneService; the one broadcast
        // expected carries no state, text or error.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PKG + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra(PKG + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        StartedServices.handle(Robolectric.buildService(SetRingtoneService.class).create().get(), intent);
        assertEquals("[null]", seen().toString());
        // The default ringtone must now point at content the resolver can open.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertEquals(4044, context.getContentResolver().openInputStream(ringtone).available());
    }

    @Test
    public void timeFormatter() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Minutes and seconds are cut, not rounded: 59999 ms shows as 0:59. 3723000 ms is 1 h 2
        // min 3 s, so hours appear, as 1:02:03.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

}
