// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which cannot reach its
// service here: it only logs the screens the app reports.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i("FirebaseAnalytics", "screen = " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }
}
