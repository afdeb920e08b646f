/*
 * Bridges a native game layer to the Unity Ads SDK. Public methods called from native code post
 * work to a main-thread handler, which initializes the SDK once, attaches a headless retained
 * fragment and shows ads. SDK events arrive on the extended listener, which records a clicked
 * placement in SharedPreferences and relays every event through the AdCallbacks object to the
 * native methods. The static instance field is shared with AdFragment, whose lifecycle callbacks
 * set and clear the manager's fragment reference. showAd does nothing until a fragment is held,
 * which initAds or a fragment's own lifecycle arranges.
 */
package com.solrarel.h;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

@SuppressWarnings("unused")
public class RewardedAdManager {

    /**
     * Overwritten by every constructor call, so the most recently built manager wins. AdFragment
     * reads it for the listener and for adoption, so a manager must exist before the SDK is
     * initialized.
     */
    private static RewardedAdManager instance = null;
    private static int instanceCount = 0;

    private SharedPreferences prefs = null;
    /**
     * In-memory copy of the "pendingRewardPlacementId" preference. A click sets it, and a finish
     * or consumePendingPlacement clears it. showAd clears only this copy and leaves the stored
     * preference in place.
     */
    private String pendingPlacementId = null;

    /**
     * Bound to the main looper, so the runnables in initAds and showAd run on the UI thread
     * whatever thread native code calls from. initialized and fragment are changed there.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private AdFragment fragment = null;

    public RewardedAdManager() {
        instance = this;
        instanceCount++;

        // Keeps the placement id of a clicked ad in case the app is killed while watching it,
        // so the result can still be handled when the app restarts.
        prefs = LoaderAPI.getActivity().getSharedPreferences("com.solrarel.h", Activity.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------------------------------------
    // UnityAds code.
    // ---------------------------------------------------------------------------------------------

    interface AdCallbacks {
        void onPlacementReady(String placementId, boolean ready);
        void onAdStart(String placementId);
        void onAdFinish(String placementId, boolean completed);
        void onAdClick(String placementId);
    }

    /**
     * Relays each SDK event to the native method with the same arguments, so the listener below
     * never calls native code directly.
     */
    private AdCallbacks callbacks = new AdCallbacks() {
        @Override
        public final void onPlacementReady(String placementId, boolean ready) {
            c(placementId, ready);
        }

        @Override
        public final void onAdStart(String placementId) {
            d(placementId);
        }

        @Override
        public final void onAdFinish(String placementId, boolean completed) {
            e(placementId, completed);
        }

        @Override
        public final void onAdClick(String placementId) {
            b(placementId);
        }
    };

    private IUnityAdsListener adListener = new IUnityAdsExtendedListener() {
        @Override
        public final void onUnityAdsClick(String placementId) {
            // Store the placement id in SharedPreferences to last across app restarts.
            pendingPlacementId = placementId;
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process already sees the id.
            prefs.edit().putString("pendingRewardPlacementId", placementId).apply();

            callbacks.onAdClick(placementId);
        }

        @Override
        public final void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
            // Reports true only when the new state is READY. Every other state, for example
            // NOT_AVAILABLE, is sent as not ready.
            callbacks.onPlacementReady(placementId, newState == UnityAds.PlacementState.READY);
        }

        @Override
        public final void onUnityAdsReady(String placementId) {
            // Does nothing.
        }

        @Override
        public final void onUnityAdsStart(String placementId) {
            callbacks.onAdStart(placementId);
        }

        @Override
        public final void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // Clear prefs, we are not watching an ad anymore.
            pendingPlacementId = null;
            // Removed for every finish state, skipped or errored included, so a restart after any
            // finished ad finds no pending placement.
            prefs.edit().remove("pendingRewardPlacementId").apply();

