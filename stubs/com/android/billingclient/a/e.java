// Stand-in for the Play Billing library's purchase flow parameters (short name e), with builder e.a.
package com.android.billingclient.a;

public class e {
    public String a;
    public String b;

    public static final class a {
        public final e a = new e();
    }
}
