package com.melrolio.KirkFranklinMusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A background lookup of what a track is. */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onResult(DownloadResult result);
    }

    /** The tags a retriever holds a data source for; it is released. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        }
        finally {
            try {
                retriever.release();
            }
            catch (Exception e) {
                // Nothing more to free.
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

}
