// Stand-in for Play services' ConnectionResult (Play services can't run here): the outcome of
// connecting a GoogleApiClient to the in-memory data layer, which always succeeds.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
