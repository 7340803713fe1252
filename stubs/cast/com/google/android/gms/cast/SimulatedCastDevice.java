// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.cast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.cast.tv.CastReceiverContext;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * The one Cast device of this process. Connected senders (GoogleApiClients) and the receiver
 * (CastReceiverContext) exchange custom-namespace messages through it; it plays media on its own
 * player, sending a status message on the media namespace after each command, and keeps a volume
 * and mute that fire every sender's Cast listener when they change.
 */
public final class SimulatedCastDevice {

    static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";

    private static final int STATUS_FAILED = 2100;

    static final class Sender {
        final String id;
        final Cast.CastOptions options;
        final Map<String, Cast.MessageReceivedCallback> callbacks = new ConcurrentHashMap<>();

        Sender(String id, Cast.CastOptions options) {
            this.id = id;
            this.options = options;
        }
    }

    private static final Map<GoogleApiClient, Sender> sSenders = new ConcurrentHashMap<>();
    private static final Map<String, CastReceiverContext.MessageReceivedListener> sReceiverListeners = new ConcurrentHashMap<>();
    private static final AtomicInteger sSenderCount = new AtomicInteger();
    private static volatile String sApplicationId;
    private static volatile double sVolume = 1.0;
    private static volatile boolean sMute;

    // The media player
    private static String sContentId;
    private static int sPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    private static long sPosition;
    private static JSONArray sActiveTrackIds = new JSONArray();

    private SimulatedCastDevice() {
    }

    static void attach(GoogleApiClient client, Cast.CastOptions options) {
        sSenders.put(client, new Sender("sender-" + sSenderCount.incrementAndGet(), options));
    }

    static void detach(GoogleApiClient client) {
        sSenders.remove(client);
    }

    static Sender sender(GoogleApiClient client) {
        Sender sender = null != client ? sSenders.get(client) : null;
        if (null == sender) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
        return sender;
    }

    static String getApplicationId() {
        return sApplicationId;
    }

    static double getVolume() {
        return sVolume;
    }

    static boolean isMute() {
        return sMute;
    }

    static void setVolume(double volume) {
        sVolume = volume;
        fireVolumeChanged();
    }

    static void setMute(boolean mute) {
        sMute = mute;
        fireVolumeChanged();
    }

    private static void fireVolumeChanged() {
        for (Sender sender : sSenders.values()) {
            if (null != sender.options.listener) {
                sender.options.listener.onVolumeChanged();
            }
        }
    }

    /**
     * A sender's message: the media namespace goes to the device's player, any other to the
     * receiver's listener of that namespace. Fails when nothing there takes it.
     */
    static Status toReceiver(GoogleApiClient client, String namespace, String message) {
        Sender sender = sender(client);
        if (MEDIA_NAMESPACE.equals(namespace)) {
            return playMedia(message);
        }
        CastReceiverContext.MessageReceivedListener listener = sReceiverListeners.get(namespace);
        if (null == listener) {
            return new Status(STATUS_FAILED, "No receiver listens on " + namespace);
        }
        // The receiver's listener runs here, on the sender's thread, before this returns, whereas
        // a real Cast message crosses the network and reaches the receiver later.
        listener.onMessageReceived(namespace, sender.id, message);
        return new Status(Status.SUCCESS, "Sent");
    }

    private static synchronized Status playMedia(String message) {
        try {
            JSONObject command = new JSONObject(message);
            String type = command.getString("type");
            if (!"LOAD".equals(type) && !"GET_STATUS".equals(type) && null == sContentId) {
                return new Status(STATUS_FAILED, "No media loaded");
            }
            switch (type) {
                // LOAD reads contentId at the top level of the command, where the Cast media
                // protocol nests it in a "media" object.
                case "LOAD":
                    sContentId = command.getString("contentId");
                    // currentTime is kept as a whole number here, while the protocol gives it in
                    // seconds as a decimal.
                    sPosition = command.optLong("currentTime");
                    sActiveTrackIds = command.optJSONArray("activeTrackIds");
                    sPlayerState = command.optBoolean("autoplay") ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                    break;
                case "PLAY":
                    sPlayerState = MediaStatus.PLAYER_STATE_PLAYING;
                    break;
                case "PAUSE":
                    sPlayerState = MediaStatus.PLAYER_STATE_PAUSED;
                    break;
                case "STOP":
                    sContentId = null;
                    sPosition = 0;
                    sActiveTrackIds = new JSONArray();
                    sPlayerState = MediaStatus.PLAYER_STATE_IDLE;
                    break;
                case "SEEK":
                    sPosition = command.getLong("currentTime");
                    break;
                case "EDIT_TRACKS_INFO":
                    sActiveTrackIds = command.getJSONArray("activeTrackIds");
                    break;
                case "GET_STATUS":
                    break;
                default:
                    return new Status(STATUS_FAILED, "Unknown command " + type);
            }
            // This status is a flat object with a numeric playerState, whereas a real MEDIA_STATUS
            // message holds a "status" array whose entries give playerState as a string such as
            // "PLAYING" and the media inside "media".
            JSONObject status = new JSONObject();
            status.put("type", "MEDIA_STATUS");
            status.put("playerState", sPlayerState);
            status.put("contentId", sContentId);
            status.put("currentTime", sPosition);
            status.put("activeTrackIds", null != sActiveTrackIds ? sActiveTrackIds : new JSONArray());
            sendToSenders(MEDIA_NAMESPACE, null, status.toString());
            return new Status(Status.SUCCESS, type);
        } catch (JSONException e) {
            return new Status(STATUS_FAILED, e.getMessage());
        }
    }

    /**
     * The receiver application starts on the device.
     */
    public static void startReceiver(String applicationId) {
        sApplicationId = applicationId;
    }

    public static void setReceiverListener(String namespace, CastReceiverContext.MessageReceivedListener listener) {
        sReceiverListeners.put(namespace, listener);
    }

    public static void removeReceiverListener(String namespace) {
        sReceiverListeners.remove(namespace);
    }

    /**
     * The receiver's message on a namespace, to one sender, or to every connected sender when
     * senderId is null.
     */
    public static void sendToSenders(String namespace, String senderId, String message) {
        for (Sender sender : sSenders.values()) {
            Cast.MessageReceivedCallback callback = sender.callbacks.get(namespace);
            if (null != callback && (null == senderId || senderId.equals(sender.id))) {
                callback.onMessageReceived(sender.options.device, namespace, message);
            }
        }
    }
}
