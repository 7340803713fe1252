/*
 * Connects the sync layer to the Google Cast receiver's custom message namespace named by the
 * channel ID. connect registers this object as the CastReceiverContext listener for that
 * namespace, and disconnect removes it. send encodes a SyncMessage with the V1 codec and adds
 * video, track and ad fields to video status messages. It then broadcasts the JSON text to every
 * connected sender. Incoming text arrives in onMessageReceived, where SyncCodecFactory picks a
 * codec from the parsed JSON and any decoded message is passed to onReceive.
 */
package tv.belsario.sync.channel.implementations.googlecast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.tv.CastReceiverContext;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.sync.message.codec.ISyncMessageCodec;
import tv.belsario.sync.message.codec.SyncCodecFactory;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.sync.utils.VideoTracksHelper;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class GCTVCustomChannel extends BaseChannel implements CastReceiverContext.MessageReceivedListener {
    private final static String LOG_TAG = "VZBSDK::" + GCTVCustomChannel.class.getSimpleName();

    /**
     * These three fields hold the last decoded message, its codec and its raw JSON, and each
     * incoming message overwrites them.
     */
    private SyncMessage mSyncMessage;
    private ISyncMessageCodec mSyncMessageCodec;
    private JSONObject mReceivedMessage;

    private int txCount = 0;

    public GCTVCustomChannel(String channelID) {
        super(channelID);
    }

    @Override
    public void connect(final IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);
        // With no CastReceiverContext, the failure goes to the callback and no listener is
        // registered; else the success does. The callback is dereferenced here, so it must not be
        // null.
        if (null == CastReceiverContext.getInstance()) {
            Logger.w(LOG_TAG, "Failed to connect as CastReceiverContext is null");
            callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "CastReceiverContext is null"));
        } else {
            // Clear any other listener that might be attached to this channel id
            CastReceiverContext.getInstance().removeMessageReceivedListener(getChannelID());
            Logger.v(LOG_TAG, "setMessageReceivedListener " + getChannelID());
            CastReceiverContext.getInstance().setMessageReceivedListener(getChannelID(), this);
            // Success is reported synchronously once the listener is set, before any message has
            // arrived.
            callback.onConnectionSuccess();
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        Logger.v(LOG_TAG, "ResetMessageReceivedListener " + getChannelID());
        // Without a CastReceiverContext, as in connect, no listener was registered
        if (null != CastReceiverContext.getInstance()) {
            CastReceiverContext.getInstance().removeMessageReceivedListener(getChannelID());
        }
    }

    @Override
    public void send(final SyncMessage message, final ICommandCallback<Boolean> callback) {
        super.send(message, callback);
        // Unlike connect, send accepts a null callback. A null message fails with BAD_ARGS before
        // anything is encoded.
        if (null == message) {
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("BAD_ARGS", "Message is null"));
            }
            return;
        }

        String jsonString = "";
        JSONObject jsonData = null;
        try {
            // The V1 encoding keeps the message body under "b". If "b" is absent, getJSONObject
            // throws, and the catch below reports GENERIC_ERROR.
            jsonData = SyncMessageCodecV1.getInstance().encode(message);
            if ( message instanceof VideoStatusMessage) {
                VideoStatusMessage videoStatusMessage = (VideoStatusMessage)message;
                JSONObject body = jsonData.getJSONObject("b");

                // JSONObject.put with a null value removes the key, so a getter that returns null
                // leaves its field out of vinfoext rather than writing a JSON null.
                JSONObject vinfoext = new JSONObject();
                vinfoext.put("title", videoStatusMessage.getTitle());
                vinfoext.put("subtitle", videoStatusMessage.getSubTitle());
                vinfoext.put("desc", videoStatusMessage.getVideoDescription());
                vinfoext.put("imgurl", videoStatusMessage.getImageURL());
                vinfoext.put("isdvrsupported", videoStatusMessage.isDVRSupported());
                body.put("vinfoext", vinfoext);

                JSONObject videoStatus = new JSONObject();
                // vstatus and adstatus both use the message GUID as "id", so a sender can match
                // the ad state to the video it belongs to.
                videoStatus.put("id", videoStatusMessage.getGUID());
                videoStatus.put("st", videoStatusMessage.getVideoStatus());
                videoStatus.put("du", videoStatusMessage.getVideoDuration());
                videoStatus.put("po", videoStatusMessage.getVideoPosition());

                // "tr" carries the text and audio tracks, and is added only when either is
                // available.
                JSONObject trackStatus = VideoTracksHelper.Companion.getVideoTrackStatus(videoStatusMessage);
                // For example, when the helper returns {} because there are no tracks, vstatus
                // holds only id, st, du and po.
                if (trackStatus.length() > 0) {
                    videoStatus.put("tr", trackStatus);
                }

                body.put("vstatus", videoStatus);

                JSONObject adStatus = new JSONObject();
                adStatus.put("id", videoStatusMessage.getGUID());
                adStatus.put("st", videoStatusMessage.getAdStatus());
                adStatus.put("du", videoStatusMessage.getAdDuration());
                adStatus.put("po", videoStatusMessage.getAdPosition());
                adStatus.put("qu", videoStatusMessage.getAdQuartile());
                body.put("adstatus", adStatus);
            }
        } catch (Exception e) {
            // Any failure lands here, including JSONException from the puts. It also catches
            // NullPointerException when encode returns null for a VideoStatusMessage, so that case
            // reports GENERIC_ERROR rather than JSON_ERROR.
            Logger.e(LOG_TAG, "Error sending message : " + e.getLocalizedMessage());
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Could not send message on custom channel"));
            }
            return;
        }
        // jsonData is null when encode returned null.
        if (null == jsonData) {
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("JSON_ERROR"));
            }
            return;
        }

        jsonString = jsonData.toString();
        Logger.v(LOG_TAG, "Sending message : " + jsonString + " On Channel " + mChannelID);

        // Sending message with sender id null causes receiver to send message to all connected senders
        CastReceiverContext.getInstance().sendMessage(mChannelID, null, jsonString);
        if (null != callback) {
            // Success follows the sendMessage call directly, and no delivery acknowledgement is
            // awaited.
            callback.onSuccess(true);
        }
    }

    @Override
    public void onMessageReceived(@NonNull String channel, String senderId, @NonNull String message) {
        // The @NonNull annotation is not enforced at runtime, so a null message is still ignored
        // here.
        if (null == message) {
            return;
        }
        try {
            mReceivedMessage = new JSONObject(message);
            // The codec is chosen from the parsed message itself. With no matching codec, or a
            // null decode result, the message is dropped without a log.
            mSyncMessageCodec = SyncCodecFactory.getCodec(mReceivedMessage);

            if (null != mSyncMessageCodec) {
                mSyncMessage = mSyncMessageCodec.decode(mReceivedMessage);
                if (null != mSyncMessage) {
                    onReceive(mSyncMessage);
                }
            }

        } catch (JSONException e) {
            // Only JSONException is caught, so exceptions thrown by decode or by onReceive
            // propagate to the caller of this listener.
            Logger.e(LOG_TAG, "Error parsing received message: " + e.getLocalizedMessage());
        }
    }
}
