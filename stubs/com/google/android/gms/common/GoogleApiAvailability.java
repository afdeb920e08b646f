// Stand-in for Play services: GoogleApiAvailability, only the version constant of the services
// this code was built against.
package com.google.android.gms.common;

public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 11020000;
}
