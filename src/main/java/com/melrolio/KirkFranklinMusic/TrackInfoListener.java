package com.melrolio.KirkFranklinMusic;

/** Hears, on the main thread, the tags of a track file; null when none could be read. */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);

}
