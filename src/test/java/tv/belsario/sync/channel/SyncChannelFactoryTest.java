/*
 * Checks which chain of extensions each factory builds for each channel type, and that a built
 * chain filters received messages end to end. stack walks from the outer extension down
 * mExtendedChannel to the transport. stackOver prepends the three extensions every
 * SyncChannelFactory chain shares, so each expectation lists only the sender check, any recovery
 * layer and the transport.
 */
package tv.belsario.sync.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.BaseChannelExtension;
import tv.belsario.sync.channel.factory.SyncChannelConfigFactory;
import tv.belsario.sync.channel.factory.SyncChannelFactory;
import tv.belsario.sync.channel.factory.TVSyncChannelFactory;
import tv.belsario.sync.channel.implementations.dual.DualPreferredChannel;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;

@RunWith(RobolectricTestRunner.class)
public class SyncChannelFactoryTest {

    @Before
    public void setUp() {
        TestIdentity.setUp();
    }

    /**
     * The class names of a channel stack, outermost first.
     */
    static List<String> stack(BaseChannel channel) {
        List<String> names = new ArrayList<>();
        // Follows mExtendedChannel until it reaches a channel that is not an extension. A pubnub
        // stack, for example, yields SenderSessionExtension, SendDelayExtension,
        // DuplicateCheckExtension, SenderCheckExtension and PubnubChannel.
        while (true) {
            names.add(channel.getClass().getSimpleName());
            if (!(channel instanceof BaseChannelExtension)) {
                return names;
            }
            channel = ((BaseChannelExtension) channel).mExtendedChannel;
        }
    }

    private static List<String> stackOver(String... transport) {
        // These three layers sit on top of every SyncChannelFactory stack, outermost first.
        List<String> names = new ArrayList<>(Arrays.asList("SenderSessionExtension", "SendDelayExtension", "DuplicateCheckExtension"));
        names.addAll(Arrays.asList(transport));
        return names;
    }

    private static SyncChannelConfig config(String json) throws Exception {
        return SyncChannelConfig.deserialize(new JSONObject(json));
    }

    @Test
    public void createsEachTypeWithItsExtensionStack() throws Exception {
        assertEquals(stackOver("SenderCheckExtension", "PubnubChannel"),
                stack(SyncChannelFactory.create(SyncChannelConfigFactory.createPubnubChannelConfig("id"))));
        // A Samsung config with a URL gets a recovery layer over its websocket; with an empty URL,
        // the recovery layer sits over a PubnubChannel instead.
        assertEquals(stackOver("SenderCheckExtension", "ConnectionRecoveryExtension", "SamsungWebSocketChannel"),
                stack(SyncChannelFactory.create(SyncChannelConfigFactory.createSamsungWebSocketChannelConfig("id", "ws://tv/ch"))));
        assertEquals(stackOver("SenderCheckExtension", "ConnectionRecoveryExtension", "PubnubChannel"),
                stack(SyncChannelFactory.create(SyncChannelConfigFactory.createSamsungWebSocketChannelConfig("id", ""))));
        assertEquals(stackOver("SenderTesterCheckExtension", "PubnubChannel"),
                stack(SyncChannelFactory.create(SyncChannelConfigFactory.createSenderTestChannelConfig("id"))));
        assertEquals(stackOver("SenderCheckExtension", "GCCustomChannel"),
                stack(SyncChannelFactory.create(SyncChannelConfigFactory.createGoogleCastChannelConfig())));
        // Both "local" and an unknown type fall back to the pubnub stack.
        assertEquals(stackOver("SenderCheckExtension", "PubnubChannel"),
                stack(SyncChannelFactory.create(config("{\"type\":\"local\",\"options\":{\"id\":\"l\"}}"))));
        assertEquals(stackOver("SenderCheckExtension", "PubnubChannel"),
                stack(SyncChannelFactory.create(config("{\"type\":\"other\",\"options\":{\"id\":\"o\"}}"))));

        BaseChannel dual = SyncChannelFactory.create(config("{\"type\":\"dual_preferred\",\"options\":{\"channels\":["
                + "{\"type\":\"google_cast\"},{\"type\":\"pubnub\",\"options\":{\"id\":\"p\"}}]}}"));
        assertEquals(stackOver("SenderCheckExtension", "DualPreferredChannel"), stack(dual));
        // getBaseChannel returns the innermost channel, here the dual itself rather than one of
        // its children.
        assertTrue(((BaseChannelExtension) dual).getBaseChannel() instanceof DualPreferredChannel);

        // The TV factory builds a shorter stack only for Google TV cast configs, and returns null
        // for any other config or for null.
        assertEquals(Arrays.asList("DuplicateCheckExtension", "GCTVCustomChannel"),
                stack(TVSyncChannelFactory.create(SyncChannelConfigFactory.createGoogleTVCastChannelConfig())));
        assertNull(TVSyncChannelFactory.create(SyncChannelConfigFactory.createPubnubChannelConfig("id")));
        assertNull(TVSyncChannelFactory.create(null));
    }

    @Test
    public void aStackDeliversEachMessageOnceAndDropsFilteredSenders() {
        BaseChannel channel = SyncChannelFactory.create(SyncChannelConfigFactory.createPubnubChannelConfig("id"));
        List<SyncMessage> received = new ArrayList<>();
        channel.addReceiver(received::add);
        // Messages are injected at the transport, so they pass through every layer on their way
        // up.
        BaseChannel transport = ((BaseChannelExtension) channel).getBaseChannel();

        SyncMessageEvent fromTv = new SyncMessageEvent();
        fromTv.getHeader().senderID = "android_tv-7";
        transport.onReceive(fromTv);
        // The repeat has the same sender, session and tx, so the duplicate check drops it.
        transport.onReceive(fromTv);

        SyncMessageEvent fromIos = new SyncMessageEvent();
        fromIos.getHeader().senderID = "ios-3";
        // The sender check drops a message from an ios sender.
        transport.onReceive(fromIos);

        HelloMessage helloOfMyType = new HelloMessage();
        helloOfMyType.getHeader().senderID = "android_tv-7";
        // A hello carrying this app's own sender type, here in upper case, is dropped even though
        // it comes from a tv sender ID.
        helloOfMyType.setSenderType(TestIdentity.SENDER_TYPE.toUpperCase());
        transport.onReceive(helloOfMyType);

        assertEquals(Arrays.asList((SyncMessage) fromTv), received);
    }
}
