/*
 * Adapts a SamsungWebSocketManager to the BaseChannel interface. The manager is created in the
 * constructor, connect, disconnect and send delegate to it, and the channel registers itself as
 * its message receiver. Outgoing messages are encoded with the V1 codec and then wrapped and sent
 * by the manager. Incoming JSON handed back by the manager is decoded with the same codec and
 * passed to onReceive. The manager's connection events are forwarded to the caller's status
 * callback when one was given.
 */
package tv.belsario.sync.channel.implementations.samsungwebsocket;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import org.json.JSONObject;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.logging.LogActionTag;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A Channel that uses a web socket to communicate.
 *
 * Receives messages from the web socket, parses them and dispatches internally.
 * Sends messages over the web socket.
 *
 * The messages are sent as:
 * {"method":"ms.channel.emit","params":{"data":{"messageType":"Ack","messageData":"","senderId":null},"event":"say","to":"broadcast"}}
 *
 */
public class SamsungWebSocketChannel extends BaseChannel implements SamsungWebSocketManager.IMessageReceiver {

    private static final String LOG_TAG = "SamsungWebSocketChannel";

    private SamsungWebSocketManager manager;

    public SamsungWebSocketChannel(@NonNull String channelID, @NonNull SamsungWebSocketOptions options) {
        super(channelID);
        // Passing this makes the channel the manager's IMessageReceiver, so the data of each
        // incoming say event comes back through onMessageReceived.
        manager = new SamsungWebSocketManager(options, this);
    }

    @Override
    public void connect(final IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);

        // A fresh adapter is built on each connect. It forwards the manager's three events and
        // tolerates a null callback, so later reconnections and drops reach the callback given
        // most recently.
        manager.connect(new SamsungWebSocketManager.IStatusCallback() {
            @Override
            public void onConnectionSuccess() {
                if (null != callback) {
                    callback.onConnectionSuccess();
                }
            }

            @Override
            public void onConnectionFailure(BelsarioError error) {
                if (null != callback) {
                    callback.onConnectionFailure(error);
                }
            }

            @Override
            public void onDisconnection(BelsarioError error) {
                if (null != callback) {
                    callback.onDisconnection(error);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        super.disconnect();
        // The manager sets its explicit-disconnect flag before closing, so this requested close is
        // not reported back through onDisconnection.
        manager.disconnect();
    }

    @Override
    public void send(final SyncMessage message, final ICommandCallback<Boolean> callback) {
        super.send(message, callback);
        if (null == message) {
            // A null message is logged as a send failure and reported as GENERIC_ERROR, without
            // touching the manager.
            log(LogActionTag.ActionSendFail.toString(), "(a null message)", Logger.TYPE.WARNING);
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("GENERIC_ERROR", "Null Message"));
            }
            return;
        }

        try {
            // Convert the message to JSON
            JSONObject data = SyncMessageCodecV1.getInstance().encode(message);

            // Send to Samsung Manager, which reports the result to the callback
            manager.send(data, callback);
        } catch (Exception e) {
            // This path covers only exceptions thrown by encode or manager.send. Otherwise the
            // manager itself reports success, or failure when no connection is open.
            Logger.e(LOG_TAG, "Exception while sending message", e);
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("WEB_SOCKET_ERROR", "Send Error"));
            }
        }
    }

    @Override
    public void onMessageReceived(@NonNull JSONObject message) {
        try {
            SyncMessage syncMessage = SyncMessageCodecV1.getInstance().decode(message);
            // A message that the V1 codec cannot decode is dropped with a warning and never
            // reaches onReceive.
            if (null == syncMessage) {
                log(LogActionTag.ActionDropReceive.toString(), "(invalid message)", Logger.TYPE.WARNING);
                return;
            }
            onReceive(syncMessage);
        } catch (Exception e) {
            // Exceptions from decoding or from onReceive are logged here and do not reach the
            // manager's socket callback.
            Logger.e(LOG_TAG, "Exception while processing a received message", e);
        }
    }

    //--------------------------
    // Test helper methods
    //--------------------------

    @VisibleForTesting
    public void setManager(SamsungWebSocketManager manager) {
        // The previous manager is replaced without being disconnected.
        this.manager = manager;
    }

    @VisibleForTesting
    public SamsungWebSocketManager getManager() {
        return manager;
    }
}
