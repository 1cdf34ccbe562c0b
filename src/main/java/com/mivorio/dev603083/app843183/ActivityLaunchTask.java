/*
 * Wraps one startActivity call as a Runnable, keeping the activity and intent until it runs, so
 * the launch can be deferred and run by whoever holds the task.
 */
package com.mivorio.dev603083.app843183;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run; handed to AdLoader, whose interstitial may run it later.
 */
public class ActivityLaunchTask implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLaunchTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
