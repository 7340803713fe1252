/*
 * A single shared instance answers the foreground question from this process's importance.
 */
package tv.belsario.utils.appstatemonitor;

import android.app.ActivityManager;

/**
 * Tells whether this app is in the foreground, from its process importance.
 */
public class AppStateMonitor {

    private static final AppStateMonitor sInstance = new AppStateMonitor();

    public static AppStateMonitor getInstance() {
        return sInstance;
    }

    public boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed object with this process's state.
        ActivityManager.getMyMemoryState(processInfo);
        // Both foreground and visible importance count, so an app that is visible but not focused
        // reports true.
        return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
