package com.melrolio.KirkFranklinMusic;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads SDK wrapper. No ads service is part of this build, so no banner is ever
 * loaded and the ad container stays empty.
 */
public class AdBannerLoader {

    public static void initialize() {
    }

    public static void load(Activity activity, LinearLayout container) {
        load(activity, container, AdSettings.AdSize.CONTENT);
    }

    public static void load(Activity activity, LinearLayout container, AdSettings.AdSize size) {
    }

    public static void resume() {
    }

}
