// Stand-in for the Play Billing library's product details (short name i), with the result i.a.
package com.android.billingclient.a;

import org.json.JSONObject;

import java.util.List;

public class i {
    public final JSONObject a;

    i(JSONObject details) {
        this.a = details;
    }

    public static final class a {
        public final List<i> a;

        a(List<i> details) {
            this.a = details;
        }
    }
}
