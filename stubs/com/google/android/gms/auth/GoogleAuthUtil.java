// Stand-in for Play services: GoogleAuthUtil, OAuth tokens for the accounts the device holds.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {
    // A fresh token for an account that AccountManager holds; otherwise the user has to add the
    // account first.
    public static String getToken(Context context, Account account, String scope) throws IOException, UserRecoverableAuthException {
        for (Account held : AccountManager.get(context).getAccountsByType(account.type)) {
            if (held.equals(account)) {
                return UUID.randomUUID().toString();
            }
        }
        throw new UserRecoverableAuthException("No account " + account.name + " on the device for " + scope,
                new Intent(Settings.ACTION_ADD_ACCOUNT));
    }
}
