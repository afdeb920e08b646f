/*
 * Registers packages with the shadow package manager and checks AppLauncher.isAppInstalled and
 * launchApp against them and against an absent name. One package is plain; the other has an
 * activity with a MAIN/LAUNCHER filter.
 */
package com.solrarel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.solrarel.Game;
import com.solrarel.deadahead.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {
    @Test
    public void onlyAPackageWithALaunchIntentIsInstalledAndItStarts() throws Exception {
        Main main = Game.launch().get();
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        // This package has no activities, so it exists for the package manager but has no launch
        // intent. isAppInstalled reports false for it.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.other.service";
        packages.installPackage(service);
        ComponentName start = new ComponentName("com.other.game", "com.other.game.Start");
        // The component must be added before its filter, so that MAIN with CATEGORY_LAUNCHER
        // resolves to com.other.game.Start.
        packages.addActivityIfNotPresent(start);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(start, filter);

        AppLauncher launcher = new AppLauncher();
        assertTrue(launcher.isAppInstalled("com.other.game"));
        assertFalse(launcher.isAppInstalled("com.other.service"));
        assertFalse(launcher.isAppInstalled("com.not.there"));

        // The absent package starts nothing. The real launch is only seen after Game.idle, and
        // exactly one activity is started.
        launcher.launchApp("com.not.there");
        launcher.launchApp("com.other.game");
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
        Game.idle();
        assertEquals(start, shadowOf(main).getNextStartedActivity().getComponent());
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
    }
}
