// Stand-in for the Facebook SDK's settings (short name k): keeps the debug flag and logging
// behaviours it is given and logs each change.
package com.facebook;

import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

public final class k {
    private static final String TAG = "FacebookSdk";
    private static boolean debugEnabled = false;
    private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    /** Turns debug logging on or off. */
    public static synchronized void a(boolean enabled) {
        debugEnabled = enabled;
        Log.d(TAG, "debug logging " + enabled);
    }

    /** Adds a logging behaviour. */
    public static synchronized void a(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
        Log.d(TAG, "logging behaviour added: " + behavior);
    }

    /** Whether debug logging is on. */
    public static synchronized boolean a() {
        return debugEnabled;
    }

    /** The logging behaviours added so far. */
    public static synchronized Set<LoggingBehavior> h() {
        return EnumSet.copyOf(loggingBehaviors);
    }

    /** Whether app events are logged: debug logging on with the APP_EVENTS behaviour. */
    public static synchronized boolean j() {
        return debugEnabled && loggingBehaviors.contains(LoggingBehavior.APP_EVENTS);
    }
}