            // Only COMPLETED counts as completed. SKIPPED and ERROR both report false.
            callbacks.onAdFinish(placementId, finishState == UnityAds.FinishState.COMPLETED);
        }

        @Override
        public final void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String msg) {
        }
    };

    public static native void b(String placementId);
    public static native void c(String placementId, boolean ready);
    public static native void d(String placementId);
    public static native void e(String placementId, boolean completed);

    static public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Claims no activity result: false is returned for every request code.
        return false ;
    }

    private boolean initialized = false;
    public void initAds(String gameId, boolean testmodeEnabled) {
        // Used to manage the callback after the user clicks on an ad.
        // Ensures correctness if the app is killed while watching the ad.
        pendingPlacementId = prefs.getString("pendingRewardPlacementId", null);

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Makes repeat initAds calls no-ops for this manager. If a fragment was already
                // adopted, neither the SDK initialization nor the fragment add runs.
                if (!initialized) {
                    initialized = true;

                    Activity activity = LoaderAPI.getActivity();
                    if (fragment == null) {
                        fragment = new AdFragment();
                        // Must follow the manager's construction, because initialize passes
                        // instance.adListener to the SDK.
                        AdFragment.initialize(activity, gameId, testmodeEnabled);
                        activity.getFragmentManager().beginTransaction().add(fragment, "com.solrarel.h.fragment").commit();
                    }
                }
            }
        });
    }

    public void showAd(final String placementId) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Forget any pending placement.
                pendingPlacementId = null;
                if (fragment != null) {
                    // For a placement that is not ready, start and an uncompleted finish are sent
                    // back to back. Native code then sees the same sequence as an unrewarded ad.
                    if (!UnityAds.isReady(placementId)) {
                        instance.callbacks.onAdStart(placementId);
                        // No reward if ad is not ready.
                        instance.callbacks.onAdFinish(placementId, false);
                    } else {
                        UnityAds.show(fragment.getActivity(), placementId);
                    }
                }
            }
        });
    }

    public boolean isAdReady(String placementId) {
        return UnityAds.isReady(placementId);
    }

    /**
     * Hands out the stored id at most once. A second call returns null because both the field and
     * the preference are cleared.
     */
    public String consumePendingPlacement() {
        String ret = pendingPlacementId;
        pendingPlacementId = null;
        prefs.edit().remove("pendingRewardPlacementId").apply();
        return ret;
    }

    public static final class AdFragment extends Fragment {

        public static void initialize(Activity activity, String gameId, boolean testmodeEnabled) {
            UnityAds.initialize(activity, gameId, instance.adListener, testmodeEnabled);
        }

        @Override
        public final void onAttach(Activity activity) {
            super.onAttach(activity);
            // With no manager, the fragment removes itself. Otherwise it is adopted only if the
            // manager holds none, so an existing reference is never replaced.
            removeIfOrphaned();
        }

        @Override
        public final void onAttach(Context context) {
            super.onAttach(context);
            removeIfOrphaned();
        }

        /**
         * Removes a fragment that the FragmentManager re-added before any manager was constructed.
         * Otherwise a retained fragment that onDetach let go is adopted again, since onCreate does
         * not run again when it is reattached after a configuration change.
         */
        private void removeIfOrphaned() {
            if (instance == null) {
                getActivity().getFragmentManager().beginTransaction().remove(this).commit();
            } else if (instance.fragment == null) {
                instance.fragment = this;
            }
        }

        @Override
        public final void onDetach() {
            // Clears the reference only when it points at this fragment, so an old fragment
            // detaching cannot drop a newer one the manager already holds.
            if (instance != null && instance.fragment == this) {
                instance.fragment = null;
            }

            super.onDetach();
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained fragment survives configuration changes, and onAttach adopts it again
            // after the rotation.
            setRetainInstance(true);

            // Adopts this fragment when a manager exists without one. An already held fragment
            // stays in place.
            if (instance != null && instance.fragment == null) {
                instance.fragment = this;
            }
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public final void onDestroy() {
            // Same identity check as onDetach, so destroying a stale fragment leaves the current
            // reference intact.
            if (instance != null && instance.fragment == this) {
                instance.fragment = null;
            }

            super.onDestroy();
        }
    }
}
