// Stand-in for the Play Billing library's connection listener (short name d).
package com.android.billingclient.a;

public interface d {
    /** The connection was lost. */
    void a();

    /** Setup finished with this response code. */
    void a(int responseCode);
}
