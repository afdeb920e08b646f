/*
 * Checks that the first AnalyticsHelper.configure(true) turns on k's debug flag and APP_EVENTS
 * behaviour only after Game.idle. A later configure(false) leaves the debug flag on.
 */
package com.solrarel.j;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.k;
import com.solrarel.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {
    @Test
    public void theFirstConfigureOnTheMainThreadTurnsOnDebugAppEventsAndLaterOnesChangeNothing() {
        new AnalyticsHelper().configure(true);
        assertFalse(k.a());
        Game.idle();
        assertTrue(k.j());

        new AnalyticsHelper().configure(false);
        Game.idle();
        assertTrue(k.a());
    }
}
