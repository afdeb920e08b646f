/*
 * Connects store billing to native code. Each public call posts its work to a main-thread Handler,
 * which uses a retained, UI-less BillingFragment that owns a BillingConnector. Results travel back
 * through the fragment's PurchaseCallback methods, then through listener into the native methods
 * e, f and g. The static instance, replaced by each constructor call, is the state both sides
 * share, and when it is null a new fragment removes itself. loadSkus is expected to run first,
 * because the posted tasks of purchase, queryProductDetails and consume read fragment, which only
 * loadSkus or the fragment's onCreate assigns.
 */
package com.solrarel.billing;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.android.billingclient.a.f;
import com.android.billingclient.a.g;
import com.android.billingclient.a.i;
import com.android.billingclient.a.j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class BillingBridge {

    private static int instanceCount = 0;

    public static class ProductInfo {
        public String productId;
        public String price;
        public long priceAmountMicros;
        public String priceCurrencyCode;
    }

    /**
     * Each constructor call overwrites this, so the newest bridge receives every fragment
     * callback.
     */
    static BillingBridge instance = null;

    interface BillingListener {
        void onPurchased(String sku, String token);
        void onProductsLoaded(ProductInfo[] products);
        void onConsumed(String purchaseToken, boolean success);
    }

    /**
     * Assigned only in loadSkus; every purchase, product and consume result is delivered through
     * it.
     */
    BillingListener listener = null;
    /**
     * Passes each callback unchanged to the matching native method of the enclosing bridge.
     */
    private final class ListenerAdapter implements BillingListener {

        @Override
        public final void onPurchased(String sku, String token) {
            BillingBridge.this.e(sku, token);
        }

        @Override
        public final void onProductsLoaded(ProductInfo[] products) {
            BillingBridge.this.f(products);
        }

        @Override
        public final void onConsumed(String purchaseToken, boolean success) {
            BillingBridge.this.g(purchaseToken, success);
        }
    }

    private BillingFragment fragment = null;
    /**
     * Bound to the main looper, so fragment transactions and connector calls run on the UI thread
     * whatever thread the caller is on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public BillingBridge() {
        instance = this;
        ++instanceCount;
    }

    /**
     * Always reports the result as unhandled.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Replaces the listener at once. On the UI thread it then reuses the fragment already
     * registered under the tag, such as one retained across an activity restart, or adds a new
     * one, and gives it a copy of skus.
     */
    public void loadSkus(final Activity activity, final String[] skus) {
        listener = new ListenerAdapter();

        // 프래그먼트가 있으면 불러오고, 없으면 새로 붙인다 ==> UI 스레드에서 실행되어야 한다...
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (fragment == null) {
                    fragment = (BillingFragment)activity.getFragmentManager().findFragmentByTag("com.solrarel.f");

                    if (fragment == null) {
                        fragment = new BillingFragment();
                        // commit() is asynchronous, so the new fragment's onCreate runs later and
                        // its billing field stays null until then.
                        activity.getFragmentManager().beginTransaction().add(fragment, "com.solrarel.f").commit();
                    }
                }

                // Copied into an ArrayList so onSaveInstanceState can store it with
                // putStringArrayList.
                fragment.skus = new ArrayList<>(Arrays.asList(skus));
            }
        });
    }

    /**
     * The request is dropped if the fragment has no connector yet. A connector that is not
     * connected parks the SKU itself.
     */
    public void purchase(final String sku) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                if (fragment.billing != null) {
                    fragment.billing.launchPurchase(sku);
                }
            }
        });
    }

    public void queryProductDetails() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                final BillingFragment frag = fragment;

                if (frag.billing != null) {
                    frag.billing.queryProductDetails(frag.skus, new j() {
                        @Override
                        public final void a(i.a skuDetailsResult) {
                            // a query that is already running is answered with null
                            if (instance != null && skuDetailsResult != null) {
                                // Only four fields of each result are copied.
                                List<ProductInfo> products = new ArrayList<>();
                                for (i productDetails : skuDetailsResult.a) {
                                    ProductInfo info = new ProductInfo();
                                    info.productId = productDetails.a.optString("productId");
                                    info.price = productDetails.a.optString("price");
                                    info.priceAmountMicros = productDetails.a.optLong("price_amount_micros");
                                    info.priceCurrencyCode = productDetails.a.optString("price_currency_code");
                                    products.add(info);
                                }

                                // An empty result sends no onProductsLoaded call at all.
                                if (products.size() > 0) {
                                    // Goes through the current static instance, which may be a
                                    // newer bridge than the one that started the query.
                                    instance.listener.onProductsLoaded(products.toArray(new ProductInfo[0]));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A token already in pendingTokens returns early with no callback. Nothing here removes a
     * token, so each token is consumed at most once per connector.
     */
    public void consume(final String token) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                final BillingFragment frag = fragment;

                final BillingConnector connector = frag.billing;
                if (connector.pendingTokens == null) {
                    connector.pendingTokens = new HashSet<>();
                } else if (connector.pendingTokens.contains(token)) {
                    return;
                }
                connector.pendingTokens.add(token);

                // The result code is passed unchanged to the fragment's onConsumeFinished, which
                // turns it into success or failure.
                f listener = new f() {
                    @Override
                    public final void a(String purchaseToken, int code) {
                        connector.callback.onConsumeFinished(purchaseToken, code);
                    }
                };

                connector.billingClient.a(token, listener);
            }
        });
    }

    public native void e(String sku, String token);
    public native void f(ProductInfo[] products);
    public native void g(String purchaseToken, boolean success);

    // ----------------------------------------------------------------------------------------------------
    public static class BillingFragment extends Fragment implements BillingConnector.PurchaseCallback {
        public static final String TAG = BillingBridge.BillingFragment.class.getSimpleName();

        /**
         * Set by loadSkus or restored from saved state. onPurchasesUpdated reports only purchases
         * whose SKU is in this list.
         */
        ArrayList<String> skus;
        /**
         * Created in onCreate only when a bridge exists, and cleared in onDestroy.
         */
        BillingConnector billing = null;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            updateActivity();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            updateActivity();
        }

        /**
         * Called from both onAttach overloads. On the first attach billing is still null, because
         * onCreate comes after onAttach. On a retained fragment's reattach it hands the connector
         * the new activity, and a repeated call launches no SKU twice because setActivity clears
         * the parked SKU first.
         */
        private void updateActivity() {
            if (BillingBridge.instance == null) {
                getActivity().getFragmentManager().beginTransaction().remove(this).commit();
            } else {
                if (billing != null) {
                    billing.setActivity(getActivity());
                }
            }
        }

        @Override
        public void onDetach() {
            // With no activity, launchPurchase parks the SKU instead of launching it.
            if (billing != null) {
                billing.setActivity(null);
            }
            super.onDetach();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A retained instance keeps the connector and its connection across activity
            // re-creation, so onCreate does not run again for it.
            setRetainInstance(true);

            if (BillingBridge.instance == null) {
                // noop
            } else {
                if (savedInstanceState != null) {
                    skus = savedInstanceState.getStringArrayList("mSkus");
                }

                // billing을 생성해 둔다.
                if (BillingBridge.instance.fragment == null) {
                    // The bridge is given this fragment only when it has none, so a fragment
                    // already assigned by loadSkus keeps its place.
                    BillingBridge.instance.fragment = this;
                }

                // getActivity() is set here because onAttach came first, and the connector throws
                // on a null activity.
                billing = new BillingConnector(getActivity(), this);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putStringArrayList("mSkus", skus);
        }

        @Override
        public void onDestroy() {
            if (billing != null) {
                // Drops both references after ending the client, so no later call reaches it.
                if (billing.billingClient != null && billing.billingClient.a()) {
                    billing.billingClient.b();
                    billing.billingClient = null;
                }

                billing = null;
            }

            if (BillingBridge.instance != null) {
                // The bridge's pointer is cleared only if it still names this fragment, so a newer
                // fragment stays registered.
                if (BillingBridge.instance.fragment == this) {
                    BillingBridge.instance.fragment = null;
                }
            }
            super.onDestroy();
        }

        @Override
        public final void onPurchasesUpdated(List<g> purchases) {
            BillingBridge bridge = BillingBridge.instance;
            if (bridge != null) {
                if (purchases == null) {
                    bridge.listener.onPurchased(null, null);
                } else {
                    for (g purchase : purchases) {
                        int state = purchase.c.optInt("purchaseState");
                        if (state == 0) {
                            if (skus.contains(purchase.a())) {
                                bridge.listener.onPurchased(purchase.a, purchase.b);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onConsumeFinished(String purchaseToken, int result) {
            boolean success = false;

            if (result == 0 || result == 4 || result == 8) {
                success = true;
            }

            BillingBridge bridge = BillingBridge.instance;
            if (bridge != null) {
                bridge.listener.onConsumed(purchaseToken, success);
            }
        }
    }
}
