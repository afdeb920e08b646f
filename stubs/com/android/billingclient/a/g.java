// Stand-in for the Play Billing library's purchase (short name g), with the owned purchases g.a.
package com.android.billingclient.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class g {
    public final String a;
    public final String b;
    public final JSONObject c = new JSONObject();

    g(String sku, String purchaseToken) {
        this.a = sku;
        this.b = purchaseToken;
        try {
            c.put("purchaseState", 0);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String a() {
        return a;
    }

    public static final class a {
        public final List<g> a;

        a(List<g> purchases) {
            this.a = purchases;
        }
    }
}
