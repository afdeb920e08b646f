// Stand-in for Play Games services: GamesActivityResultCodes, the result of a games screen that
// needs the client to reconnect.
package com.google.android.gms.games;

public class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
