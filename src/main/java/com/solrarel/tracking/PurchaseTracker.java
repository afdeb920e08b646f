/*
 * Reports in-app purchases through classes from the com.appsflyer package, doing all work on the
 * main thread. startTracking must come first: its first run calls initSdk with the key and adds a
 * retained TrackingFragment, and later runs do nothing. trackPurchase builds an af_purchase event
 * from product, currency and micro-unit price and sends it only while a fragment is linked to the
 * tracker. The fragment relinks itself across detach, reattach and destroy, and removes itself
 * when no tracker exists.
 */
package com.solrarel.tracking;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.f;
import com.appsflyer.g;
import com.appsflyer.i;
import com.appsflyer.p;
import com.appsflyer.s;
import com.ideaworks3d.marmalade.LoaderAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseTracker {
    private static final String tag = PurchaseTracker.class.getSimpleName();
    private static PurchaseTracker instance = null;
    private static int instanceCount = 0;

    private TrackingFragment fragment = null;      // Fragment that handles reporting to the tracking SDK.
    /**
     * Set on the first startTracking run, so later calls, even with a different key, do nothing.
     */
    private boolean started = false;
    private Handler handler = null;

    public PurchaseTracker() {
        instance = this;
        instanceCount++;

        handler = new Handler(Looper.getMainLooper());    // Run purchase tracking operations on the main thread.
    }

    public void startTracking(final String key) {
        handler.post(new Runnable() {
            public final void run() {
                if (!started) {
                    started = true;
                    Activity activity = LoaderAPI.getActivity();
                    if (fragment == null) {
                        fragment = new TrackingFragment();
                        // initSdk runs before the fragment is added; commit is asynchronous, so
                        // the fragment attaches afterwards.
                        TrackingFragment.initSdk(activity, key);
                        activity.getFragmentManager().beginTransaction().add(fragment, TrackingFragment.tag).commit();
                    }
                }
            }
        });
    }

    public void trackPurchase(final String productId, final String currencyCode, final long micros) {
        handler.post(new Runnable() {
            public final void run() {
                // Purchases reported before startTracking, or after the fragment has been destroyed,
                // are dropped rather than queued.
                if (fragment != null) {
                    // Each event map is built fresh per purchase and sent both as JSON text and as
                    // the map itself.
                    Map<String, Object> purchaseEvent = new HashMap<String, Object>();
                    purchaseEvent.put("af_content_type", "inapp");
                    purchaseEvent.put("af_content_id", productId);
                    purchaseEvent.put("af_currency", currencyCode);
                    // Dividing by a double literal keeps the fraction: 4990000 micros gives 4.99,
                    // whereas integer division would give 4.
                    purchaseEvent.put("af_revenue", micros / 1000000.);// Whole units, as opposed to micros.

                    final f appsFlyer = f.a();
                    Activity activity = fragment.getActivity();
                    JSONObject eventJson = new JSONObject(purchaseEvent);
                    s.a().a("trackEvent", "af_purchase", eventJson.toString());
                    appsFlyer.a(activity, "af_purchase", purchaseEvent);
                }
            }
        });
    }

    /** Retained fragment that starts the tracking SDK and keeps a reference for purchase reporting. */
    public static class TrackingFragment extends Fragment {
        public static final String tag = TrackingFragment.class.getSimpleName();

        /**
         * Passes the key to the SDK classes, then, while g_2 is unset, loads saved properties and
         * registers activity lifecycle callbacks or makes a single direct call depending on API
         * level.
         */
        static void initSdk(final Activity activity, final String devKey) {
            final f appsFlyer = f.a();
            final Application application = activity.getApplication();

            s.a().a("startTracking", devKey);
            i.b("Build Number: 333");
            f.a("AppsFlyerKey", devKey);
            i.e(devKey);

            // On API 14 and up g_2 is assigned below, so later calls skip this block; below that
            // it stays null and the block repeats.
            if (appsFlyer.g_2 == null) {
                g dataStore = g.a();
                Context ctx = application.getApplicationContext();
                // load saved properties
                if (!dataStore.e) {
                    // Mode 0 is MODE_PRIVATE; a missing entry yields null and nothing is loaded.
                    String savedProperties = ctx.getSharedPreferences("appsflyer-data", 0)
                            .getString("savedProperties", null);
                    if (savedProperties != null) {
                        i.c("Loading properties..");
                        try {
                            JSONObject properties = new JSONObject(savedProperties);
                            Iterator<String> keys = properties.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Keys already present in dataStore.a are kept; saved values only
                                // fill gaps.
                                if (dataStore.a.get(key) == null) {
                                    dataStore.a.put(key, properties.getString(key));
                                }
                            }
                            // Set only after a full parse, so a JSONException leaves it false and
                            // the load is tried again on the next call.
                            dataStore.e = true;
                        } catch (JSONException e) {
                            i.a(e);
                        }
                        i.c("Done loading properties: " + dataStore.e);
                    }
                }
                // From Ice Cream Sandwich, activity lifecycle callbacks are registered. Below that,
                // the launch is reported once, directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    p.a();
                    appsFlyer.g_2 = new i(appsFlyer);
                    p.b().b = appsFlyer.g_2;
                    // Registered on the application, so the callbacks cover every activity, not
                    // just this one.
                    application.registerActivityLifecycleCallbacks(p.a);
                } else {
                    i.d("SDK<14 call trackAppLaunch manually");
                    appsFlyer.a(application.getApplicationContext(), null, null);
                }
            }
        }

        public TrackingFragment() {
            super();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            removeIfOrphaned();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            removeIfOrphaned();
        }

        /**
         * Removes the fragment when no tracker exists; otherwise it relinks an unlinked tracker.
         */
        private void removeIfOrphaned() {
            // If the activity is no longer accessible, instance will be null and the presence of the fragment is no longer required.
            if (instance == null) {
                getActivity().getFragmentManager().beginTransaction().remove(this).commit();
            } else if (instance.fragment == null) {
                // onDetach let go of a retained fragment; onCreate does not run again when it is
                // reattached after a configuration change, so it is adopted here.
                instance.fragment = this;
            }
        }

        @Override
        public void onDetach() {
            if (instance != null) {
                // Only this fragment's own link is cleared, so a different fragment already linked
                // stays in place.
                if (instance.fragment == this) {
                    instance.fragment = null;
                }
            }

            super.onDetach();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Retaining the fragment keeps it across configuration changes; onAttach links it to the
            // tracker again.
            setRetainInstance(true);

            if (instance != null) {
                // The first fragment created while the tracker is unlinked wins; later ones leave
                // the link alone.
                if (instance.fragment == null) {
                    instance.fragment = this;
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
        }

        @Override
        public void onDestroy() {
            if (instance != null) {
                // Same rule as onDetach: only a link to this fragment is cleared.
                if (instance.fragment == this) {
                    instance.fragment = null;
                }
            }

            super.onDestroy();
        }
    }
}
