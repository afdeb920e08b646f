package com.solrarel.j;

import android.os.Handler;
import android.os.Looper;

import com.facebook.LoggingBehavior;
import com.facebook.k;

// AnalyticsHelper class for tracking analytics in the app.
public class AnalyticsHelper {

    // Checks if init call was already done.
    private static boolean enabled = false;

    // Handler run on UI thread.
    private Handler handler = new Handler(Looper.getMainLooper());

    /** Configures the Facebook SDK once. */
    public void configure(final boolean enableDebugLogging) {
        // Runs on the main thread, and enabled is static, so only the first call in the process
        // takes effect. Later debug flags are ignored.
        handler.post(new Runnable() {
                 @Override
                 public void run() {
                     if(!enabled) {
                         enabled = true;
                         k.a(enableDebugLogging);

                         // Log app events when debug logging is enabled.
                         if(enableDebugLogging) {
                             k.a(LoggingBehavior.APP_EVENTS);
                         }
                     }
                 }
             });
    }
}
