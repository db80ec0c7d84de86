/*
 * Runs once per process before any screen or service, so AudioCacheMap can read
 * NetworkHelper.appContext.
 */
package com.telretra.wahiliaudiobible;

import android.app.Application;

/**
 * The app's process-wide start: gives {@link NetworkHelper} the application context.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkHelper.init(this);
    }
}
