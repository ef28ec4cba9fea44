package com.melrolio.KirkFranklinMusic;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging service's Application base class. The push service is
 * not part of this build; the app's own Application class only needs a plain Application here.
 */
public class AirBopApplication extends Application {
}
