// Stand-in for the Play Billing library's consume listener (short name f).
package com.android.billingclient.a;

public interface f {
    void a(String purchaseToken, int responseCode);
}
