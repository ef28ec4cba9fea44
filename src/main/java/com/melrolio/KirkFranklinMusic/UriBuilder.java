package com.melrolio.KirkFranklinMusic;

import android.net.Uri;

/** Tags links before they leave the app; this build tags none, so links leave unchanged. */
public class UriBuilder {

    public static Uri appendCode(Uri uri, int code) {
        return uri;
    }

    public static Uri append(Uri uri) {
        return uri;
    }

}
