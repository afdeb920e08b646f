// Stand-in for Play services: GoogleApiClient. The identity is the device's Google account: a
// connection answers later (posted to the main looper), connected as the first account of type
// "com.google" in AccountManager, or failed with SIGN_IN_REQUIRED when there is none.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final ConnectionCallbacks connectionCallbacks;
        private final OnConnectionFailedListener failedListener;
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.connectionCallbacks = connectionCallbacks;
            this.failedListener = failedListener;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        // The options are not used by this stand-in.
        public Builder addApi(Api api, Object options) {
            return addApi(api);
        }

        // Every scope is granted with the account in this stand-in.
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    // The action of the sign-in screen that a failed connection offers as its resolution.
    private static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

    private final Context context;
    private final List<Api> apis;
    private final OnConnectionFailedListener failedListener;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connecting = false;
    private volatile Account account = null;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<Api>(builder.apis);
        failedListener = builder.failedListener;
        if (builder.connectionCallbacks != null) {
            callbacks.add(builder.connectionCallbacks);
        }
    }

    public void connect() {
        if (account != null || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                answerConnect();
            }
        });
    }

    private void answerConnect() {
        // A disconnect since connect() cancelled this attempt.
        if (!connecting) {
            return;
        }
        connecting = false;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length > 0) {
            account = accounts[0];
            for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
                callback.onConnected(null);
            }
        } else if (failedListener != null) {
            Intent signIn = new Intent(ACTION_SIGN_IN);
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
        }
    }

    public void disconnect() {
        connecting = false;
        account = null;
    }

    public boolean isConnected() {
        return account != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.remove(callback);
    }

    // For the other stand-ins: the account the client is connected as, null when not connected.
    public Account getAccount() {
        return account;
    }

    // For the other stand-ins: whether the client was built with this Api.
    public boolean hasApi(Api api) {
        return apis.contains(api);
    }
}
