// Stand-in for the support library's ContextCompat, on the platform Context.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // No fallback to startService below API 26, unlike the library.
        return context.startForegroundService(intent);
    }
}
