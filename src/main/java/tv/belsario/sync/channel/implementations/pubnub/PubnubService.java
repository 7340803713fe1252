/*
 * Owns one PubNub SDK client built from publish, subscribe and encryption keys, and routes traffic
 * for the PubnubChannel objects kept in mChannels by channel ID. subscribe registers a channel and
 * links the SDK callbacks to the caller's status callback. Messages that arrive are decoded in
 * processMessage and handed to the channel registered under the SDK's channel name. send encodes
 * with the V1 codec and publishes, reporting to an optional callback. The client exists only when
 * the constructor got non-null keys, and subscribe, send and disconnect of a registered channel
 * depend on it.
 */
package tv.belsario.sync.channel.implementations.pubnub;

import androidx.annotation.NonNull;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.codec.ISyncMessageCodec;
import tv.belsario.sync.message.codec.SyncCodecFactory;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;
import tv.belsario.utils.BelsarioError;

/**
 * Low-level pubnub service. Wraps PubNub SDK methods
 *
 */
public class PubnubService {

    private static final String LOG_TAG = "PubnubService";

    /**
     * Maps each channel ID to the single channel currently registered for it. subscribe and
     * disconnect write it, and processMessage reads it from inside SDK callbacks.
     */
    private ConcurrentHashMap<String, PubnubChannel> mChannels;
    /**
     * Stays null when the constructor receives null keys.
     */
    private Pubnub mPubnubClient;

    public PubnubService(ChannelConfig channelKeys) {

        mChannels = new ConcurrentHashMap<String, PubnubChannel>();

        // With null keys the map is still created, so lookups work, but no client is built.
        if (null == channelKeys) {
            return;
        }

        connect(channelKeys.mPubKey, channelKeys.mSubKey, channelKeys.mEncryptionKey);
    }

    private void connect(String publisherKey, String subscriberKey, String encryptionKey) {

        mPubnubClient = new Pubnub(publisherKey, subscriberKey, encryptionKey, true);
        mPubnubClient.setUUID(IDUtils.getMyDeviceID());
        if ("firetv".equals(IDUtils.getMyDeviceType())) { // increase subscribe timeout for firetv
            mPubnubClient.setSubscribeTimeout(20000);
        }
    }

    public void subscribe(@NonNull final PubnubChannel channel, final IChannelProvider.IChannelStatusCallback callback) {

        // 0. Log details of subscribe
        Logger.d(LOG_TAG, "\n-------------------------------------");
        Logger.d(LOG_TAG, "Subscribing to Pubnub");
        Logger.d(LOG_TAG, "-------------------------------------");
        Logger.d(LOG_TAG, "Pubnub subscribe channel           = " + channel.getChannelID());
        Logger.d(LOG_TAG, "Pubnub subscribe max retries       = " + mPubnubClient.getMaxRetries());
        Logger.d(LOG_TAG, "Pubnub subscribe retry interval    = " + mPubnubClient.getRetryInterval());
        Logger.d(LOG_TAG, "Pubnub subscribe timeout           = " + mPubnubClient.getSubscribeTimeout());
        Logger.d(LOG_TAG, "Pubnub subscribe resumeOnReconnect = " + mPubnubClient.getResumeOnReconnect());
        Logger.d(LOG_TAG, "-------------------------------------");

        // 1. Do we need to disconnect already subscribed channel
        PubnubChannel existingChannel = mChannels.get(channel.getChannelID());
        // Subscribing again with the same ID first disconnects the older channel object, which
        // removes it from the map and unsubscribes. The new object is then put, so processMessage
        // delivers to it.
        if (null != existingChannel) {
            disconnect(existingChannel);
        }
        mChannels.put(channel.getChannelID(), channel);

        // 2. Subscribe
        try {
            // Only the SDK's connect and disconnect events reach the caller's status callback.
            // Reconnects and subscribe errors are logged and nothing more, so the caller hears
            // nothing of them.
            mPubnubClient.subscribe(channel.getChannelID(), new Callback() {
                @Override
                public void connectCallback(String channel, Object message) {
                    Logger.d(LOG_TAG, "Pubnub subscribe connected to channel=" + channel);
                    callback.onConnectionSuccess();
                }

                @Override
                public void disconnectCallback(String channel, Object message) {
                    Logger.d(LOG_TAG, "Pubnub subscribe disconnected");
                    callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Disconnected from PubNub"));
                }

                @Override
                public void reconnectCallback(String channel, Object message) {
                    Logger.d(LOG_TAG, "Pubnub subscribe reconnected to channel=" + channel);
                }

                @Override
                public void successCallback(String channel, Object message) {
                    // Here channel is the SDK's channel name and shadows the outer parameter.
                    // processMessage finds the receiver by this name, not by the object passed to
                    // subscribe.
                    processMessage(channel, message);
                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    Logger.e(LOG_TAG, "Pubnub subscribe error " + error.getErrorString());
                }
            });
        } catch (PubnubException e) {
            // The callback is told about this failure, and the channel is no longer registered in
            // mChannels.
            Logger.e(LOG_TAG, e.getLocalizedMessage());
            // The two-argument remove drops the entry only if it still maps to this very channel.
            // A different channel under the same ID stays registered.
            mChannels.remove(channel.getChannelID(), channel);
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", e.getLocalizedMessage()));
        }
    }

