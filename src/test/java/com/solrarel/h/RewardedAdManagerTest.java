/*
 * Checks RewardedAdManager against the Unity Ads listener it registers, reading the results from
 * the entries in NativeShadows.calls. Tests initialise through start, then call isAdReady and
 * showAd, or fire listener callbacks fetched by sdk(), and run Game.idle before asserting. A
 * recreate or a second launch shows what outlives the activity.
 */
package com.solrarel.h;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrarel.Game;
import com.solrarel.NativeShadows;
import com.solrarel.deadahead.Main;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAds.PlacementState;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdManagerTest {
    /**
     * Initialises with a fixed game id and idles so the initialisation has taken effect before the
     * manager is returned.
     */
    private static RewardedAdManager start(boolean testMode) {
        RewardedAdManager ads = new RewardedAdManager();
        ads.initAds("1234567", testMode);
        Game.idle();
        return ads;
    }

    /**
     * The cast requires the registered listener to also implement the extended interface, which
     * carries the placement-state and click callbacks.
     */
    private static IUnityAdsExtendedListener sdk() {
        return (IUnityAdsExtendedListener) UnityAds.getListener();
    }

    @Test
    public void aReadyAdPlaysToTheEndOnceInitializedAndAfterARotation() {
        ActivityController<Main> main = Game.launch();
        RewardedAdManager ads = start(true);
        // A second initAds with another id and test mode off must not undo the first: video is
        // still ready and plays to the end.
        ads.initAds("other", false);
        Game.idle();
        assertTrue(ads.isAdReady("video"));
        ads.showAd("video");
        Game.idle();
        assertEquals(Arrays.asList("RewardedAdManager.d(video)", "RewardedAdManager.e(video, true)"), NativeShadows.calls);

        main.recreate();
        ads.showAd("video");
        Game.idle();
        // After recreate the same manager shows again and adds the same pair of entries, taking
        // the count from 2 to 4.
        assertEquals(4, NativeShadows.calls.size());
    }

    @Test
    public void anAdNotReadyFailsAndStateChangesReportReadiness() {
        Game.launch();
        RewardedAdManager ads = new RewardedAdManager();
        ads.showAd("banner");
        Game.idle();
        // Before any initAds, showAd records nothing.
        assertEquals(Arrays.asList(), NativeShadows.calls);

        ads = start(false);
        // Outside test mode the placement is not ready. showAd records the d entry followed by e
        // with false.
        assertFalse(ads.isAdReady("banner"));
        ads.showAd("banner");
        Game.idle();
        // Each state change adds a c entry: true for WAITING to READY, false for READY to NO_FILL.
        sdk().onUnityAdsPlacementStateChanged("banner", PlacementState.WAITING, PlacementState.READY);
        sdk().onUnityAdsPlacementStateChanged("banner", PlacementState.READY, PlacementState.NO_FILL);
        assertEquals(Arrays.asList("RewardedAdManager.d(banner)", "RewardedAdManager.e(banner, false)",
                "RewardedAdManager.c(banner, true)", "RewardedAdManager.c(banner, false)"), NativeShadows.calls);
    }

    @Test
    public void aClickedAdIsKeptAcrossARestartUntilConsumedOrFinished() {
        Game.launch();
        start(true);
        // The click is recorded at once and is still pending for a new manager after a relaunch.
        // consumePendingPlacement returns it once and null after that, even to a later manager.
        sdk().onUnityAdsClick("bonus");
        assertEquals(Arrays.asList("RewardedAdManager.b(bonus)"), NativeShadows.calls);

        Game.launch();
        RewardedAdManager ads = start(true);
        assertEquals("bonus", ads.consumePendingPlacement());
        assertNull(ads.consumePendingPlacement());
        ads = start(true);
        assertNull(ads.consumePendingPlacement());

        // Showing the clicked placement clears it, so the next manager has nothing pending.
        sdk().onUnityAdsClick("gift");
        ads.showAd("gift");
        Game.idle();
        assertNull(start(true).consumePendingPlacement());
    }
}
