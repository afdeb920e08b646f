/*
 * Each test signs in through the signIn helper, then drives achievements, leaderboards and resets.
 * It checks the NativeShadows callbacks, the screens started for a result, the toasts and the held
 * reset tasks. signIn overrides the AsyncTask executor so reset work is collected in tasks instead
 * of run, which lets a test count the resets it started. Signed out, loads and screens are dropped
 * and a reset reports e(true). Without the GET_ACCOUNTS permission or a device account for the
 * player, resets report e(false).
 */
package com.solrarel.games;

import static android.Manifest.permission.GET_ACCOUNTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.games.Games;
import com.solrarel.Game;
import com.solrarel.NativeShadows;
import com.solrarel.deadahead.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamesAchievementsTest {
    private Main main;
    private Account account;
    /**
     * Filled by the overridden executor with one runnable per reset started; the runnables are
     * never run.
     */
    private final List<Runnable> tasks = new ArrayList<Runnable>();

    /** Puts the account on the device, launches Main and signs in through a new manager. */
    private GamesManager signIn(String name) throws Exception {
        // Reset tasks are held, never run: no test reaches Google's host.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The account goes on the device before launch so sign-in can complete; the await then
        // fails the test unless it reports b(true).
        account = Game.addAccount(name);
        main = Game.launch().get();
        GamesManager games = new GamesManager();
        games.start(main, true, false);
        assertEquals("GamesManager.b(true)", Game.await("GamesManager.b("));
        return games;
    }

    private IntentForResult nextScreen() {
        // Removes and returns the most recently started screen, or null when none is left; at 592
        // "one" therefore comes from showLeaderboard, called last.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void unlockedAchievementsLoadAndTheirScreenOpens() throws Exception {
        GamesManager games = signIn("ach.unlock@example.com");
        games.unlockAchievement("a");
        games.unlockAchievement("b");
        games.loadAchievements();
        // Two unlocked achievements give the count 2 and the ids a and b.
        assertEquals("GamesManager.d(2, a,b)", Game.await("GamesManager.d("));
        games.showAchievements();
        Game.idle();
        IntentForResult screen = nextScreen();
        // 17892 is the request code for the achievements screen; both leaderboard screens use
        // 17893.
        assertEquals(17892, screen.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", screen.intent.getAction());
    }

    @Test
    public void aScoreReachesTheServiceAndLeaderboardScreensOpen() throws Exception {
        GamesManager games = signIn("ach.board@example.com");
        games.submitScore("top", 42);
        games.showLeaderboards();
        games.showLeaderboard("top");
        Game.idle();
        assertEquals(Long.valueOf(42), Games.Leaderboards.bestScore(games.getPlayerId(), "top"));
        IntentForResult one = nextScreen(), all = nextScreen();
        assertEquals(17893, all.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", all.intent.getAction());
        assertEquals(17893, one.requestCode);
        assertEquals("top", one.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
    }

    @Test
    public void noneLoadsAsZeroAndAfterSignOutLoadsAreDroppedAndNoScreenOpens() throws Exception {
        GamesManager games = signIn("ach.none@example.com");
        games.loadAchievements();
        // With nothing unlocked, the count is 0 and the ids array is null.
        assertEquals("GamesManager.d(0, null)", Game.await("GamesManager.d("));
        games.loadAchievements();
        games.signOut();
        games.loadAchievements();
        games.showAchievements();
        games.showLeaderboards();
        games.showLeaderboard("top");
        Game.idle();
        // Only the first load is reported: neither the load just before signOut nor the one after
        // it adds a d callback.
        assertEquals(Arrays.asList("GamesManager.b(true)", "GamesManager.d(0, null)", "GamesManager.b(false)"), NativeShadows.calls);
        assertNull(nextScreen());
    }

    @Test
    public void aResetStartsForTheDeviceAccountOfThePlayer() throws Exception {
        GamesManager games = signIn("ach.reset@example.com");
        // With the permission granted, each reset puts one task in tasks and shows a toast naming
        // the device account.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GET_ACCOUNTS);
        games.resetAchievements();
        games.resetLeaderboard("top");
        Game.idle();
        assertEquals(2, tasks.size());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Resetting for ach.reset@example.com...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetsFailWithoutPermissionOrDeviceAccountAndPassWhenSignedOut() throws Exception {
        GamesManager games = signIn("ach.gone@example.com");
        games.resetAchievements();
        games.resetLeaderboard("top");
        Game.idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Grant permission and retry", ShadowToast.getTextOfLatestToast());
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Without the permission, each reset shows the retry toast and asks for GET_ACCOUNTS with
        // request code 13884.
        assertEquals(13884, asked.requestCode);
        assertArrayEquals(new String[]{GET_ACCOUNTS}, asked.requestedPermissions);

        // Signed in as an account no longer on the device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GET_ACCOUNTS);
        AccountManager.get(main).removeAccountExplicitly(account);
        games.resetAchievements();
        games.resetLeaderboard("top");
        games.signOut();
        games.resetAchievements();
        Game.idle();
        // The toast count stays 2, so none of these three resets shows a toast. Both resets for a
        // player without a device account report e(false), and the one after signOut reports
        // e(true).
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList("GamesManager.b(true)", "GamesManager.e(false)", "GamesManager.e(false)",
                "GamesManager.b(false)", "GamesManager.e(true)"), NativeShadows.calls);
    }
}
