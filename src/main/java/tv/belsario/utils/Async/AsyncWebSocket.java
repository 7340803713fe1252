package tv.belsario.utils.Async;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import tv.belsario.utils.BelsarioError;

/**
 * One web socket connection. Its listener hears onConnect when the socket opens, then exactly one
 * of onDisconnect (the peer closed it) or onError (it ended any other way: our own disconnect(),
 * a failed connect or a broken connection).
 */
public class AsyncWebSocket {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] bytes);

        void onDisconnect(int code, String reason);

        void onError(BelsarioError error);
    }

    private final WebSocketClient mClient;
    private volatile boolean mIsDisconnectCalled;
    private volatile String mLastError;

    public AsyncWebSocket(URI uri, final Listener listener, Map<String, String> headers) {
        mClient = new WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // A disconnect() that came while connecting closes it now, as close() could not
                if (mIsDisconnectCalled) {
                    close();
                    return;
                }
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (remote && !mIsDisconnectCalled) {
                    listener.onDisconnect(code, reason);
                } else {
                    listener.onError(BelsarioError.newError("WEB_SOCKET_ERROR",
                            null != mLastError ? mLastError : "closed (" + code + ") " + reason));
                }
            }

            @Override
            public void onError(Exception ex) {
                // The close that follows reports it
                mLastError = String.valueOf(ex);
            }
        };
    }

    public void connect() {
        mClient.connect();
    }

    public void disconnect() {
        mIsDisconnectCalled = true;
        mClient.close();
    }

    public void send(String message) {
        mClient.send(message);
    }
}
