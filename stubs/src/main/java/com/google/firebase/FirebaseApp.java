// Stand-in for Firebase core (com.google.firebase.FirebaseApp): initializeApp makes the one
// default app and logs it; there is no Firebase project behind it.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context application;

    private FirebaseApp(Context application) {
        this.application = application;
    }

    // One default app per application, i.e. per process (Robolectric gives each test a new one).
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Unlike Firebase, which gives null without options, this always builds an app.
        if (defaultApp == null || defaultApp.application != context.getApplicationContext()) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
            Log.i("FirebaseApp", "Default FirebaseApp initialized for " + context.getPackageName());
        }
        return defaultApp;
    }
}
