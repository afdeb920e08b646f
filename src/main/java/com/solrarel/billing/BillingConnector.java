/*
 * Holds one billing client for one fragment: the constructor builds the client and starts
 * connecting at once. A product query or purchase that arrives before the connection is ready is
 * parked in pendingSkuList/pendingCallback or pendingSku, and the a(int) override replays it when
 * status 0 arrives. The flags connecting, connected and querying allow one connection attempt and
 * one product query at a time. Purchase lists and consume codes go to the PurchaseCallback given
 * at construction.
 */
package com.solrarel.billing;

import android.app.Activity;

import com.android.billingclient.a.c;
import com.android.billingclient.a.d;
import com.android.billingclient.a.e;
import com.android.billingclient.a.g;
import com.android.billingclient.a.h;
import com.android.billingclient.a.i;
import com.android.billingclient.a.j;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class BillingConnector implements d, h {

    private static final String TAG = BillingConnector.class.getSimpleName();

    interface PurchaseCallback {
        void onPurchasesUpdated(List<g> purchases);
        void onConsumeFinished(String purchaseToken, int result);
    }

    /**
     * Set to null by the fragment's onDestroy after it ends the client.
     */
    com.android.billingclient.a.b billingClient;
    private boolean connecting = false;
    private boolean connected = false;
    private boolean querying = false;
    private List<String> pendingSkuList = null;
    private j pendingCallback = null;
    private String pendingSku = null;
    private Activity activity = null;
    /**
     * Created lazily by the bridge's consume and used there to skip repeated tokens.
     */
    Set<String> pendingTokens;
    final PurchaseCallback callback;

    BillingConnector(Activity activity, PurchaseCallback callback) {
        if (activity == null) {
            throw new NullPointerException("activity");
        }

        this.callback = callback;
        this.activity = activity;

        com.android.billingclient.a.b.a builder = new com.android.billingclient.a.b.a(activity);
        builder.b = this;

        if (builder.a == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }

        if (builder.b == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }

        billingClient = new c(builder.a, builder.b);
        startConnection();
    }

    /**
     * A non-null activity on a live connection launches any parked SKU. The SKU is cleared before
     * launching, so it is never launched twice.
     */
    final void setActivity(Activity activity) {
        this.activity = activity;

        if (activity != null && connected && pendingSku != null) {
            String sku = pendingSku;
            pendingSku = null;
            launchPurchase(sku);
        }
    }

    /**
     * Skips the request while an attempt is pending or a connection exists. A failed attempt
     * clears connecting, so the next request retries.
     */
    private void startConnection() {
        if (!connected && !connecting) {
            connecting = true;
            billingClient.a(this);
        }
    }

    /**
     * Resets every flag and drops a parked query, but a parked pendingSku survives and launches
     * after the next successful connect.
     */
    @Override
    public final void a() {
        connecting = false;
        connected = false;
        querying = false;
        pendingSkuList = null;
        pendingCallback = null;
    }

    @Override
    public final void a(int status) {
        connecting = false;
        if (status == 0) {
            connected = true;

            // On each successful connect, this list goes through a(0, ...) exactly like a purchase
            // update, so the fragment reports it too.
            g.a purchasesResult = billingClient.a("inapp");
            a(0, purchasesResult.a);

            if (pendingSkuList != null) {
                queryProductDetails(pendingSkuList, pendingCallback);
                pendingSkuList = null;
                pendingCallback = null;
            }

            if (activity != null && pendingSku != null) {
                // Connected with an activity, so launchPurchase launches rather than parking
                // again.
                launchPurchase(pendingSku);
                pendingSku = null;
            }
        } else {
            connected = false;
        }
    }

    /**
     * Only status 0 passes the list on; every other status sends null.
     */
    @Override
    public final void a(int status, List<g> purchases) {
        if (status == 0) {
            callback.onPurchasesUpdated(purchases);
        } else if (status == 1) {
            callback.onPurchasesUpdated(null);
        }
        // Handle any other error codes.
        else {
            callback.onPurchasesUpdated(null);
        }
    }

    /**
     * Without a connection or an activity the SKU is parked, replacing any earlier one, and it
     * launches later from a(int) or setActivity.
     */
    final void launchPurchase(String sku) {
        if (!connected || activity == null) {
            pendingSku = sku;
            startConnection();
        } else {
            e.a builder = new e.a();
            builder.a.a = sku;
            builder.a.b = "inapp";
            e flowParams = builder.a;
            this.billingClient.a(this.activity, flowParams);
        }
    }

    final void queryProductDetails(List<String> skuList, final j listener) {
        // querying is set before the request and cleared in its callback, so a second query
        // meanwhile gets null at once.
        if (this.querying) {
            listener.a(null);
        } else if (!connected) {
            // 임시 저장
            pendingSkuList = new ArrayList<>(skuList);
            pendingCallback = listener;
            startConnection();
        } else {
            querying = true;

            this.billingClient.a("inapp", skuList, new j() {
                @Override
                public final void a(i.a skuDetailsResult) {
                    querying = false;
                    listener.a(skuDetailsResult);
                }
            });
        }
    }
}
