package tv.belsario.sync.channel.implementations.samsungwebsocket;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.net.URI;

import org.json.JSONObject;

import tv.belsario.sync.logging.LogActionTag;
import tv.belsario.utils.Async.AsyncWebSocket;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Holds at most one AsyncWebSocket at a time. It wraps outgoing sync messages in an
 * ms.channel.emit envelope and passes on the data of incoming "say" events. isConnectionOpen
 * becomes true only in onConnect. isDisconnectInvokedExplicitly keeps onError and onDisconnect
 * from reporting a close this class started. Only the current client's events are heard.
 */
public class SamsungWebSocketManager implements AsyncWebSocket.Listener {

    private static final String LOG_TAG = "SamsungWebSocketManager";

    // Keys and consts related to messaging
    private final String KEY_METHOD = "method";
    private final String METHOD_EMIT = "ms.channel.emit";
    private final String KEY_EVENT = "event";
    private final String EVENT_SAY = "say";
    private final String KEY_DATA = "data";    // Data Key for both incoming and outgoing
    private final String KEY_TO = "to";
    private final String TO_BROADCAST = "broadcast";
    private final String KEY_PARAMS = "params";

    // Connection related
    private volatile AsyncWebSocket client;
    private boolean isDisconnectInvokedExplicitly;
    private boolean isConnectionOpen;
    private WebSocketDisconnectionCallback webSocketDisconnectionCallback;
    private URI wsURI;

    // Callbacks
    private IStatusCallback statusCallback;
    private final IMessageReceiver messageReceiver;

    public SamsungWebSocketManager(SamsungWebSocketOptions options,
                                   IMessageReceiver messageReceiver) {
        this.messageReceiver = messageReceiver;

        // Initialize the wsuri
        if (areOptionsValid(options)) {
            try {
                wsURI = URI.create(options.getWsURL());
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Exception while parsing wsUrl " + options.getWsURL(), e);
            }
        } else {
            Logger.e(LOG_TAG, "Invalid Options");
        }
    }

    private boolean areOptionsValid(SamsungWebSocketOptions options) {
        if (null == options) {
            return false;
        }
        return !TextUtils.isEmpty(options.getWsURL());
    }

    //--------------------------
    // Connect Methods (EXTERNAL)
    //--------------------------

    public void connect(IStatusCallback callback) {
        // The callback is stored before validation. A later connect replaces it, so connection
        // events always go to the latest caller.
        statusCallback = callback;

        if (null == wsURI) {
            log(LogActionTag.ActionConnectFailure.toString(), "(wsUri is null)", Logger.TYPE.WARNING);
            if (null != callback) {
                callback.onConnectionFailure(BelsarioError.newError("WEB_SOCKET_ERROR", "wsUri is null"));
            }
            return;
        }

        try {
            // Client not available OR NOT already connected
            if (null == client || !isConnectionOpen) {
                // A connection attempt still in progress is closed once it is replaced, so its
                // close is no longer heard
                AsyncWebSocket inProgress = client;
                doConnect();
                if (null != inProgress) {
                    inProgress.disconnect();
                }
                return;
            }

            // Client is available AND is already connected
            log(LogActionTag.ActionSocketDisconnect.toString(), "safe disconnect before connecting, " + getPrintableState(), Logger.TYPE.INFO);
            // First, disconnect and wait for the disconnection callback
            webSocketDisconnectionCallback = new WebSocketDisconnectionCallback() {
                @Override
                public void onWebSocketDisconnection() {
                    doConnect();
                }
            };
            isDisconnectInvokedExplicitly = true;
            client.disconnect();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception while creating and connecting to the client", e);
            if (null != callback) {
                callback.onConnectionFailure(BelsarioError.newError("WEB_SOCKET_ERROR", "Error in creating and connecting to client"));
            }
            return;
        }
    }

    /**
     * Creates a new client and initiates a connection. It is expected that a previous client
     * is cleaned up before calling this method.
     */
    private void doConnect() {
        log(LogActionTag.ActionSocketConnect.toString(), getPrintableState(), Logger.TYPE.INFO);
        // Reset all flags
        isConnectionOpen = false;
        isDisconnectInvokedExplicitly = false;
        webSocketDisconnectionCallback = null;
        // Create new client, setup connections and open
        ClientListener clientListener = new ClientListener();
        client = new AsyncWebSocket(wsURI, clientListener, null);
        clientListener.socket = client;
        client.connect();
    }

    //--------------------------
    // Disconnect Methods (EXTERNAL)
    //--------------------------

