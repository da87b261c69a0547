// Stand-in for Firebase's FirebaseCrashlytics: sending is logged under "FirebaseCrashlytics" and counted.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static int sends;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void sendUnsentReports() {
        sends++;
        Log.i("FirebaseCrashlytics", "sendUnsentReports: unsent reports sent");
    }

    /** Host side: how many times sendUnsentReports has run. */
    public static int sendUnsentReportsCount() {
        return sends;
    }
}
