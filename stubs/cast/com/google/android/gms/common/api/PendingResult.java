// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.common.api;

/**
 * The result of a call. The simulated device answers at once, so the result is there when the
 * callback is set.
 */
public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
