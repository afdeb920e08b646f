// Replacement for the "basegameutils" GameHelper, written from GamesManager's use of it: it
// connects the GoogleApiClient, opens the sign-in screen for a failed connection when allowed, and
// tells its listener whether the player is signed in.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // Listener of the sign-in outcome.
    public interface a_2 {
        // signed in
        void b();
        // sign-in failed
        void a();
    }

    // Why signing in was given up.
    public static class b {
        public final int errorCode;
        public final int activityResult;

        public b(int errorCode, int activityResult) {
            this.errorCode = errorCode;
            this.activityResult = activityResult;
        }

        @Override
        public String toString() {
            return "errorCode " + errorCode + ", activityResult " + activityResult;
        }
    }

    private static final String TAG = "GameHelper";
    private static final int RC_RESOLVE = 9001;

    public boolean a_4 = false;                     // set up
    public boolean b_3 = false;                     // connecting
    public boolean c = false;                       // waiting for a resolution result
    public boolean d = false;                       // sign-in cancelled
    public Activity e;                              // activity
    public Context f;                               // application context
    public GoogleApiClient.Builder g = null;        // client builder, until the client is built
    public Games.GamesOptions h;                    // Games options
    public GoogleApiClient i = null;                // client
    public int j;                                   // requested clients: 1 Games, 2 Plus, 8 Drive
    public boolean k = true;                        // connect on start
    public boolean l = false;                       // the user asked to sign in
    public ConnectionResult m = null;               // last failed connection
    public b n = null;                              // failure reason
    public boolean o = false;                       // debug log
    public Handler p;                               // main thread handler
    public a_2 q = null;                            // listener
    public int r = 0;                               // failed connections that may open the sign-in screen unasked
    public int s = 0;                               // sign-in cancellations

    public GameHelper(Activity activity, int clients) {
        e = activity;
        f = activity.getApplicationContext();
        j = clients;
        h = new Games.GamesOptions();
        p = new Handler(Looper.getMainLooper());
    }

    // Debug log.
    public void a(String message) {
        if (o) {
            Log.d(TAG, message);
        }
    }

    // Tells the listener whether the player is signed in.
    public void a(boolean signedIn) {
        a("notifying listener, signed in: " + signedIn);
        if (q != null) {
            if (signedIn) {
                q.b();
            } else {
                q.a();
            }
        }
    }

    // Signed in.
    public boolean a() {
        return i != null && i.isConnected();
    }

    // Disconnect on stop, unless the result of a resolution is awaited. A connection still
    // pending is cancelled too.
    public void b() {
        a("onStop");
        if (c) {
            a("onStop: waiting for a resolution result, keeping the client");
            return;
        }
        b_3 = false;
        if (i.isConnected() || i.isConnecting()) {
            i.disconnect();
        }
    }

    // Connect.
    public void c() {
        a("connecting");
        b_3 = true;
        i.connect();
    }

    // Resolves the last failed connection: starts its resolution screen, or gives up.
    public void d() {
        if (m.hasResolution()) {
            a("starting the resolution of error " + m.getErrorCode());
            c = true;
            m.startResolutionForResult(e, RC_RESOLVE);
        } else {
            a(new b(m.getErrorCode(), 0));
        }
    }

    // Gives up signing in.
    public void a(b reason) {
        a("giving up: " + reason);
        n = reason;
        b_3 = false;
        i.disconnect();
        a(false);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        a("onConnected");
        m = null;
        b_3 = false;
        l = false;
        a(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        a("onConnectionSuspended, cause " + cause);
        c();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        a("onConnectionFailed, error " + result.getErrorCode());
        m = result;
        if (l) {
            d();
        } else if (r > 0) {
            r--;
            d();
        } else {
            b_3 = false;
            a(false);
        }
    }
}
