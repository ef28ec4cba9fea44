/*
 * Resolves the app's launcher activity from its manifest, starts it as a launcher would, and
 * prints its class name, title and list entries.
 */
package com.melrolio.KirkFranklinMusic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher would and prints what its first screen shows (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first match is used; if nothing matches, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup runs the whole start-up sequence, so the views and the title exist before they are
        // read.
        Activity screen = Robolectric.buildActivity(type, main).setup().get();
        System.out.println("Screen: " + type.getSimpleName());
        // The cast assumes the launcher extends AndromoActivity.
        System.out.println("Title: " + ((AndromoActivity) screen).getSupportActionBar().getTitle());
        ListView list = (ListView) screen.findViewById(R.id.list);
        // A screen without R.id.list would fail here with a NullPointerException.
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }

}
