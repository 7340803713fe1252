// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
