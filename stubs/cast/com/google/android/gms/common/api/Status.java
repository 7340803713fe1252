// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.common.api;

/**
 * A call's outcome: status code 0 is success.
 */
public class Status implements Result {

    public static final int SUCCESS = 0;

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status(" + mStatusCode + ", " + mStatusMessage + ")";
    }
}
