// Stand-in for the ad service (stubs/): no ad network can be had here, so it shows no ad.
package com.mivorio.dev603083.app843183;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (no ad network is available): it shows no ad and holds nothing.
 * The banner leaves its layout empty, and the interstitial runs the launch task at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would put a banner into the screen's contentAdLayout; the layout stays empty. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would show an interstitial before the launch; the task runs at once. */
    public static void showInterstitial(Activity activity, ActivityLaunchTask launchTask) {
        launchTask.run();
    }

    /** Called from a screen's onRestart; there is no interstitial to reset. */
    public static void resetInterstitial() {
    }

    /** Called from a screen's onStop; there is nothing to release. */
    public static void release(Activity activity) {
    }
}
