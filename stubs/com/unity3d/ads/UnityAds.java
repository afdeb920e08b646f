// Stand-in for the Unity Ads SDK; no ad network is reached. In test mode every placement is ready
// once initialized and show plays a test ad (start, then finish COMPLETED) to the listener it was
// given; not in test mode nothing is ever ready. The listener it keeps is where a viewer's clicks
// would come from.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { SHOW_ERROR }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener listener = null;
    private static boolean initialized = false;
    private static boolean testMode = false;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testModeEnabled) {
        listener = adsListener;
        testMode = testModeEnabled;
        initialized = true;
    }

    public static IUnityAdsListener getListener() {
        return listener;
    }

    public static boolean isReady(String placementId) {
        return initialized && testMode;
    }

    /** Plays the test ad; a placement that is not ready reports a show error and an ERROR finish. */
    public static void show(Activity activity, final String placementId) {
        if (!initialized) {
            return;
        }
        final boolean ready = isReady(placementId);
        final IUnityAdsListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    target.onUnityAdsError(UnityAdsError.SHOW_ERROR, "placement " + placementId + " is not ready");
                    target.onUnityAdsFinish(placementId, FinishState.ERROR);
                    return;
                }
                target.onUnityAdsStart(placementId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                    }
                });
            }
        });
    }
}
