// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient failed to connect.
 */
public class ConnectionResult {

    public static final int API_UNAVAILABLE = 16;

    private final int mErrorCode;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "ConnectionResult(" + mErrorCode + ", " + mErrorMessage + ")";
    }
}
