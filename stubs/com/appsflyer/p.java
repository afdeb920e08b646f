// Stand-in for the AppsFlyer tracking SDK's activity lifecycle tracker (short name p): tells its
// listener when an activity resumes.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class p implements Application.ActivityLifecycleCallbacks {
    /** The tracker, once created. */
    public static p a = null;

    /** Told when an activity resumes. */
    public i b = null;

    public static void a() {
        a = new p();
    }

    public static p b() {
        return a;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (b != null) {
            b.a(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
