package com.melrolio.KirkFranklinMusic;

import android.content.Context;

/**
 * Stand-in for the analytics service. It only remembers the user's consent: analytics is enabled
 * once consent is granted and until it is revoked. Nothing is collected or sent.
 */
public class Analytics {

    private static boolean enabled;

    public static void onConsentGranted() {
        enabled = true;
    }

    public static void onConsentRevoked(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

}
