package tv.belsario.utils;

import android.os.Build;

public class RemoteDeviceUtils {

    /**
     * This device's name: its manufacturer and model.
     */
    public static String getRemoteDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
