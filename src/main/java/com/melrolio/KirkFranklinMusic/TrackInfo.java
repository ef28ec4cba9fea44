package com.melrolio.KirkFranklinMusic;

/** Tags read from a track file. */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

}
