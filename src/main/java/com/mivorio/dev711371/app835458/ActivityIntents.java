/*
 * Maps activity class names to their position in the home entry array, turns a position into a
 * display title through a string resource found by name, and builds the intent that opens an
 * entry's screen. Every lookup reads the array again from resources, so the array's order alone
 * defines the ids.
 */
package com.mivorio.dev711371.app835458;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/** The home screen's entries (R.array.activity_000_classes): their indices, labels and intents. */
public final class ActivityIntents {
    private ActivityIntents() {
    }

    /** This screen's index among the home entries, -1 if it is none. */
    public static int getActivityId(Activity activity) {
        return getActivityId(activity, activity.getClass().getName());
    }

    public static int getActivityId(Context context, String className) {
        // indexOf compares with equals, so the name must match an entry exactly, and a duplicated
        // entry resolves to its first position.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The entry's <SimpleName>_activity_title, or the app name for -1. */
    public static String getAppName(Context context, int id) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (id < 0 || id >= names.length) {
            return context.getString(R.string.app_name);
        }
        // For an entry a.b.Player the last dot precedes Player, so simpleName is Player; an entry
        // without a dot stays whole, since -1 plus 1 is 0.
        String simpleName = names[id].substring(names[id].lastIndexOf('.') + 1);
        int resId = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
        // getIdentifier returns 0 when no such string exists, and the bare simple name is shown
        // instead.
        return resId != 0 ? context.getString(resId) : simpleName;
    }

    /** Opens the screen, or brings back its instance already in the task (Up to a list) and closes those above it. */
    public static Intent createIntent(Context context, Class<?> activityClass) {
        return new Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
