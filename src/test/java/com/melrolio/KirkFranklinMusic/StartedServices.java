package com.melrolio.KirkFranklinMusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric records startService calls; this starts each recorded service as Android would. */
final class StartedServices {

    /** The long-running services, one instance each, that screens bind and start. */
    private static final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();

    private StartedServices() {
    }

    /**
     * Each test is a fresh process: the support library's LocalBroadcastManager is a static
     * singleton that Robolectric does not reset, so the receivers of earlier tests are dropped.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Fresh AudioService and AudioCacheService instances, bound by the intents the screens use. */
    static void bindAppServices() {
        newProcess();
        running.clear();
        Context context = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioService.class, audio);
        running.put(AudioCacheService.class, cache);
        for (String action : new String[] {"START", "PLAY"}) {
            Intent intent = new Intent("com.melrolio.KirkFranklinMusic.audio.action." + action, null, context, AudioService.class);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), audio.onBind(intent));
        }
        Intent intent = new Intent(context, AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), cache.onBind(intent));
    }

    static <T extends Service> T get(Class<T> type) {
        return type.cast(running.get(type));
    }

    /** Runs an IntentService's work on the calling thread, then delivers the broadcasts it sent. */
    static void handle(Service service, Intent intent) throws Exception {
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
    }

    /** Starts every service the app asked for, in order, until none is left. */
    static void run() throws Exception {
        idle();
        for (Intent i = next(); i != null; i = next()) {
            Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioCacheService.class && i.getAction() == null) continue; // Robolectric records binds too
            Service service = running.containsKey(type) ? running.get(type) : Robolectric.buildService(type, i).create().get();
            if (service instanceof IntentService && !String.valueOf(i.getAction()).endsWith(".action.CANCEL")) {
                handle(service, i);
            }
            else {
                service.onStartCommand(i, 0, 1);
                idle();
            }
        }
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on other threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Collects the actions of the local broadcasts that carry any of the given prefixes. */
    static List<Intent> record(String... actions) {
        newProcess();
        final List<Intent> seen = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

}
