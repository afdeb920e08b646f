/*
 * Follows PurchaseTracker through startTracking and trackPurchase by reading the property map
 * g.a().a and the event list f.a().events. Saved properties are written to the appsflyer-data
 * preferences first. A launch event is expected once the activity resumes, and a purchase made
 * after recreate must produce an af_purchase event.
 */
package com.solrarel.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.appsflyer.f;
import com.appsflyer.g;
import com.solrarel.Game;
import com.solrarel.deadahead.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTrackerTest {
    @Test
    public void trackingStartsOnceWithSavedPropertiesAndRecordsLaunchesAndPurchasesMadeAfterEvenAcrossARotation() {
        ActivityController<Main> main = Game.launch();
        main.get().getSharedPreferences("appsflyer-data", 0).edit()
                .putString("savedProperties", "{\"level\":\"7\",\"user\":\"saved\"}").commit();
        // A value set before start wins over the saved one: user stays "set", while level comes
        // from the saved JSON.
        Map<String, Object> props = g.a().a;
        props.put("user", "set");
        List<Map.Entry<String, Map<String, Object>>> events = f.a().events;
        // Events are counted from here because the list belongs to a process-wide instance and may
        // already hold entries.
        int before = events.size();

        PurchaseTracker tracker = new PurchaseTracker();
        // The purchase before startTracking records no event, and the second startTracking leaves
        // key1 in place.
        tracker.trackPurchase("early", "USD", 1000000);
        tracker.startTracking("key1");
        tracker.startTracking("key2");
        Game.idle();
        assertEquals(before, events.size());
        assertEquals("key1", props.get("AppsFlyerKey"));
        assertEquals("7", props.get("level"));
        assertEquals("set", props.get("user"));
        assertNotNull(main.get().getFragmentManager().findFragmentByTag("TrackingFragment"));

        main.pause().resume();
        // Resuming records one event with a null name, which is the app launch.
        assertEquals(before + 1, events.size());
        assertNull(events.get(before).getKey());

        main.recreate();
        tracker.trackPurchase("gem", "EUR", 1990000);
        Game.idle();
        // Two more events follow: a launch from the recreated activity resuming, then the
        // purchase. 1990000 micros divided by 1000000 gives revenue 1.99.
        assertEquals(before + 3, events.size());
        assertEquals("af_purchase", events.get(before + 2).getKey());
        assertEquals(Map.of("af_content_type", "inapp", "af_content_id", "gem", "af_currency", "EUR",
                "af_revenue", 1.99), events.get(before + 2).getValue());
    }
}
