/*
 * Each nested class shadows one extension class: its @Implementation methods run in place of that
 * class's methods of the same name and signature. Instead of reaching the engine, the arguments
 * are formatted as text and appended to calls through record. Tests compare calls with the exact
 * strings they expect, in order. Nothing here clears the list; Game.launch and GamesSavesTest's
 * sign-in do. The list is synchronized, and Game.await locks it while scanning, since another
 * thread may be adding to it.
 */
package com.solrarel;

import com.solrarel.audio.AudioFocusManager;
import com.solrarel.billing.BillingBridge;
import com.solrarel.games.GamesManager;
import com.solrarel.h.RewardedAdManager;
import com.solrarel.i.AlertHelper;
import com.solrarel.net.HttpRequestQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the engine's native side: each shadow receives an extension's native callbacks and records
 * them in {@link #calls} as text, e.g. "AlertHelper.b(1)". Registered in robolectric.properties.
 */
public final class NativeShadows {
    /**
     * Shared by every test in the process and kept in arrival order; duplicates stay, so a
     * callback made twice appears twice.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String call) {
        calls.add(call);
    }

    /**
     * Decodes as UTF-8 and shows null as the word null, so a missing body reads
     * "HttpRequestQueue.d(1, true, 200, null)".
     */
    static String text(byte[] data) {
        return data == null ? "null" : new String(data, StandardCharsets.UTF_8);
    }

    @Implements(AlertHelper.class)
    public static class Alert {
        @Implementation
        protected void b(int result) {
            record("AlertHelper.b(" + result + ")");
        }
    }

    @Implements(AudioFocusManager.class)
    public static class AudioFocus {
        @Implementation
        protected void a() {
            record("AudioFocusManager.a()");
        }

        @Implementation
        protected void b() {
            record("AudioFocusManager.b()");
        }
    }

    @Implements(HttpRequestQueue.class)
    public static class Http {
        @Implementation
        protected static void d(int requestId, boolean success, int code, byte[] body) {
            // With id 1, success, code 200 and the body "got score=42", this records
            // "HttpRequestQueue.d(1, true, 200, got score=42)".
            record("HttpRequestQueue.d(" + requestId + ", " + success + ", " + code + ", " + text(body) + ")");
        }
    }

    @Implements(BillingBridge.class)
    public static class Billing {
        @Implementation
        protected void e(String sku, String token) {
            record("BillingBridge.e(" + sku + ", " + token + ")");
        }

        @Implementation
        protected void f(BillingBridge.ProductInfo[] products) {
            // Each product becomes "id price micros currency" and the list prints in brackets. One
            // product gives "BillingBridge.f([shield $1.99 1990000 USD])", and an empty array
            // gives "BillingBridge.f([])".
            List<String> items = new ArrayList<String>();
            for (BillingBridge.ProductInfo info : products) {
                items.add(info.productId + " " + info.price + " " + info.priceAmountMicros + " " + info.priceCurrencyCode);
            }
            record("BillingBridge.f(" + items + ")");
        }

        @Implementation
        protected void g(String purchaseToken, boolean success) {
            record("BillingBridge.g(" + purchaseToken + ", " + success + ")");
        }
    }

    @Implements(RewardedAdManager.class)
    public static class Ads {
        /**
         * Static, as a shadow method must match the static RewardedAdManager method it stands in
         * for.
         */
        @Implementation
        protected static void b(String placementId) {
            record("RewardedAdManager.b(" + placementId + ")");
        }

        @Implementation
        protected static void c(String placementId, boolean ready) {
            record("RewardedAdManager.c(" + placementId + ", " + ready + ")");
        }

        @Implementation
        protected static void d(String placementId) {
            record("RewardedAdManager.d(" + placementId + ")");
        }

        @Implementation
        protected static void e(String placementId, boolean completed) {
            record("RewardedAdManager.e(" + placementId + ", " + completed + ")");
        }
    }

    @Implements(GamesManager.class)
    public static class Games {
        @Implementation
        protected void b(boolean isSignedIn) {
            record("GamesManager.b(" + isSignedIn + ")");
        }

        @Implementation
        protected void d(int numAvail, String[] ids) {
            // Null ids print as null; otherwise they are joined by commas with no spaces, so 2 and
            // {a, b} give "GamesManager.d(2, a,b)".
            record("GamesManager.d(" + numAvail + ", " + (ids == null ? "null" : String.join(",", ids)) + ")");
        }

        @Implementation
        protected void e(boolean ok) {
            record("GamesManager.e(" + ok + ")");
        }

        @Implementation
        protected void w(boolean ok, boolean local, byte[] data, String playerId) {
            // The player id is appended as given, so an empty id leaves the text ending in ", )",
            // as in "GamesManager.w(false, false, null, )".
            record("GamesManager.w(" + ok + ", " + local + ", " + text(data) + ", " + playerId + ")");
        }

        @Implementation
        protected void y() {
            record("GamesManager.y()");
        }
    }
}
