// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.cast;

/**
 * A Cast device that a sender can connect to.
 */
public class CastDevice {

    private final String mDeviceId;
    private final String mFriendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
