/*
 * Application subclass that installs MultiDex in attachBaseContext, before onCreate runs. In
 * onCreate it stores the application context and resources in static fields for code without its
 * own Context, then initializes ad banner loading.
 */
package com.melrolio.KirkFranklinMusic;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Context context;
    private static Resources resources;

    public static Context getAppContext() {
        return context;
    }

    /** Called when the application consent is granted or revoked. */
    static void applyAnalyticsConsent(boolean granted) {
        if (granted) {
            Analytics.onConsentGranted();
        }
        else {
            // This reads the static context, which stays null until onCreate has run.
            Analytics.onConsentRevoked(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        context = getApplicationContext();

        AdBannerLoader.initialize();
    }

}
