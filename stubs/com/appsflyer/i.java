// Stand-in for the AppsFlyer tracking SDK's logger and foreground listener (short name i): the
// static calls log, an instance records an app launch through its f when an activity comes to the
// foreground.
package com.appsflyer;

import android.app.Activity;
import android.util.Log;

public class i {
    private static final String TAG = "AppsFlyer";

    private final f tracker;

    public i(f tracker) {
        this.tracker = tracker;
    }

    /** An activity came to the foreground: the app launch is recorded. */
    void a(Activity activity) {
        tracker.a(activity.getApplicationContext(), null, null);
    }

    public static void a(Throwable throwable) {
        Log.e(TAG, throwable.toString(), throwable);
    }

    public static void b(String message) {
        Log.i(TAG, message);
    }

    public static void c(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.v(TAG, message);
    }
}
