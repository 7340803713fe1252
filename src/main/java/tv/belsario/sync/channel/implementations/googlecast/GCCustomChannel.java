/*
 * Carries sync messages over a Cast custom namespace whose name is the channel ID. connect
 * registers this object with the shared GoogleCastFacade singleton as the receiver for that
 * namespace. send encodes a SyncMessage to JSON and passes the string to the facade. Incoming
 * strings arrive through onMessageReceived, where they are parsed, decoded and handed to
 * onReceive. connect only succeeds once the facade holds a GoogleApiClient; disconnect removes the
 * namespace registration.
 */
package tv.belsario.sync.channel.implementations.googlecast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.codec.ISyncMessageCodec;
import tv.belsario.sync.message.codec.SyncCodecFactory;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GCCustomChannel extends BaseChannel implements Cast.MessageReceivedCallback {

    private final static String LOG_TAG = "GCCustomChannel";

    /**
     * These three fields hold the codec, raw JSON and decoded result of the latest incoming
     * message, and each new message overwrites them.
     */
    private ISyncMessageCodec mSyncMessageCodec;
    private JSONObject mReceivedMessage;
    private SyncMessage mSyncMessage;

    public GCCustomChannel(String channelID) {
        super(channelID);
    }

    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);

        // addCustomChannel returns false when the facade has no GoogleApiClient yet or the SDK
        // throws, so connecting before the facade is connected reports failure.
        boolean didAddCustomChannel = GoogleCastFacade.getInstance().addCustomChannel(getChannelID(), this);

        if (didAddCustomChannel) {
            if (null != callback)
                callback.onConnectionSuccess();
        }
        else {
            if (null != callback)
                callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "Could not add custom channel"));
        }
    }

    @Override
    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {

        super.send(message, callback);

        if (message == null) {
            if (null != callback)
                callback.onFailure(BelsarioError.newError("BAD_ARGS", "Message is null"));
            return;
        }

        JSONObject jsonData = null;
        String jsonString = "";

        try {
            // Encoding always uses the V1 codec, while decoding in onMessageReceived picks a codec
            // per message; any exception here becomes a GENERIC_ERROR failure.
            jsonData = SyncMessageCodecV1.getInstance().encode(message);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error sending message : " + e.getLocalizedMessage());
            if (null != callback)
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Could not send message on custom channel"));
            return;
        }

        if (null == jsonData) {
            if (null != callback)
                callback.onFailure(BelsarioError.newError("JSON_ERROR"));
            return;
        }

        jsonString = jsonData.toString();
        // The facade's result is translated: success is always reported as true, and any facade
        // failure is replaced by the same GENERIC_ERROR without passing the facade's error on.
        GoogleCastFacade.getInstance().sendMessage(getChannelID(),
                jsonString,
                new ICommandCallback<Boolean>() {

                    @Override
                    public void onSuccess(Boolean success) {
                        if (null != callback)
                            callback.onSuccess(true);
                    }

                    @Override
                    public void onFailure(BelsarioError error) {
                        if (null != callback)
                            callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Could not send message on custom channel"));
                    }
                });

    }

    @Override
    public void disconnect() {
        super.disconnect();

        // The facade ignores this when it has no client, so disconnecting an unconnected channel
        // does nothing further.
        GoogleCastFacade.getInstance().removeCustomChannel(getChannelID());

    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {

        // The namespace equals the channel ID this object was registered under in connect.
        Logger.v(LOG_TAG, String.format(Locale.US, "On channel %s, got status = %s", namespace, message));

        if (null != message) {
            try {
                mReceivedMessage = new JSONObject(message);

                // The codec is chosen from the parsed JSON content; a null codec or a null decode
                // result drops the message without calling onReceive.
                mSyncMessageCodec = SyncCodecFactory.getCodec(mReceivedMessage);
                if (null != mSyncMessageCodec) {
                    mSyncMessage = mSyncMessageCodec.decode(mReceivedMessage);
                    if (null != mSyncMessage)
                        onReceive(mSyncMessage);
                }

            } catch (JSONException ex) {
                // Only JSONException is caught, so malformed text is logged and dropped.
                Logger.e(LOG_TAG, "Error parsing received message: " + ex.getLocalizedMessage());
            }
        }

    }
}
