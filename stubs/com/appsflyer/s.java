// Stand-in for the AppsFlyer tracking SDK's API call log (short name s).
package com.appsflyer;

import java.util.Arrays;

public class s {
    private static final s INSTANCE = new s();

    public static s a() {
        return INSTANCE;
    }

    /** Logs an API call with its arguments. */
    public void a(String call, String... args) {
        i.c("API call " + call + " " + Arrays.toString(args));
    }
}
