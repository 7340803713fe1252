// Stand-in for a Samsung TV's channel server (a device that can't be had here): see README.md.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * A Samsung TV's channel server on this machine: clients connect to a channel path; a frame
 * {"method":"ms.channel.emit","params":{"event":e,"data":d,"to":"broadcast"}} goes to the
 * channel's other clients as {"event":e,"data":d,"from":clientId}. stop() closes every
 * connection; start() again listens on the same port.
 */
public class SamsungTvServer {

    private final AtomicInteger mClientCount = new AtomicInteger();
    private int mPort;
    private Server mServer;

    private class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Server(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            setReuseAddr(true);
            // Pings every two seconds, so a connection whose client closed it while its handshake
            // was still being taken is dropped too
            setConnectionLostTimeout(2);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(new String[]{handshake.getResourceDescriptor(), "client-" + mClientCount.incrementAndGet()});
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String[] client = conn.getAttachment();
            try {
                JSONObject frame = new JSONObject(message);
                JSONObject params = frame.optJSONObject("params");
                if (!"ms.channel.emit".equals(frame.optString("method")) || null == params) {
                    return;
                }
                JSONObject event = new JSONObject();
                event.put("event", params.opt("event"));
                event.put("data", params.opt("data"));
                event.put("from", client[1]);
                for (WebSocket other : getConnections()) {
                    String[] otherClient = other.getAttachment();
                    if (other != conn && null != otherClient && otherClient[0].equals(client[0])) {
                        other.send(event.toString());
                    }
                }
            } catch (Exception e) {
                // Not a frame of the protocol: dropped
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /**
     * Listens on the given port, or on a free one the first time when it is 0.
     */
    public synchronized void start() throws InterruptedException {
        mServer = new Server(mPort);
        mServer.start();
        if (!mServer.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Samsung TV stand-in did not start");
        }
        mPort = mServer.getPort();
    }

    public synchronized void stop() throws InterruptedException {
        if (null != mServer) {
            mServer.stop(1000);
            mServer = null;
        }
    }

    /**
     * The base URL of its channels: ws://localhost:port/api/v2/channels
     */
    public String getBaseURL() {
        return "ws://localhost:" + mPort + "/api/v2/channels";
    }

    public List<WebSocket> connections() {
        return null != mServer ? new ArrayList<>(mServer.getConnections()) : new ArrayList<>();
    }
}
