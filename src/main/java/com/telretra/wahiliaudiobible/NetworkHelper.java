/*
 * Answers static queries about network and external storage, relying on a context stored once at
 * startup.
 */
package com.telretra.wahiliaudiobible;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Connectivity and storage checks for downloads. The application context is set once by
 * {@link AudioApplication} when the process starts.
 */
public final class NetworkHelper {
    static Context appContext;

    private NetworkHelper() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the given one, so the static field doesn't
        // hold an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * True when a network connection is up. Without a context nothing can be checked, and false
     * is returned.
     */
    public static boolean isOnline() {
        // Before init runs, every call reports offline.
        if (appContext == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isStorageAvailable() {
        // A read-only mount is not MEDIA_MOUNTED and so counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
