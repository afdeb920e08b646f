// Stand-in for the Play Billing library's client (short name c) and the store behind it. The store
// is kept for the whole process, posts its answers to the main looper, and answers unpaid: a
// purchase flow ends with a non-zero code and no purchase. Only a test's own call may add products
// to its catalog (putProduct) or let the next purchase be paid (payNextPurchase).
package com.android.billingclient.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class c extends b {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_NOT_OWNED = 8;
    /** Binding to the store takes a moment: setup finishes this long after a connect. */
    static final long CONNECT_MILLIS = 100;

    private static final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, g> owned = new LinkedHashMap<String, g>();
    private static boolean nextPurchasePaid = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final h purchasesListener;
    private boolean connected = false;

    public c(Context context, h purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Test call: the store sells this product. */
    public static synchronized void putProduct(String sku, String price, long priceAmountMicros, String currencyCode) throws JSONException {
        JSONObject details = new JSONObject();
        details.put("productId", sku);
        details.put("price", price);
        details.put("price_amount_micros", priceAmountMicros);
        details.put("price_currency_code", currencyCode);
        catalog.put(sku, details);
    }

    /** Test call: the next purchase flow is paid. */
    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    @Override
    public void a(final d listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.a(OK);
            }
        }, CONNECT_MILLIS);
    }

    @Override
    public g.a a(String skuType) {
        synchronized (c.class) {
            return new g.a(new ArrayList<g>(owned.values()));
        }
    }

    @Override
    public void a(Activity activity, final e params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                g purchase = null;
                synchronized (c.class) {
                    if (nextPurchasePaid) {
                        nextPurchasePaid = false;
                        purchase = new g(params.a, UUID.randomUUID().toString());
                        owned.put(purchase.b, purchase);
                    }
                }
                if (purchase == null) {
                    purchasesListener.a(USER_CANCELED, null);
                } else {
                    purchasesListener.a(OK, Collections.singletonList(purchase));
                }
            }
        });
    }

    @Override
    public void a(String skuType, final List<String> skus, final j listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<i> details = new ArrayList<i>();
                synchronized (c.class) {
                    for (String sku : skus) {
                        if (catalog.containsKey(sku)) {
                            details.add(new i(catalog.get(sku)));
                        }
                    }
                }
                listener.a(new i.a(details));
            }
        });
    }

    @Override
    public void a(final String purchaseToken, final f listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean consumed;
                synchronized (c.class) {
                    consumed = owned.remove(purchaseToken) != null;
                }
                listener.a(purchaseToken, consumed ? OK : ITEM_NOT_OWNED);
            }
        });
    }

    @Override
    public boolean a() {
        return connected;
    }

    @Override
    public void b() {
        connected = false;
    }
}
