/*
 * Robolectric tests of the Samsung web socket sync channel against a local SamsungTvServer, with
 * TvClient acting as the TV app on a second socket at the same URL. setUp fills the config's URL
 * pattern with the server's base URL and the app ID, keeps the resolved wsURL for TvClient, and
 * registers a receiver list. tearDown disconnects the channel before stopping the server. The
 * tests cover relaying in both directions, reconnecting across server restarts with a single
 * delayed disconnection report, and the manager keeping one socket through overlapping connects.
 */
package tv.belsario.sync.channel.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SamsungTvServer;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.Await;
import tv.belsario.sync.StatusRecorder;
import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.channel.implementations.samsungwebsocket.SamsungWebSocketChannel;
import tv.belsario.sync.channel.implementations.samsungwebsocket.SamsungWebSocketManager;
import tv.belsario.sync.channel.implementations.samsungwebsocket.SamsungWebSocketOptions;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.Async.AsyncWebSocket;

@RunWith(RobolectricTestRunner.class)
public class SamsungWebSocketChannelTest {

    private final SamsungTvServer server = new SamsungTvServer();
    private final List<SyncMessage> received = new CopyOnWriteArrayList<>();
    private final StatusRecorder status = new StatusRecorder();
    private String wsURL;
    private BaseChannel channel;

    /**
     * The TV app's side of the channel: a plain web socket client.
     */
    private static class TvClient extends WebSocketClient {
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();

        TvClient(String url) {
            super(URI.create(url));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // Each frame is kept as parsed JSON for assertions; a frame that is not JSON throws
            // AssertionError.
            try {
                frames.add(new JSONObject(message));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        void emit(Object event, Object data) throws Exception {
            // Wraps event and data in an ms.channel.emit request addressed to broadcast; the tests
            // expect the channel's socket to hear it.
            send(new JSONObject().put("method", "ms.channel.emit")
                    .put("params", new JSONObject().put("event", event).put("data", data).put("to", "broadcast")).toString());
        }
    }

    @Before
    public void setUp() throws Exception {
        TestIdentity.setUp();
        server.start();
        HashMap<String, String> data = new HashMap<>();
        data.put(SyncChannelConfigFactory.WS_BASE_URL_PLACEHOLDER, server.getBaseURL());
        data.put(SyncChannelConfigFactory.APP_ID, TestIdentity.APP_ID);
        SyncChannelConfig config = new SyncChannelConfigFactory().getEnrichedSyncChannelConfig(
                SyncChannelConfigFactory.createSamsungWebSocketChannelConfig("app_id:tv", "<ws_base_url>/<channel_id>"), () -> data);
        // The enriched config's options hold the resolved socket URL, which the TV client and the
        // direct channel in the last test reuse.
        wsURL = (String) config.getOptions().get("wsURL");
        channel = SyncChannelFactory.create(config);
        channel.addReceiver(received::add);
    }

    @After
    public void tearDown() throws Exception {
        channel.disconnect();
        server.stop();
    }

    @Test
    public void connectsSendsReceivesAndDisconnects() throws Exception {
        channel.connect(status);
        Await.until("connected", () -> status.events.contains("success"));
        // The channel connects first, then the TV client joins the same URL, blocking until its
        // handshake completes.
        TvClient tv = new TvClient(wsURL);
        assertTrue(tv.connectBlocking());

        SyncMessageEvent event = new SyncMessageEvent();
        event.setEventName("to_tv");
        channel.send(event, null);
        Await.until("relayed to the TV", () -> !tv.frames.isEmpty());
        JSONObject frame = tv.frames.get(0);
        // The channel's message reaches the TV as a say event whose data is the full encoded
        // message.
        assertEquals("say", frame.getString("event"));
        assertEquals("to_tv", frame.getJSONObject("data").getJSONObject("b").getJSONObject("einfo").getString("type"));

        SyncMessageEvent fromTv = new SyncMessageEvent();
        fromTv.getHeader().senderID = "android_tv-5";
        fromTv.setEventName("from_tv");
        JSONObject encoded = SyncMessageCodecV1.getInstance().encode(fromTv);
        // Of the three emits, only the say carrying an encoded message should be delivered; the
        // connect event and the say with null data are expected to be ignored. The sleep lets any
        // extra delivery arrive before counting.
        tv.emit("ms.channel.connect", encoded);
        tv.emit("say", null);
        tv.emit("say", encoded);
        Await.until("received", () -> !received.isEmpty());
        Thread.sleep(200);
        assertEquals(1, received.size());
        assertEquals("from_tv", ((SyncMessageEvent) received.get(0)).getEventName());

        channel.disconnect();
        // Once the channel's socket closes, only the TV client's connection remains on the server.
        Await.until("socket closed", () -> server.connections().size() == 1);
        Thread.sleep(200);
        // A deliberate disconnect adds no status event.
        assertEquals(List.of("success"), status.events);
        tv.closeBlocking();
    }

    @Test
    public void recoversWhenTheTvComesBackAndReportsOneDisconnectionWhenItDoesNot() throws Exception {
        // The TV comes up while the first attempt fails: the retry's success is reported
        server.stop();
        // The server is down when connect starts, so the first attempt fails; the retry after the
        // restart is expected to record success and no failure.
        channel.connect(status);
        Thread.sleep(300);
        server.start();
        Await.until("connected", () -> status.events.contains("success"));
        assertEquals(List.of("success"), status.events);

        // A short outage is recovered silently: the socket reconnects and the sleep shows no new
        // status event.
        server.stop();
        Thread.sleep(300);
        server.start();
        Await.until("reconnected", () -> server.connections().size() == 1);
        Thread.sleep(500);
        assertEquals(List.of("success"), status.events);

        // With the server left down, exactly one disconnection is reported, no sooner than 3000 ms
        // after the stop; the extra 1500 ms wait shows no second report.
        long stoppedAt = System.currentTimeMillis();
        server.stop();
        Await.until("disconnection reported", () -> status.events.size() == 2);
        assertEquals(List.of("success", "disconnection"), status.events);
        assertTrue(System.currentTimeMillis() - stoppedAt >= 3000);
        Thread.sleep(1500);
        assertEquals(2, status.events.size());
    }

    @Test
    public void keepsOneSocketAndReportsNoCloseItStarted() throws Exception {
        // The channel is built directly rather than through the factory so the test can reach its
        // manager.
        SamsungWebSocketChannel tv = new SamsungWebSocketChannel("tv", new SamsungWebSocketOptions(wsURL));
        SamsungWebSocketManager manager = tv.getManager();

        // A connect while connected closes the socket first; that close, come as a disconnect, is
        // not reported and starts the new socket
        manager.setClient(new AsyncWebSocket(URI.create(wsURL), manager, null));
        // A client that was never connected, marked open, makes the next connect take the
        // already-connected path.
        manager.setConnectionOpen(true);
        tv.connect(status);
        // Calling onDisconnect by hand completes the close that connect started, after which the
        // new socket connects.
        manager.onDisconnect(1000, "closed");
        Await.until("connected", () -> status.events.contains("success"));

        // A disconnect, then two connects at once: the closed and the replaced sockets are not heard
        tv.disconnect();
        tv.connect(status);
        tv.connect(status);
        // The wait needs both a single server connection and an open manager; the sleep then gives
        // a stray socket or report time to appear.
        Await.until("one socket connected", () -> server.connections().size() == 1 && manager.isConnectionOpen());
        Thread.sleep(500);
        // The first of the two connects reports a success of its own if it opened before the second
        assertFalse(status.events.contains("disconnection"));
        assertEquals(1, server.connections().size());
        tv.disconnect();
    }
}
