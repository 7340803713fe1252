package tv.belsario.config.controller;

import tv.belsario.config.api.ConfigManager;

/**
 * This device's identity. The app sets it once: its device type ("android", "android_tv",
 * "firetv"), its sender type and sub type.
 */
public class IDUtils {

    private static volatile String sDeviceType;
    private static volatile String sSenderType;
    private static volatile String sSenderSubType;

    public static void setIdentity(String deviceType, String senderType, String senderSubType) {
        sDeviceType = deviceType;
        sSenderType = senderType;
        sSenderSubType = senderSubType;
    }

    public static String getMyDeviceID() {
        return ConfigManager.getInstance().getDeviceID();
    }

    public static String getMyDeviceType() {
        return sDeviceType;
    }

    public static String getMySenderType() {
        return sSenderType;
    }

    public static String getMySenderSubType() {
        return sSenderSubType;
    }
}
