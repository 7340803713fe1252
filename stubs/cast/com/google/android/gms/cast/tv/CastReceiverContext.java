// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.cast.tv;

import android.content.Context;

import com.google.android.gms.cast.SimulatedCastDevice;

/**
 * The receiver application on the process's simulated Cast device. getInstance() is null until
 * the app calls initInstance(); the application is then running, with the app's package name as
 * its ID.
 */
public class CastReceiverContext {

    public interface MessageReceivedListener {
        void onMessageReceived(String namespace, String senderId, String message);
    }

    private static volatile CastReceiverContext sInstance;

    private CastReceiverContext() {
    }

    public static synchronized void initInstance(Context context) {
        if (null == sInstance) {
            sInstance = new CastReceiverContext();
            SimulatedCastDevice.startReceiver(context.getPackageName());
        }
    }

    public static CastReceiverContext getInstance() {
        return sInstance;
    }

    public void setMessageReceivedListener(String namespace, MessageReceivedListener listener) {
        SimulatedCastDevice.setReceiverListener(namespace, listener);
    }

    public void removeMessageReceivedListener(String namespace) {
        SimulatedCastDevice.removeReceiverListener(namespace);
    }

    /**
     * @param senderId the sender to send to, or null for every connected sender
     */
    public void sendMessage(String namespace, String senderId, String message) {
        SimulatedCastDevice.sendToSenders(namespace, senderId, message);
    }
}
