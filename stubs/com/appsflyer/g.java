// Stand-in for the AppsFlyer tracking SDK's property store (short name g).
package com.appsflyer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class g {
    private static final g INSTANCE = new g();

    /** The properties, by key. */
    public final Map<String, Object> a = new ConcurrentHashMap<String, Object>();

    /** Whether the saved properties have been loaded. */
    public boolean e = false;

    public static g a() {
        return INSTANCE;
    }
}
