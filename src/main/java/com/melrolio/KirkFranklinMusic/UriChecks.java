package com.melrolio.KirkFranklinMusic;

import android.net.Uri;

public class UriChecks {

    private static final int DISPLAY_LENGTH = 60;

    /** Links in the app's own "andromo" scheme trigger an app action. */
    public static boolean isActionLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** Files, such as the app's assets, load inside the WebView. */
    public static boolean isLocalLink(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String trimForDisplay(String text) {
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 3) + "...";
    }

    /** "tel://123" and "tel:123" both become "tel:123" for the dialer. */
    public static Uri toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

}
