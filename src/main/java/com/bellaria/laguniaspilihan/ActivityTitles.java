/*
 * Builds a title for the activity at an index of the activity_000_classes array by looking up the
 * string resource named after that entry plus "_activity_title"; an entry "Foo" reads
 * Foo_activity_title. An out-of-range index such as -1, or a missing resource, gives the app's
 * label instead.
 */
package com.bellaria.laguniaspilihan;

import android.content.Context;

public class ActivityTitles {
    /** The title of activity_000_classes[index], or the app's name for -1. */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // getIdentifier returns 0 when no string of that name exists, which the next check
            // catches.
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
