package com.melrolio.KirkFranklinMusic;

import android.content.Context;

public class ConfigReader {

    /** The string resource that names the app. */
    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }

    /** The configuration state; this build has a single, fixed configuration. */
    public static int getState(Context context) {
        return 0;
    }

}