    /**
     * Unsubscribes from a channel
     *
     * @param channel the Pubnub channel
     *
     */
    public void disconnect(PubnubChannel channel) {
        // Only the channel registered under its ID is removed and unsubscribed: a channel that a
        // newer one with the same ID replaced leaves the newer one subscribed.
        if (!mChannels.remove(channel.getChannelID(), channel)) {
            return;
        }
        // The summary logged after this lists only the channels still registered, since this one
        // was already removed.
        mPubnubClient.unsubscribe(channel.getChannelID());
        Logger.i(LOG_TAG, String.format("*** Unsubscribing to channel: %s *** %s",
                channel.getChannelID(), toString()));
    }

    public void send(SyncMessage message,
                     PubnubChannel channel,
                     final ICommandCallback<Boolean> callback)
    {
        JSONObject msg;
        try {
            // Outgoing messages always use the V1 codec. Incoming ones get a codec chosen per
            // message by SyncCodecFactory.
            msg = SyncMessageCodecV1.getInstance().encode(message);
            Logger.v(LOG_TAG, "Send: " + msg.toString());
        }
        catch (JSONException e) {
            Logger.e(LOG_TAG, "Sending error: " + e.getMessage());
            // The callback is optional. When it is null, the outcome is only logged.
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("JSON_ERROR", e.getMessage()));
            }
            return;
        }

        // The channel's ID is the publish target. send does not check that the channel is
        // registered in mChannels.
        mPubnubClient.publish(channel.getChannelID(), msg, new Callback() {
            @Override
            public void successCallback(String channel, Object response) {
                Logger.v(LOG_TAG, "SYNC: send success");

                if (null != callback) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                // A null error still gives the callback a message string, "Unknown error".
                String errorString = null != error ?
                        error.getErrorString() : "Unknown error";
                Logger.v(LOG_TAG, "SYNC: send error response " + (null != error ? error.toString() : errorString));

                if (null != callback) {
                    callback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
                }
            }
        });
    }

    private void processMessage(String channel, Object message) {

        // Payloads that are not JSONObject are logged and dropped.
        if (message instanceof JSONObject) {
            ISyncMessageCodec codec = SyncCodecFactory.getCodec((JSONObject) message);
            SyncMessage syncMessage = null;
            try {
                syncMessage = codec.decode((JSONObject) message);
            }
            catch (Exception e) {
                // Any decode exception is logged and leaves syncMessage null. That falls through
                // to the parse-failure warning below, so such a message is logged twice.
                Logger.w(LOG_TAG, String.format("Error decoding message on channel = %s\nError = %s\nMessage = %s", channel, e.getMessage(), message));
            }
            if (null != syncMessage) {
                // The lookup uses the SDK's channel name. A message that arrives after disconnect
                // removed its channel is logged as unexpected and not delivered.
                PubnubChannel pubnubChannel = mChannels.get(channel);
                if (null != pubnubChannel) {
                    pubnubChannel.onReceive(syncMessage);
                } else {
                    Logger.w(LOG_TAG, String.format("Message for unexpected channel: %s, %s", channel, message.toString()));
                }
            } else {
                Logger.w(LOG_TAG, String.format("Command to %s failed to parse? %s", channel, (null != message ? message : "NULL")));
            }
        } else {
            Logger.w(LOG_TAG, String.format("Pubnub threw a message that didn't resolve to a " +
                    "JSONObject. %s", (null != message ? message : "NULL")));
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("\n-------------------------------\n");
        // Rows follow the map's iteration order, so numbering can differ between calls.
        str.append(String.format("Pubnub Service: #channels=%d\n", mChannels.size()));
        str.append("-------------------------------\n");
        str.append(String.format("%-2s  %-20s\n", "##", "CHANNEL#"));
        int channelCount = 1;
        for (String channel : mChannels.keySet()) {
            // Numbering starts at 1. Each name goes through StringUtils.subString with 20 and is
            // left-aligned in a 20-character column.
            str.append(String.format("%-2d %-20s\n", channelCount++,
                    StringUtils.subString(channel, 20)));
        }
        return str.toString();
    }
}
