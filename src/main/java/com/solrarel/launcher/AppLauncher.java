/*
 * Checks for and starts other installed apps by package name, using the loader's current activity.
 * isAppInstalled runs on the caller's thread, while launchApp is posted to the main thread. Both
 * count a package as present only when the package manager returns a launch intent for it.
 */
package com.solrarel.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ideaworks3d.marmalade.LoaderAPI;

public class AppLauncher {
    private static final String tag = AppLauncher.class.getSimpleName();
    private static AppLauncher instance = null;
    private static int instanceCount = 0;

    private Handler handler = null;

    public AppLauncher() {
        instance = this;
        instanceCount++;

        handler = new Handler(Looper.getMainLooper());    // Run operations on the main thread.
    }

    public boolean isAppInstalled(String packageUri) {
        Activity activity = LoaderAPI.getActivity();
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity.
        Intent i = activity.getPackageManager().getLaunchIntentForPackage(packageUri);
        return i != null;
    }

    public void launchApp(final String packageUri) {
        handler.post(new Runnable() {
            public final void run() {
                Activity activity = LoaderAPI.getActivity();
                Intent i = activity.getPackageManager().getLaunchIntentForPackage(packageUri);
                // A package without a launch intent is silently ignored.
                if (i != null) {
                    activity.startActivity(i);
                }
            }
        });
    }
}
