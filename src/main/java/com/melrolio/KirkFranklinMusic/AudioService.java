/*
 * Plays one playlist in a started, bindable service, driving a single MediaPlayer through prepare,
 * start, pause and release. It mirrors each state change into the playlist and into local
 * broadcasts. Commands arrive as start intents. A play request for a playlist the service does not
 * hold is parked until a playlist manager reports that id loaded, through a static callback posted
 * to the main thread that reaches the live service via the static instance. Each track is played
 * from assets, from a stored copy in the shared cache, or streamed from its url; completion
 * advances the playlist or stops.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over, one track at a time, and reports its state through
 * local broadcasts. Screens bind it for its state and start it with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in STATE_CHANGED; AudioListAdapter also indexes a string array by ordinal, so
     * reordering these changes the shown words.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.melrolio.KirkFranklinMusic.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String CHANNEL = "audio_playback";
    /** Errors on one track are retried this often before ERROR is broadcast. */
    private static final int MAX_RETRIES = 2;

    /**
     * Static callbacks from worker threads post through this, so the service's fields are only
     * touched on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy only if still this service, so a callback arriving
     * after destruction finds null and does nothing.
     */
    private static AudioService instance;

    /** Automatic retries of the current track after an error; screens reset it with each command. */
    int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText;
    /** A play request for a playlist the service did not hold, waiting for that playlist to load. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** Called on a playlist manager's worker thread once a saved playlist is read; it may be null. */
    static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The check runs on the main thread, so a request dropped by setAutoStart(false)
                // in the meantime is not played; a pendingTrackIndex of -1 plays the current
                // track.
                if (service != null && playlist != null && service.autoStart && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.setAutoStart(false);
                    service.playlist = playlist;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called on a playlist manager's worker thread once a playlist is expanded. It replaces the
     * held playlist of the same id, at the track that is current.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded)) {
                    // Only the index changes: the player keeps playing, and later next or previous
                    // commands step from the playing track's place in the expanded list.
                    expanded.setCurrentIndex(expanded.indexOf(service.currentItem));
                    service.playlist = expanded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from API 26 (Android 8.0); older versions build the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer whatever the playback state.
        release();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // TRACK_INDEX is an index into a playlist the service does not hold: have its
                // manager load it, and play once it is loaded.
                autoStart = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Screens see the requested title while the playlist loads.
                setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    // Without a load intent the request waits until some other load of that
                    // playlist reaches onPlaylistLoaded.
                    if (load != null) load.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled load can never report back, so the wait is dropped.
                    setAutoStart(false);
                }
            }
            else {
                // Reached when no id is given or it matches the held playlist; TRACK_INDEX
                // defaults to -1, which resumes or plays the current track.
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Ignored while Preparing or Stopped; pausing keeps the foreground notification.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The current item after previous is restarted from the start, even if previous
                // left the index unchanged.
                playlist.previous();
                startItem(playlist.getCurrentItem());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            // When advance returns false nothing changes and the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) startItem(playlist.getCurrentItem());
        }
        // If the process is killed the service is not recreated to replay these commands.
        return START_NOT_STICKY;
    }

    /** Plays the track at index; -1 resumes, or plays, the current track. */
    private void play(int index) {
        // Nothing happens without tracks, including an auto-start whose loaded playlist is empty.
        if (playlist == null || playlist.size() == 0) return;
        // Any negative index means the current one, or 0 when none is set; e.g. current 3 and
        // index -1 plays track 3.
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        // Resuming needs both the paused state and the same track at that index; otherwise
        // startItem restarts the track from the beginning.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(playlist.getCurrentItem());
    }

    private void startItem(AudioItem item) {
        // Each track start releases the previous player first, so at most one MediaPlayer exists
        // at a time.
        release();
        currentItem = item;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        setNowPlayingText(item.title);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // streaming is true only for a remote item with no stored copy on disk.
            String cached = item.isAsset() ? null : AudioCacheMap.storedPath(item.url);
            streaming = !item.isAsset() && cached == null;
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset urls are relative to the playlist folder; e.g. folder music and url a.mp3
                // open music/a.mp3, and a null or empty folder opens the url as is.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own duplicate of the descriptor, so it can be closed here.
                fd.close();
            }
            else {
                player.setDataSource(cached != null ? cached : item.url);
            }
            // The notification is posted on every track start with the same id, so it replaces the
            // previous one and shows the new title.
            setState(PlaybackState.Preparing);
            startForeground(R.id.audio_playback_notification, notification());
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A setup failure goes through the same retry path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Tapping the notification reopens the screen that owns the playlist. */
    private Notification notification() {
        Intent open = new Intent();
        if (playlist != null && playlist.ownerClassName != null) open.setClassName(this, playlist.ownerClassName);
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, 0))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared gates duration, position and seeking, which return -1 or do nothing until now.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist reports no next track, playback stops and leaves the foreground.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) startItem(playlist.getCurrentItem());
        else stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        // retryCount is only raised here, so it counts errors since a screen last reset it; with
        // MAX_RETRIES 2, errors one and two retry, and the third stops and broadcasts ERROR.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startItem(item);
        }
        else {
            stop();
            broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.unable_to_play_track, item.title)));
        }
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        return true;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copied into the playlist so adapters reading it show the state without asking the
        // service.
        if (playlist != null) playlist.playbackState = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service plays this playlist from the next command on; it does not start playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Off drops a play request that waits for its playlist to load. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        // Clearing the id makes a later onPlaylistLoaded match nothing, even for the same
        // playlist.
        if (!autoStart) pendingPlaylistId = null;
    }

    public PlaybackState getPlayState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Playing from the network rather than from an asset or a cached copy. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 until the track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // POSITION_CHANGED carries the requested position; before preparation nothing is
            // sought or broadcast.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

}
