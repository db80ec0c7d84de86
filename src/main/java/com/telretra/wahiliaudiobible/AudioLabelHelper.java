/*
 * Looks up screens by index in R.array.activity_000_classes and reads their manifest labels
 * through the PackageManager, falling back to the app's label.
 */
package com.telretra.wahiliaudiobible;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Names the app's screens by their place in R.array.activity_000_classes.
 */
public final class AudioLabelHelper {
    private AudioLabelHelper() {
    }

    /**
     * The screen's index in R.array.activity_000_classes, or -1 when it is not listed.
     */
    public static int getDefaultLabelId(Activity activity) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // Compares full runtime class names, so a subclass of a listed class is not found.
        return Arrays.asList(classes).indexOf(activity.getClass().getName());
    }

    /**
     * The label of the screen at that index, or the app's label for an index that names none.
     */
    public static String getLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager manager = context.getPackageManager();
        // Example: getLabel(context, getDefaultLabelId(activity)) for an unlisted screen passes -1
        // and returns the app's label.
        if (index >= 0 && index < classes.length) {
            try {
                return manager.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(manager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(manager).toString();
    }
}
