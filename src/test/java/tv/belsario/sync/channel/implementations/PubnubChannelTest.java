/*
 * Robolectric tests of the PubNub sync channel against a local PubnubServer that is started and
 * stopped around each test. Helpers build an enriched config per TV device ID and connect a
 * channel, waiting for both the success status and the server's subscriber list. Other helpers
 * leave a channel and wait for the server's leave record, or publish an event and wait for
 * delivery. The tests cover a single channel's lifecycle, a channel that connects after or
 * alongside another that leaves, two channels sharing one channel ID, and reuse of one service per
 * key pair.
 */
package tv.belsario.sync.channel.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PubnubServer;
import tv.belsario.config.api.ChannelConfig;
import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.Await;
import tv.belsario.sync.StatusRecorder;
import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.channel.implementations.pubnub.PubnubServiceFactory;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.sync.message.codec.SyncMessageCodecV1;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

@RunWith(RobolectricTestRunner.class)
public class PubnubChannelTest {

    private final PubnubServer server = new PubnubServer();

    @Before
    public void setUp() throws Exception {
        TestIdentity.setUp();
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the JSON a TV would publish: a V1-encoded event whose header names a foreign sender,
     * so the channel's sender check lets it through.
     */
    private static String eventFrom(String senderID, String eventName) throws Exception {
        SyncMessageEvent event = new SyncMessageEvent();
        event.getHeader().senderID = senderID;
        event.setEventName(eventName);
        return SyncMessageCodecV1.getInstance().encode(event).toString();
    }

    /**
     * Fills the app_id:device_id pattern with the test app ID and the given TV ID, so each
     * distinct TV ID yields its own channel ID; the tests rely on this to keep channels apart.
     */
    private static SyncChannelConfig configFor(String tvDeviceId) {
        HashMap<String, String> data = new HashMap<>();
        data.put(SyncChannelConfigFactory.APP_ID, TestIdentity.APP_ID);
        data.put(SyncChannelConfigFactory.DEVICE_ID, tvDeviceId);
        return new SyncChannelConfigFactory().getEnrichedSyncChannelConfig(
                SyncChannelConfigFactory.createPubnubChannelConfig("app_id:device_id"), () -> data);
    }

    private BaseChannel connected(SyncChannelConfig config, List<SyncMessage> received) throws Exception {
        BaseChannel channel = SyncChannelFactory.create(config);
        channel.addReceiver(received::add);
        StatusRecorder status = new StatusRecorder();
        channel.connect(status);
        // Waiting on the server's subscriber list as well as the status keeps a later publish from
        // reaching the server before the subscription does.
        Await.until("subscribed", () -> status.events.contains("success")
                && server.subscribers(config.getChannelId()).contains(TestIdentity.DEVICE_ID));
        return channel;
    }

    private void leave(BaseChannel channel, SyncChannelConfig config) throws Exception {
        channel.disconnect();
        // Disconnect is asynchronous toward the server, so the helper waits until a leave for this
        // channel ID is recorded.
        Await.until("left", () -> server.leaves().contains(config.getChannelId()));
    }

    private void publishAndReceive(SyncChannelConfig config, List<SyncMessage> received) throws Exception {
        // Publishes under the sub-test key as a foreign TV, then polls until the receiver list is
        // no longer empty.
        server.publish("sub-test", config.getChannelId(), eventFrom("android_tv-9", "play_started"));
        Await.until("received on " + config.getChannelId(), () -> !received.isEmpty());
    }

    @Test
    public void connectsReceivesSendsAndDisconnects() throws Exception {
        SyncChannelConfig config = configFor("tv-42");
        String channelId = config.getChannelId();
        BaseChannel channel = SyncChannelFactory.create(config);
        List<SyncMessage> received = new CopyOnWriteArrayList<>();
        channel.addReceiver(received::add);
        StatusRecorder status = new StatusRecorder();

        channel.connect(status);
        Await.until("subscribed", () -> status.events.contains("success"));
        assertTrue(server.subscribers(channelId).contains(TestIdentity.DEVICE_ID));

        // The message on another channel must not arrive; the first message received is checked to
        // be play_started.
        server.publish("sub-test", "another-channel", eventFrom("android_tv-9", "elsewhere"));
        server.publish("sub-test", channelId, eventFrom("android_tv-9", "play_started"));
        Await.until("received", () -> !received.isEmpty());
        assertEquals("play_started", ((SyncMessageEvent) received.get(0)).getEventName());
        assertEquals("android_tv-9", received.get(0).getHeader().senderID);

        // The reference stays null until either callback runs, so the wait ends on success or
        // failure; a failure stores false, which fails the assertTrue below.
        AtomicReference<Boolean> sent = new AtomicReference<>();
        SyncMessageEvent event = new SyncMessageEvent();
        event.setEventName("hello_tv");
        channel.send(event, new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                sent.set(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                sent.set(false);
            }
        });
        Await.until("published", () -> null != sent.get());
        assertTrue(sent.get());
        List<String> published = server.published(channelId);
        // The server's record for this channel holds the play_started event published above and
        // then the channel's own hello_tv, hence index 1.
        assertEquals(2, published.size());
        JSONObject sentJson = new JSONObject(published.get(1));
        assertEquals(TestIdentity.DEVICE_ID, sentJson.getJSONObject("h").getString("id"));
        assertEquals("hello_tv", sentJson.getJSONObject("b").getJSONObject("einfo").getString("type"));
        // Our own message comes back from the channel, and the sender check drops it
        assertEquals(1, received.size());

        leave(channel, config);
        // After leaving, a send must publish nothing: the main looper is idled for 2 seconds and
        // the thread sleeps so any late publish would show up.
        channel.send(new SyncMessageEvent(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        assertEquals(2, server.published(channelId).size());
        // A deliberate leave reports no disconnection, so the status list still holds only the
        // first success.
        assertEquals(List.of("success"), status.events);
    }

    @Test
    public void aChannelConnectedAfterAnotherLeftReceives() throws Exception {
        SyncChannelConfig first = configFor("tv-1");
        // The first channel is connected and left before the next is created, checking that an
        // earlier leave does not block later subscriptions.
        leave(connected(first, new CopyOnWriteArrayList<>()), first);

        SyncChannelConfig next = configFor("tv-2");
        List<SyncMessage> received = new CopyOnWriteArrayList<>();
        connected(next, received);
        publishAndReceive(next, received);
    }

    @Test
    public void theOtherChannelStillReceivesAfterOneLeaves() throws Exception {
        SyncChannelConfig leaving = configFor("tv-3");
        SyncChannelConfig staying = configFor("tv-4");
        BaseChannel leavingChannel = connected(leaving, new CopyOnWriteArrayList<>());
        List<SyncMessage> received = new CopyOnWriteArrayList<>();
        connected(staying, received);

        leave(leavingChannel, leaving);
        // Messages published before the client has subscribed again are not delivered, as on PubNub
        Await.until("subscribed again", () -> server.polling(staying.getChannelId()));
        publishAndReceive(staying, received);
    }

    @Test
    public void aChannelReplacedByOneWithTheSameIdLeavesItSubscribed() throws Exception {
        // Both channels use one config and so one channel ID; disconnecting the earlier one must
        // not unsubscribe the ID the later one still uses.
        SyncChannelConfig config = configFor("tv-5");
        BaseChannel replaced = connected(config, new CopyOnWriteArrayList<>());
        List<SyncMessage> received = new CopyOnWriteArrayList<>();
        BaseChannel replacing = connected(config, received);

        replaced.disconnect();
        Await.until("subscribed", () -> server.polling(config.getChannelId()));
        publishAndReceive(config, received);
        leave(replacing, config);
    }

    @Test
    public void channelsWithTheSameKeysShareOneService() {
        // The same publish and subscribe keys return the same service instance, while a different
        // subscribe key returns another.
        assertSame(PubnubServiceFactory.getOrCreateService(new ChannelConfig("pub-test", "sub-test", "")),
                PubnubServiceFactory.getOrCreateService(new ChannelConfig("pub-test", "sub-test", "")));
        assertNotSame(PubnubServiceFactory.getOrCreateService(new ChannelConfig("pub-test", "sub-test", "")),
                PubnubServiceFactory.getOrCreateService(new ChannelConfig("pub-test", "sub-other", "")));
    }
}
