/*
 * Each test launches Main, loads skus through a BillingBridge and reads the purchase and product
 * callbacks from NativeShadows.calls. A fresh launch clears the list, so connecting again shows
 * exactly what a new connection reports: an owned purchase until it is consumed, then nothing. The
 * last test recreates the activity and checks that the bridge still works through its retained
 * fragment.
 */
package com.solrarel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.a.c;
import com.solrarel.Game;
import com.solrarel.NativeShadows;
import com.solrarel.deadahead.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {
    /** Launches the game and loads the skus through a new bridge, connected to the store. */
    private static BillingBridge connect(ActivityController<Main> main, String... skus) {
        BillingBridge bridge = new BillingBridge();
        bridge.loadSkus(main.get(), skus);
        // Loading twice is part of the check: at 413 the owned purchase is still reported once, so
        // a repeated load adds no second report.
        bridge.loadSkus(main.get(), skus);
        Game.idle();
        return bridge;
    }

    @Test
    public void aPurchaseIsUnpaidUntilPaidAndOwnedUntilConsumed() {
        BillingBridge bridge = connect(Game.launch(), "sword");
        bridge.purchase("sword");
        Game.idle();
        // An unpaid purchase is reported with a null sku and a null token.
        assertEquals(Collections.singletonList("BillingBridge.e(null, null)"), NativeShadows.calls);

        c.payNextPurchase();
        bridge.purchase("sword");
        Game.idle();
        String bought = NativeShadows.calls.get(1);
        // Cuts the prefix and the closing parenthesis, so "BillingBridge.e(sword, TOKEN)" leaves
        // TOKEN.
        String token = bought.substring("BillingBridge.e(sword, ".length(), bought.length() - 1);

        bridge = connect(Game.launch(), "sword");
        assertEquals(Collections.singletonList(bought), NativeShadows.calls);
        bridge.consume(token);
        // Consuming the same token twice still yields a single g callback.
        bridge.consume(token);
        Game.idle();
        assertEquals(Arrays.asList(bought, "BillingBridge.g(" + token + ", true)"), NativeShadows.calls);

        connect(Game.launch(), "sword");
        assertEquals(Collections.emptyList(), NativeShadows.calls);
    }

    @Test
    public void detailsOfTheSoldSkusComeOnceConnectedAndNoneWhenNoneIsSold() throws Exception {
        c.putProduct("shield", "$1.99", 1990000, "USD");
        ActivityController<Main> main = Game.launch();
        BillingBridge bridge = new BillingBridge();
        bridge.loadSkus(main.get(), new String[]{"shield", "helmet"});
        // The looper's plain idle runs only tasks due now, without moving its clock. The list
        // stays empty, so the details come from delayed work that Game.idle's 100 ms advance
        // reaches.
        shadowOf(Looper.getMainLooper()).idle();
        bridge.queryProductDetails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), NativeShadows.calls);
        Game.idle();
        assertEquals(Collections.singletonList("BillingBridge.f([shield $1.99 1990000 USD])"), NativeShadows.calls);

        // helmet was never put as a product, so no f callback comes at all, not even f([]).
        connect(Game.launch(), "helmet").queryProductDetails();
        Game.idle();
        assertEquals(Collections.emptyList(), NativeShadows.calls);
    }

    @Test
    public void theRetainedFragmentHandsTheNewActivityToTheConnector() {
        ActivityController<Main> main = Game.launch();
        BillingBridge bridge = connect(main, "potion");
        Object fragment = main.get().getFragmentManager().findFragmentByTag("com.solrarel.f");
        main.recreate();
        // The same fragment instance after recreate shows it is retained; the purchase below still
        // reaches the store and reports potion.
        assertSame(fragment, main.get().getFragmentManager().findFragmentByTag("com.solrarel.f"));

        c.payNextPurchase();
        bridge.purchase("potion");
        Game.idle();
        assertEquals(1, NativeShadows.calls.size());
        assertEquals(true, NativeShadows.calls.get(0).startsWith("BillingBridge.e(potion, "));
    }
}
