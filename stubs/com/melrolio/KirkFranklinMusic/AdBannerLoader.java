package com.melrolio.KirkFranklinMusic;

/**
 * Stand-in for the ads SDK wrapper. No ads service is part of this build, so no banner is ever
 * loaded.
 */
public class AdBannerLoader {

    public static void initialize() {
    }

}
