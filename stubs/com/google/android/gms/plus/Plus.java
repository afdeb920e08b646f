// Stand-in for Play services: Plus, its Api, the login scope and clearing the default account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public class Plus {
    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static class AccountApi {
        // The client forgets the account it is connected as, which ends the connection; the next
        // connect picks the device's account again.
        public static void clearDefaultAccount(GoogleApiClient client) {
            if (!client.hasApi(API)) {
                throw new IllegalStateException("GoogleApiClient was built without Plus.API");
            }
            client.disconnect();
        }
    }
}
