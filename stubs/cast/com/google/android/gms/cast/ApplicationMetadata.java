// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.cast;

/**
 * The receiver application running on the device.
 */
public class ApplicationMetadata {

    private final String mApplicationId;

    ApplicationMetadata(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }
}
