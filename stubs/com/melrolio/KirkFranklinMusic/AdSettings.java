package com.melrolio.KirkFranklinMusic;

/** Stand-in for the ads SDK's banner settings. */
public class AdSettings {

    public enum AdSize {
        CONTENT
    }

}
