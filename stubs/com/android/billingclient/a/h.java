// Stand-in for the Play Billing library's purchases listener (short name h).
package com.android.billingclient.a;

import java.util.List;

public interface h {
    void a(int responseCode, List<g> purchases);
}
