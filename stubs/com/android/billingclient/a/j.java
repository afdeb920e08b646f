// Stand-in for the Play Billing library's product details listener (short name j).
package com.android.billingclient.a;

public interface j {
    void a(i.a result);
}
