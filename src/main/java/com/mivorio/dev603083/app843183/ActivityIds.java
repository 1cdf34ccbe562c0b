/*
 * Maps this app's screens to ids and names through the package manager: getId reads the labelRes
 * of the activity's manifest entry, and getName turns an id back into text, falling back to the
 * application label.
 */
package com.mivorio.dev603083.app843183;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A screen's id is the label resource its manifest entry gives it; its name is that label. 0 stands
 * for a screen without a label of its own, named by the app's label.
 */
public final class ActivityIds {

    private ActivityIds() {
    }

    /** The id of the given screen. */
    public static int getId(Context context) {
        // Works when the context is one of this app's activities; any other class name finds no
        // manifest entry and yields 0.
        return getId(context, context.getClass().getName());
    }

    /** The id of the screen of this app with the given class name; 0 when it has no label. */
    public static int getId(Context context, String className) {
        try {
            return context.getPackageManager()
                    .getActivityInfo(new ComponentName(context.getPackageName(), className), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The display name of the screen with the given id. */
    public static String getName(Context context, int id) {
        if (id != 0 && id != -1) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
