// Stand-in for Play services' PendingResult (Play services can't run here): the in-memory data
// layer answers at once, so await() returns the result and setResultCallback calls back directly.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
