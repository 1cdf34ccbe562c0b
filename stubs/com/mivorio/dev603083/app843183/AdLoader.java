package com.mivorio.dev603083.app843183;

import android.app.Activity;

/**
 * Stand-in for the ad service (no ad network is available): it shows no ad and holds nothing.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Called from a screen's onStop; there is nothing to release. */
    public static void release(Activity activity) {
    }
}
