// Stand-in for Firebase Crashlytics, a crash-report service (not served by the registry).
// Only the members the app calls; they log what a report would carry.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        Log.i("Crashlytics", "Custom key " + key + " = " + value);
    }
}
