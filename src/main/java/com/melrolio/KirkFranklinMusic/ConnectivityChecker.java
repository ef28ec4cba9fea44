/*
 * Answers whether the app can fetch and store downloads: isDownloadAllowed needs both a connected
 * active network and a writable files directory, each read through
 * AndromoApplication.getAppContext().
 */
package com.melrolio.KirkFranklinMusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so the answer is false rather than a
        // crash.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** The app's files, where the cache lives, can be written. */
    public static boolean isStorageReady() {
        return AndromoApplication.getAppContext().getFilesDir().canWrite();
    }

    public static boolean isDownloadAllowed() {
        return isOnline() && isStorageReady();
    }

}
