// Stand-in for the AppsFlyer tracking SDK's main class (short name f): stores properties and keeps
// every recorded event in memory, in the order recorded.
package com.appsflyer;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f {
    private static final f INSTANCE = new f();

    /** The foreground listener, set once tracking has started. */
    public i g_2 = null;

    /** Recorded events: the event name (null for an app launch) and its values. */
    public final List<Map.Entry<String, Map<String, Object>>> events = Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, Object>>>());

    public static f a() {
        return INSTANCE;
    }

    /** Stores a property. */
    public static void a(String key, String value) {
        g.a().a.put(key, value);
    }

    /** Records an event; a null name records the app launch. */
    public void a(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = eventValues == null ? new HashMap<String, Object>() : new HashMap<String, Object>(eventValues);
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(eventName, values));
        i.b((eventName == null ? "app launch" : "event " + eventName) + " " + values);
    }
}
