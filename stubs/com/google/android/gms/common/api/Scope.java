// Stand-in for Play services: Scope, an OAuth scope a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public class Scope {
    private final String name;

    public Scope(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
