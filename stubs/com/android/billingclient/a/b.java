// Stand-in for the Play Billing library's client (short name b), with its builder b.a.
package com.android.billingclient.a;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public abstract class b {
    /** Connects; the listener hears when setup has finished. */
    public abstract void a(d listener);

    /** The purchases of that type that the user owns. */
    public abstract g.a a(String skuType);

    /** Starts the purchase flow; the purchases listener hears its result. */
    public abstract void a(Activity activity, e params);

    /** Asks for the details of the listed skus. */
    public abstract void a(String skuType, List<String> skus, j listener);

    /** Consumes an owned purchase. */
    public abstract void a(String purchaseToken, f listener);

    /** Whether the client is connected. */
    public abstract boolean a();

    /** Ends the connection. */
    public abstract void b();

    public static final class a {
        public Context a;
        public h b;

        public a(Context context) {
            this.a = context;
        }
    }
}
