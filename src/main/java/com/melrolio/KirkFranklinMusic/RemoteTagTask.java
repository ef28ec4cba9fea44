/*
 * Reads a remote track's tags in the background and hands the result to the listener, or null when
 * the source could not be read.
 */
package com.melrolio.KirkFranklinMusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track file. */
public class RemoteTagTask extends InfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteTagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used, and the empty map is passed as its request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

}
