// Stand-in for Firebase's FirebaseApp (com.google.firebase): holds the app context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp app;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Replaces the stored app on every call; Firebase keeps the existing default app.
     */
    public static FirebaseApp initializeApp(Context context) {
        app = new FirebaseApp(context.getApplicationContext());
        return app;
    }

    public static FirebaseApp getInstance() {
        if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }
}
