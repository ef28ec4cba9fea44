package com.melrolio.KirkFranklinMusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called on a playlist manager's worker thread once a saved playlist is read; it may be null. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called on a playlist manager's worker thread with the playlist as it was before expansion. */
    static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
