/*
 * Stand-in for androidx.core's ContextCompat: the platform call it wraps on current Android.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
