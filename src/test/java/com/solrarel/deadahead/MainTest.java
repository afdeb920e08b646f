/*
 * Checks three behaviours of Main. The system bars are hidden at launch and hidden again when
 * window focus returns. The activity finishes at create only for a launcher intent when it is not
 * the task root. An activity result is forwarded to a GamesManager started on it.
 */
package com.solrarel.deadahead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.solrarel.Game;
import com.solrarel.games.GamesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The assertions AND the decor's visibility with this mask, so other flags set on the decor do
     * not affect them.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void launchHidesTheSystemBarsAndHidesThemAgainWhenFocusReturns() {
        Main main = Game.launch().get();
        View decor = main.getWindow().getDecorView();
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);

        decor.setSystemUiVisibility(0);
        main.onWindowFocusChanged(true);
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
    }

    @Test
    public void onlyALauncherStartFinishesWhenNotTheTaskRoot() {
        // Built but not created, so isTaskRoot can be set false before create runs Main's check.
        ActivityController<Main> launcher = Robolectric.buildActivity(Main.class, Game.launcherIntent());
        shadowOf(launcher.get()).setIsTaskRoot(false);
        assertTrue(launcher.create().get().isFinishing());

        // An ACTION_VIEW intent lacks the launcher action and category, so the same non-root state
        // does not finish.
        ActivityController<Main> other = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW));
        shadowOf(other.get()).setIsTaskRoot(false);
        assertFalse(other.create().get().isFinishing());
    }

    @Test
    public void anActivityResultReachesGamesManagerThroughMain() throws Exception {
        Main main = Game.launch().get();
        new GamesManager().start(main, true, false);
        Game.idle();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // 9001 is the request code GamesManager uses for its sign-in screen.
        assertEquals(9001, signIn.requestCode);

        // The account is added only now, after the sign-in screen was started, so the RESULT_OK
        // delivered through Main is what completes sign-in with b(true).
        Game.addAccount("launch@example.com");
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertEquals("GamesManager.b(true)", Game.await("GamesManager.b("));
    }
}
