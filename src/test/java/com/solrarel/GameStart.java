/*
 * Drives one launched Main through every extension in turn. After each call it idles the main
 * looper so the work the call posts, and any native callback it causes, runs before the next step.
 * Game.launch clears NativeShadows.calls first, so the list printed at the end holds every
 * callback of this run in arrival order. The HTTP reply and the Google sign-in are waited for with
 * Game.await, because they can take real time rather than looper time.
 */
package com.solrarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.appsflyer.f;
import com.facebook.k;
import com.solrarel.audio.AudioFocusManager;
import com.solrarel.billing.BillingBridge;
import com.solrarel.deadahead.Main;
import com.solrarel.games.GamesManager;
import com.solrarel.h.RewardedAdManager;
import com.solrarel.i.AlertHelper;
import com.solrarel.j.AnalyticsHelper;
import com.solrarel.launcher.AppLauncher;
import com.solrarel.net.HttpRequestQueue;
import com.solrarel.tracking.PurchaseTracker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The start example, not a test: launches Main as the launcher does, then plays the engine's
 * native game code: creates each extension, makes one call on each, and prints every native
 * callback and what the screen shows. Run with: mvn -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        Main main = Game.launch().get();
        System.out.println("Main started, task root: " + main.isTaskRoot());

        new AlertHelper().showAlert("Game", "Start the run?", "Cancel", "OK", 1);
        Game.idle();
        // Idling after showAlert runs whatever it posted, so getLatestAlertDialog returns this
        // dialog rather than null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        // The idle after the click lets the button's handling run; any callback it records shows
        // in the final list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();

        System.out.println("app installed com.solrarel.deadahead: " + new AppLauncher().isAppInstalled("com.solrarel.deadahead"));

        new AnalyticsHelper().configure(true);
        Game.idle();
        System.out.println("analytics debug logging: " + k.a() + ", behaviours: " + k.h());

        AudioFocusManager audio = new AudioFocusManager();
        audio.attachFragment(main);
        audio.requestAudioFocus();
        Game.idle();

        // Port 0 makes the system choose a free local port, which is read back through
        // getAddress().getPort() when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply echoes the request body after "got ", so "score=42" yields the 12-byte
            // reply "got score=42", and that exact length goes into the response headers.
            byte[] reply = ("got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        new HttpRequestQueue().enqueue(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/score", "text/plain", "score=42".getBytes(StandardCharsets.UTF_8));
        // Polls for up to 10 s for the HttpRequestQueue.d callback; the server is stopped only
        // after it arrives, so the reply is not cut off.
        Game.await("HttpRequestQueue.d(");
        server.stop(0);

        BillingBridge billing = new BillingBridge();
        billing.loadSkus(main, new String[]{"coins_100"});
        Game.idle();
        billing.purchase("coins_100");
        Game.idle();

        RewardedAdManager ads = new RewardedAdManager();
        ads.initAds("1234567", true);
        Game.idle();
        ads.showAd("rewardedVideo");
        Game.idle();

        PurchaseTracker tracker = new PurchaseTracker();
        tracker.startTracking("devKey");
        Game.idle();
        tracker.trackPurchase("coins_100", "USD", 990000);
        Game.idle();
        System.out.println("tracked events: " + f.a().events);

        // The account is put on the device before start, so sign-in can finish; the player's name
        // and id are read only after await has seen GamesManager.b.
        Game.addAccount("player@example.com");
        GamesManager games = new GamesManager();
        games.start(main, true, false);
        Game.await("GamesManager.b(");
        System.out.println("signed in as " + games.getPlayerName() + " (" + games.getPlayerId() + ")");

        System.out.println("native callbacks:");
        for (String call : NativeShadows.calls) {
            System.out.println("  " + call);
        }
    }
}