    public void disconnect() {
        log(LogActionTag.ActionSocketDisconnect.toString(), "disconnect from the top, " + getPrintableState(), Logger.TYPE.INFO);
        if (null != client) {
            // The flag is set before disconnecting so the resulting onError is not reported to
            // statusCallback.
            isDisconnectInvokedExplicitly = true;
            client.disconnect();
        }
        isConnectionOpen = false;
        // The client is dropped immediately, so send fails with "No connection" even before the
        // close arrives. Clearing the pending callback cancels any reconnect in progress.
        client = null;
        webSocketDisconnectionCallback = null;
    }

    //--------------------------
    // Send Methods (EXTERNAL)
    //--------------------------

    public void send(JSONObject message, ICommandCallback<Boolean> callback) {
        // Sending requires a client that has reached onConnect.
        if (null == client || !isConnectionOpen) {
            log(LogActionTag.ActionSendFail.toString(), "(Invalid client) client = " + client, Logger.TYPE.WARNING);
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("WEB_SOCKET_ERROR", "No connection"));
            }
            return;
        }

        try {
            // Wrap the syncMessage (the real message) inside some event, method and params
            JSONObject webSocketMessage = new JSONObject();
            webSocketMessage.put(KEY_METHOD, METHOD_EMIT);

            JSONObject params = new JSONObject();
            params.put(KEY_EVENT, EVENT_SAY);

            // This is the SyncMessage
            params.put(KEY_DATA, message);

            // Send to all other clients
            params.put(KEY_TO, TO_BROADCAST);
            webSocketMessage.put(KEY_PARAMS, params);

            // Send over the socket
            client.send(webSocketMessage.toString());
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception while sending message", e);
            if (null != callback) {
                callback.onFailure(BelsarioError.newError("WEB_SOCKET_ERROR", "Send Error"));
            }
            return;
        }

        // Success means client.send returned without throwing.
        if (null != callback) {
            callback.onSuccess(true);
        }
    }

    //--------------------------
    // AsyncWebSocket.Listener Methods
    //--------------------------

    @Override
    public void onConnect() {
        // Successful whenever the connection is opened
        log(LogActionTag.ActionSocketOpen.toString(), getPrintableState(), Logger.TYPE.INFO);
        // An opened connection cancels any pending reconnect.
        isConnectionOpen = true;
        isDisconnectInvokedExplicitly = false;
        webSocketDisconnectionCallback = null;
        if (null != statusCallback) {
            statusCallback.onConnectionSuccess();
        }
    }

    @Override
    public void onMessage(String message) {
        Logger.d(LOG_TAG, "onMessage with message = " + message);

        // Only "say" events are handled; the SyncMessage is carried in the top-level data field

        if (TextUtils.isEmpty(message)) {
            log(LogActionTag.ActionDropReceive.toString(), "(invalid message)", Logger.TYPE.WARNING);
            return;
        }

        try {
            JSONObject receivedMessage = new JSONObject(message);
            // Incoming "event" and "data" are read at the top level, not under params as in the
            // outgoing envelope. optString yields "" when the key is missing, so such messages are
            // dropped. The match ignores case.
            String event = receivedMessage.optString(KEY_EVENT);
            if (!event.equalsIgnoreCase(EVENT_SAY)) {
                log(LogActionTag.ActionDropReceive.toString(), "(not a say event)", Logger.TYPE.WARNING);
                return;
            }

            JSONObject data = receivedMessage.optJSONObject(KEY_DATA);
            if (null == data) {
                log(LogActionTag.ActionDropReceive.toString(), "(data not available)", Logger.TYPE.WARNING);
                return;
            }

            if (null != messageReceiver) {
                messageReceiver.onMessageReceived(data);
            }

        } catch (Exception e) {
            Logger.e(LOG_TAG, "Exception while processing a received message", e);
        }
    }

    @Override
    public void onMessage(byte[] bytes) {

    }

    @Override
    public void onDisconnect(int code, String reason) {
        // this callback indicates
        // on Disconnect was called successfully or was a connection close from the other peer
        log(LogActionTag.ActionSocketClosed.toString(), "(onDisconnect with reason = " + reason + ", code = " + code + "), " + getPrintableState(), Logger.TYPE.INFO);
        // As in onError, only closes this class did not start are reported, and a pending
        // reconnect runs once.
        isConnectionOpen = false;
        if (null != statusCallback && !isDisconnectInvokedExplicitly) {
            statusCallback.onDisconnection(BelsarioError.newError("WEB_SOCKET_ERROR", "onDisconnect from WebSocket with reason = " + reason + ", code = " + code));
        }
        isDisconnectInvokedExplicitly = false;
        if (null != webSocketDisconnectionCallback) {
            webSocketDisconnectionCallback.onWebSocketDisconnection();
            webSocketDisconnectionCallback = null;
        }
    }

    @Override
    public void onError(BelsarioError belsarioError) {
        log(LogActionTag.ActionSocketClosed.toString(), "(onError with error = " + (null != belsarioError ? (belsarioError.getError() + ":" + belsarioError.getMessage()) : "unknown") + "), " + getPrintableState(), Logger.TYPE.INFO);
        // NOTE: We get the same callback whether we initiate the disconnect from the top or in case of any error
        isConnectionOpen = false;
        // Only closes this class did not start are reported. The flag is reset afterwards so the
        // next error is reported.
        if (null != statusCallback && !isDisconnectInvokedExplicitly) {
            statusCallback.onDisconnection(BelsarioError.newError("WEB_SOCKET_ERROR", "onError from WebSocket with error = " + (null != belsarioError ? (belsarioError.getError() + ":" + belsarioError.getMessage()) : "unknown")));
        }
        isDisconnectInvokedExplicitly = false;
        // The pending reconnect runs once. doConnect also clears it.
        if (null != webSocketDisconnectionCallback) {
            webSocketDisconnectionCallback.onWebSocketDisconnection();
            webSocketDisconnectionCallback = null;
        }
    }

    private String getPrintableState() {
        return "State {is client available = " + (null != client) + ", isConnectionOpen = " + isConnectionOpen +
                ", isDisconnectInvokedExplicitly = " + isDisconnectInvokedExplicitly + ", is webSocketDisconnectionCallback available = " + (null != webSocketDisconnectionCallback) + "}";
    }

    //--------------------------
    // Logging
    //--------------------------

    protected void log(@NonNull String action, @Nullable String optionalText, @NonNull Logger.TYPE type) {
        String fullText = (null != optionalText ? optionalText : "");
        // %-11s pads the bracketed action to 11 characters so texts line up. For example, "[abc]"
        // gets 6 trailing spaces. Longer tags are not cut.
        String text = String.format("%-11s %s", "[" + action + "]", fullText);
        Logger.log(LOG_TAG, text, type, null);
    }

    //--------------------------
    // Callbacks
    //--------------------------

    /**
     * Callback when there is any connection event
     */
    public interface IStatusCallback {
        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        void onDisconnection(BelsarioError error);
    }

    /**
     * Callback when there is a message received on the socket
     */
    public interface IMessageReceiver {
        void onMessageReceived(@NonNull JSONObject message);
    }

    /**
     * Passes on the events of one socket while it is the current client, so that a socket that
     * was disconnected or replaced reaches nothing here.
     */
    private class ClientListener implements AsyncWebSocket.Listener {
        private AsyncWebSocket socket;

        @Override
        public void onConnect() {
            if (socket == client) {
                SamsungWebSocketManager.this.onConnect();
            }
        }

        @Override
        public void onMessage(String message) {
            if (socket == client) {
                SamsungWebSocketManager.this.onMessage(message);
            }
        }

        @Override
        public void onMessage(byte[] bytes) {
            if (socket == client) {
                SamsungWebSocketManager.this.onMessage(bytes);
            }
        }

        @Override
        public void onDisconnect(int code, String reason) {
            if (socket == client) {
                SamsungWebSocketManager.this.onDisconnect(code, reason);
            }
        }

        @Override
        public void onError(BelsarioError belsarioError) {
            if (socket == client) {
                SamsungWebSocketManager.this.onError(belsarioError);
            }
        }
    }

    /**
     * Invoked once the previous client has reported its disconnection, so that a pending
     * new connection can be started.
     */
    private interface WebSocketDisconnectionCallback {
        void onWebSocketDisconnection();
    }

    //--------------------------
    // Test helper methods
    //--------------------------

    @VisibleForTesting
    public AsyncWebSocket getClient() {
        return client;
    }

    @VisibleForTesting
    public void setClient(AsyncWebSocket client) {
        this.client = client;
    }

    @VisibleForTesting
    public boolean isConnectionOpen() {
        return isConnectionOpen;
    }

    @VisibleForTesting
    public void setConnectionOpen(boolean connectionOpen) {
        // Setting the flag directly skips onConnect, so statusCallback is not notified.
        isConnectionOpen = connectionOpen;
    }
}
