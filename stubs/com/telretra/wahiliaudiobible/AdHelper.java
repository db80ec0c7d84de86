package com.telretra.wahiliaudiobible;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it loads no ads and shows nothing, so the
 * screens' ad calls run and their ad area stays empty.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would fill the layout with a banner; the stand-in leaves it empty.
     */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /**
     * Would let the next banner load anew; the stand-in has nothing to reset.
     */
    public static void reset() {
    }
}
