/*
 * Drives GamesManager inside a launched Main activity and checks its sign-in state, the player id
 * and name, the screens it starts and the order of entries in NativeShadows.calls. Each test
 * begins with start, then steps the activity through pause, stop and restart to see when the
 * manager connects again. Sign-in outcomes are read as T and F entries. The screens it opens are
 * found by request code on the shadow activity and answered with receiveResult.
 */
package com.solrarel.games;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.solrarel.Game;
import com.solrarel.NativeShadows;
import com.solrarel.deadahead.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GamesSignInTest {
    /**
     * These are the two entries the tests expect in NativeShadows.calls. Comparing whole lists
     * checks their order and count as well as their values.
     */
    private static final String T = "GamesManager.b(true)", F = "GamesManager.b(false)";

    /**
     * Set by start and used by restart and reconnectRequired, so start must run first in every
     * test.
     */
    private ActivityController<Main> main;

    /** Launches the game, starts a manager as the engine does and runs its connection; no player before it. */
    private GamesManager start(boolean connectNow, boolean resolveErrors) {
        main = Game.launch();
        GamesManager games = new GamesManager();
        games.start(main.get(), connectNow, resolveErrors);
        // Asserted before Game.idle, so a player only appears once the connection has run.
        assertNull(games.getPlayerId());
        assertNull(games.getPlayerName());
        Game.idle();
        return games;
    }

    /** Starts the stopped activity again and runs its looper for 1 s. */
    private void restart() {
        main.restart().resume();
        // Advances the main looper a second, so tasks posted to fall due within that time run
        // before the next assertion.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void withAnAccountStartSignsInAsThePlayer() {
        Game.addAccount("job.one@example.com");
        GamesManager games = start(false, true);
        // A single T: with an account, sign-in succeeds and is reported once even though
        // connectNow is false.
        assertEquals(asList(T), NativeShadows.calls);
        assertTrue(games.isSignedIn());
        assertEquals("job.one", games.getPlayerName());
        assertNotNull(games.getPlayerId());
        assertTrue(games.fragment.apiClient.hasApi(Drive.API));
    }

    @Test
    public void signOutAndStopDisconnectWhileConnectAndStartSignInAgain() {
        Game.addAccount("out@example.com");
        GamesManager games = start(true, false);
        // The second sign-out adds nothing: after both calls the list holds only T, F.
        games.signOut();
        games.signOut();
        Game.idle();
        assertEquals(asList(T, F), NativeShadows.calls);
        assertFalse(games.isSignedIn());
        assertNull(games.getPlayerId());
        assertNull(games.getPlayerName());

        games.connect();
        Game.idle();
        assertTrue(games.isSignedIn());
        // Stopping disconnects, so isSignedIn is false before the restart. The list then reads T,
        // F, T, T: one T from connect and one from reconnecting after restart.
        main.pause().stop();
        assertFalse(games.isSignedIn());
        restart();
        assertEquals(asList(T, F, T, T), NativeShadows.calls);
        assertTrue(games.isSignedIn());
    }

    @Test
    public void aCancelledSignInReportsFalseAndTheNextStartDoesNotConnect() {
        GamesManager games = start(true, false);
        // With no account, start opens a sign-in screen instead of reporting. An account is added
        // before the cancel, yet the result is still a single F.
        IntentForResult signIn = shadowOf(main.get()).getNextStartedActivityForResult();
        Game.addAccount("cancel@example.com");
        shadowOf(main.get()).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(asList(F), NativeShadows.calls);

        main.pause().stop();
        // After the cancel, a restart reports F again without starting a new screen.
        restart();
        assertEquals(asList(F, F), NativeShadows.calls);
        assertFalse(games.isSignedIn());
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void withoutConnectNowAFailedConnectionOpensNoScreenUntilConnectIsCalled() {
        GamesManager games = start(false, false);
        // With both flags false, the failed connection reports F once and opens no screen.
        assertEquals(asList(F), NativeShadows.calls);
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());

        games.connect();
        Game.idle();
        // Only an explicit connect opens the sign-in screen, with request code 9001.
        assertEquals(9001, shadowOf(main.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void reconnectRequiredFromAchievementsOrLeaderboardsSignsOut() {
        Game.addAccount("screens@example.com");
        GamesManager games = start(true, false);
        games.showAchievements();
        // Achievements use request code 17892 and leaderboards 17893. A RESULT_RECONNECT_REQUIRED
        // answer from either adds an F and leaves the player signed out. The connect in between
        // signs in again, which gives the second T.
        reconnectRequired(17892);
        games.connect();
        Game.idle();
        games.showLeaderboards();
        reconnectRequired(17893);
        assertEquals(asList(T, F, T, F), NativeShadows.calls);
        assertFalse(games.isSignedIn());
    }

    /**
     * Idles first so the screen has been started, checks its request code, then answers it with
     * RESULT_RECONNECT_REQUIRED.
     */
    private void reconnectRequired(int requestCode) {
        Game.idle();
        IntentForResult screen = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        shadowOf(main.get()).receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
    }
}
