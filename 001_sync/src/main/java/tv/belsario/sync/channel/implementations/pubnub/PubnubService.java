/*
 * Keeps one shared Pubnub client and a map from channel ID to PubnubChannel handler, and routes
 * each decoded incoming message to the handler registered under that ID. getInstance builds the
 * service lazily. Its constructor reads the channel config and calls connect, which creates the
 * client that subscribe, disconnect and send all use. subscribe registers a handler, replacing and
 * unsubscribing any earlier one for the same ID, and turns library callbacks into
 * IChannelStatusCallback calls and processMessage calls. processMessage picks a codec per incoming
 * message, while send encodes outgoing ones and reports the publish result through its callback.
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
import tv.belsario.config.api.ConfigManager;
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

/*
 This is the orchestration point for Pubnub connect/subscribe. It keeps track of channels in use.
 */
public class PubnubService {

    private static final String LOG_TAG = "PubnubService";

    /**
     * volatile, so a thread that reads a non-null instance in the unlocked check in getInstance
     * also sees the service fully constructed.
     */
    private static volatile PubnubService instance = null;
    /**
     * Guards creation of instance in getInstance and nothing else.
     */
    private static Object lock = new Object();

    /**
     * Double-checked locking: the unlocked check keeps the common path free of locking, and the
     * second check under the lock stops two threads that both saw null from building two services.
     */
    public static PubnubService getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new PubnubService();
                }
            }
        }

        return instance;
    }

    /**
     * Null until connect runs; if the constructor cannot read the config it returns before
     * connect, and the client stays null.
     */
    private Pubnub mPubnubClient;

    // pubnub channel handlers; one per channel we're listening to
    private ConcurrentHashMap<String, PubnubChannel> mChannels = new ConcurrentHashMap<String, PubnubChannel>();

    /**
     * Any exception from ConfigManager is logged and the service is left without a client.
     */
    public PubnubService() {
        // retrieve config
        ChannelConfig config;
        try {
            config = ConfigManager.getInstance().getChannelConfig();

        } catch (Exception e) {
            Logger.w(LOG_TAG, "Cannot init because config is not inited!");
            return;
        }

        connect(config.mPubKey, config.mSubKey, config.mEncryptionKey);
    }

    public void connect(String publisherKey, String subscriberKey, String encryptionKey) {
        mPubnubClient = new Pubnub(publisherKey, subscriberKey, encryptionKey, true);
        mPubnubClient.setUUID(IDUtils.getMyDeviceID());
        // Only for device type "firetv" is the subscribe timeout changed, to 20000; other devices
        // keep the client's default.
        if ("firetv".equals(IDUtils.getMyDeviceType())) {
            mPubnubClient.setSubscribeTimeout(20000);
        }
    }


    /**
     * Registers channel under its ID and subscribes the client to that ID; connection outcomes
     * reach callback, and received payloads go to processMessage, which looks the handler up again
     * by ID.
     */
    public void subscribe(@NonNull PubnubChannel channel, final IChannelProvider.IChannelStatusCallback callback) {
        Logger.d(LOG_TAG, "\n-------------------------------------");
        Logger.d(LOG_TAG, "Subscribing to Pubnub");
        Logger.d(LOG_TAG, "-------------------------------------");
        Logger.d(LOG_TAG, "Pubnub subscribe channel           = " + channel.getChannelID());
        Logger.d(LOG_TAG, "Pubnub subscribe max retries       = " + mPubnubClient.getMaxRetries());
        Logger.d(LOG_TAG, "Pubnub subscribe retry interval    = " + mPubnubClient.getRetryInterval());
        Logger.d(LOG_TAG, "Pubnub subscribe timeout           = " + mPubnubClient.getSubscribeTimeout());
        Logger.d(LOG_TAG, "Pubnub subscribe resumeOnReconnect = " + mPubnubClient.getResumeOnReconnect());
        Logger.d(LOG_TAG, "-------------------------------------");

        // disconnect removes the old handler only if it is still the mapped value, and
        // unsubscribes the client from this ID before it is subscribed again.
        PubnubChannel existingChannel = mChannels.get(channel.getChannelID());
        if (null != existingChannel) {
            // drop the previous handler for this channel before subscribing again
            disconnect(existingChannel);
        }
        // Registered before the subscribe call, so processMessage can already find this handler
        // for any message the new subscription delivers.
        mChannels.put(channel.getChannelID(), channel);

        try {
            mPubnubClient.subscribe(channel.getChannelID(),
                    new Callback() {
                        @Override
                        public void connectCallback(String channel, Object message) {
                            Logger.d(LOG_TAG, "Pubnub subscribe connected to channel=" + channel);
                            callback.onConnectionSuccess();
                        }

                        @Override
                        public void disconnectCallback(String channel, Object message) {
                            Logger.d(LOG_TAG, "Pubnub subscribe disconnected");

                            // Every disconnect is reported as GENERIC_ERROR, and the handler stays
                            // in mChannels.
                            callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Disconnected from PubNub"));
                        }

                        @Override
                        public void reconnectCallback(String channel, Object message) {
                            // Only logged: callback hears of no reconnection, even after an
                            // earlier onDisconnection.
                            Logger.d(LOG_TAG, "Pubnub subscribe reconnected to channel=" + channel);
                        }

                        @Override
                        public void successCallback(String channel, Object message) {
                            processMessage(channel, message);
                        }

                        @Override
                        public void errorCallback(String channel, PubnubError error) {
                            Logger.e(LOG_TAG,
                                    "Pubnub subscribe error "
                                            + error.getErrorString());
                        }
                    }
            );
        } catch (PubnubException pe) {
            // If subscribe throws, the channel is no longer registered and the callback hears of it.
            Logger.e(LOG_TAG, pe.getLocalizedMessage());
            // The two-argument remove drops the entry only if it still maps to this handler, so a
            // newer handler for the same ID keeps its place.
            mChannels.remove(channel.getChannelID(), channel);
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", pe.getLocalizedMessage()));
        }
    }

    /**
     * The handler is removed locally before unsubscribing, so the log line lists only the
     * remaining channels. A handler that a newer one for the same ID replaced unsubscribes nothing.
     */
    public void disconnect(PubnubChannel channel) {
        // remove(key, value) compares with equals and returns false when the ID is absent or holds
        // a different handler; in that case neither the map nor the subscription changes.
        if (!mChannels.remove(channel.getChannelID(), channel)) {
            return;
        }
        mPubnubClient.unsubscribe(channel.getChannelID());


        Logger.i(LOG_TAG, String.format("*** Unsubscribing to channel: %s *** %s",
                channel.getChannelID(), this.toString()));
    }

    /**
     * Messages are always encoded with the V1 codec, whatever codec decoded incoming ones.
     * callback may be null. If encoding fails, the error is logged and reported to callback.
     */
    public void send(SyncMessage message, PubnubChannel channel, final ICommandCallback<Boolean> callback) {
        try {
            JSONObject msg = SyncMessageCodecV1.getInstance().encode(message);

            Logger.v(LOG_TAG, "Send: " + msg.toString());
            // publish returns at once; the outcome arrives later in successCallback or
            // errorCallback, the only places where callback learns the publish result.
            mPubnubClient.publish(channel.getChannelID(), msg,
                    new com.pubnub.api.Callback() {

                        public void successCallback(String channel, Object response) {
                            Logger.v(LOG_TAG, "SYNC: send success");
                            if (null != callback) {
                                callback.onSuccess(true);
                            }
                        }

                        public void errorCallback(String channel, PubnubError error) {
                            // Falls back to "Unknown error" when the library passes a null error.
                            String errorString = null != error ? error.getErrorString() : "Unknown error";

                            Logger.v(LOG_TAG, "SYNC: send error response " + String.valueOf(error));
                            if (null != callback) {
                                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", errorString));
                            }
                        }
                    }
            );
        } catch (JSONException je) {
            Logger.e(LOG_TAG, "Sending error: "
                    + je.getMessage());
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("JSON_ERROR", je.getMessage()));
            }
        }
    }

    /**
     * Handles payloads from successCallback. Only JSONObject payloads are decoded, with a codec
     * that SyncCodecFactory chooses from the message itself. A decoded message goes to whichever
     * handler is mapped to channel at that moment, so one that arrives after disconnect removed
     * its handler is logged as unexpected.
     */
    private void processMessage(String channel, Object message) {
        //
        // extract message from response and dispatch
        // to controller channel handlers
        if (message instanceof JSONObject) {
            ISyncMessageCodec codec = SyncCodecFactory.getCodec((JSONObject) message);

            SyncMessage syncMessage = null;
            try {
                syncMessage = codec.decode((JSONObject) message);
            } catch (Exception e) {
                // A failure leaves syncMessage null, so the parse-failure branch below logs the
                // same message again, giving two warnings.
                Logger.w(LOG_TAG, String.format(
                        "Error decoding message on channel = %s\n" +
                                "Error = %s\n" +
                                "Message = %s",
                        channel, e.getMessage(), message));
            }

            if (null != syncMessage) {
                PubnubChannel pubnubChannel = mChannels.get(channel);
                if (null != pubnubChannel) {
                    pubnubChannel.onReceive(syncMessage);
                } else {
                    Logger.w(LOG_TAG, String.format(
                            "Message for unexpected channel: %s, %s",
                            channel, message.toString()));
                }
            } else {
                Logger.w(LOG_TAG, String.format(
                        "Command to %s failed to parse? %s", channel,
                        (null != message ? message : "NULL")));
            }

        } else {
            Logger.w(LOG_TAG, String.format(
                    "Pubnub threw a message that didn't resolve to a JSONObject. %s",
                    (null != message ? message : "NULL")));
        }
    }

    @Override
    public String toString() {
        // Lists mChannels as a header with the count, then one row per channel ID numbered from 1.
        StringBuilder str = new StringBuilder();
        str.append("\n-------------------------------\n");
        str.append(String.format("Pubnub Service: #channels=%d\n", mChannels.size()));
        str.append("-------------------------------\n");
        str.append(String.format("%-2s  %-20s\n",
                "##",
                "CHANNEL#"));
        int channelCount = 1;
        // keySet iteration on a ConcurrentHashMap is weakly consistent, so if the map changes
        // while this runs, the rows may not match the count printed above.
        for (String channel : mChannels.keySet()) {
            str.append(String.format("%-2d %-20s\n",
                    channelCount++,
                    StringUtils.subString(channel, 20)));
        }

        return str.toString();
    }
}
