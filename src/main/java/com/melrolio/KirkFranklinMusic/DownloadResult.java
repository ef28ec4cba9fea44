package com.melrolio.KirkFranklinMusic;

/** A live stream server's status page: listeners, bitrate and the song on air. */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    /** Non-zero while the stream is on air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The result of no lookup; compared by reference. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }

}
