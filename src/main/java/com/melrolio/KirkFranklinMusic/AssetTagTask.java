/*
 * Reads the metadata tags of one asset file for the track-info dialog. The work runs in
 * doInBackground, and the TrackInfo it returns, or null on failure, is handed through
 * onPostExecute to the listener.
 */
package com.melrolio.KirkFranklinMusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset file. */
public class AssetTagTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetTagTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used. Its start offset and length pick out this asset's
            // region of the descriptor's underlying file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // Any runtime failure, such as an unreadable format, gives null, which the listener
            // treats as "no tags".
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

}
