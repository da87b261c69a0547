/*
 * Stand-in for Firebase's FirebaseAnalytics: events and the user id are logged under
 * "FirebaseAnalytics" and kept for loggedEvents() / loggedUserId().
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<Pair<String, Bundle>> events = new ArrayList<>();
    private static String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
        events.add(Pair.create(name, params == null ? null : new Bundle(params)));
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
        userId = id;
    }

    /** Host side: events logged so far, oldest first (live list, may be cleared). */
    public static List<Pair<String, Bundle>> loggedEvents() {
        return events;
    }

    /** Host side: the last user id set. */
    public static String loggedUserId() {
        return userId;
    }
}
