package tv.belsario.sync.channel.factory;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.ConnectionRecoveryExtension;
import tv.belsario.sync.channel.extensions.DuplicateCheckExtension;
import tv.belsario.sync.channel.extensions.SendDelayExtension;
import tv.belsario.sync.channel.extensions.SenderCheckExtension;
import tv.belsario.sync.channel.extensions.SenderSessionExtension;
import tv.belsario.sync.channel.extensions.SenderTesterCheckExtension;
import tv.belsario.sync.channel.implementations.dual.DualPreferredChannel;
import tv.belsario.sync.channel.implementations.googlecast.GCCustomChannel;
import tv.belsario.sync.channel.implementations.pubnub.PubnubChannel;
import tv.belsario.sync.channel.implementations.samsungwebsocket.SamsungWebSocketChannel;
import tv.belsario.sync.channel.implementations.samsungwebsocket.SamsungWebSocketOptions;

/**
 * Creates a channel with the passed config
 *
 */
public class SyncChannelFactory {

    /**
     * Given a SyncChannelConfig, create the specific type of channel (i.e. pubnub, websocket, or dual)
     *
     * @param channelConfig the SyncChannelConfig that has the type of channel that to use
     * @return a channel that responds to the corresponding type. this is in the form of a BaseChannel extension decorator
     */
    public static BaseChannel create(SyncChannelConfig channelConfig) {
        // Decorators are applied innermost first, so SenderSessionExtension ends up outermost and
        // DuplicateCheckExtension, SendDelayExtension and the sender check sit between it and the
        // transport. getChannelType() must not be null, because both equals here and the switch in
        // createChannel throw NullPointerException on null.
        BaseChannel channel;
        channel = createChannel(channelConfig);
        // This keys on the configured type, not on the channel actually built. A samsung_websocket
        // config without wsURL therefore gets recovery wrapping around a Pubnub channel.
        if (channelConfig.getChannelType().equals("samsung_websocket")) {
            channel = new ConnectionRecoveryExtension(channel);
        }
        // Exactly one sender check is applied. The tester variant applies only to sender_test.
        if (channelConfig.getChannelType().equals("sender_test")) {
            channel = new SenderTesterCheckExtension(channel);
        } else {
            channel = new SenderCheckExtension(channel);
        }
        channel = new DuplicateCheckExtension(channel);
        channel = new SendDelayExtension(channel);
        channel = new SenderSessionExtension(channel);
        return channel;
    }



    /**
     * Maps the type name to a bare transport channel with no decorators. Unknown types fall back
     * to Pubnub.
     */
    private static BaseChannel createChannel(SyncChannelConfig channelConfig) {

        BaseChannel channel;

        // TODO: Add a central place for all channel names
        switch(channelConfig.getChannelType()) {
            case "samsung_websocket":
                // A missing or empty wsURL falls back to Pubnub rather than failing.
                if (isSamsungWebSocketChannelConfigValid(channelConfig)) {
                    channel = createSamsungWebSocketChannel(channelConfig);
                } else {
                    channel = createPubnubChannel(channelConfig);
                }
                break;
            case "pubnub":
                channel = createPubnubChannel(channelConfig);
                break;
            case "google_cast":
                channel = createGoogleCastChannel(channelConfig);
                break;
            case "dual_preferred":
                channel = createDualPreferredChannel(channelConfig);
                break;
            case "local":
                // TODO: fully understand difference between local and pubnub channel
                channel = createLocalChannel(channelConfig);
                break;
            case "sender_test":
                channel = createPubnubChannel(channelConfig);
                break;
            default:
                channel = createPubnubChannel(channelConfig);
                break;
        }
        return channel;
    }

    /**
     * Given the channelConfig used to subscribe to Pubnub, return a BaseChannel to use to listen to Pubnub
     *
     * @param syncChannelConfig the channel config that is used to subscribe to Pubnub
     * @return a BaseChannel that interfaces with Pubnub's SDK
     *
     */
    private static PubnubChannel createPubnubChannel(SyncChannelConfig syncChannelConfig) {
        return new PubnubChannel(syncChannelConfig.getChannelId(),
                syncChannelConfig.getChannelConfig());
    }

    private static SamsungWebSocketChannel createSamsungWebSocketChannel(SyncChannelConfig config) {
        ConcurrentHashMap<String, Object> options = config.getOptions();
        // Only reached after isSamsungWebSocketChannelConfigValid, so wsURL is a non-empty String
        // here.
        String wsUrl = (String) options.get("wsURL");
        SamsungWebSocketOptions clientOptions = new SamsungWebSocketOptions(wsUrl);
        return new SamsungWebSocketChannel(config.getChannelId(), clientOptions);
    }

    /**
     * getOptions() must not be null. A non-String value under wsURL throws ClassCastException
     * instead of returning false.
     */
    private static boolean isSamsungWebSocketChannelConfigValid(SyncChannelConfig config) {
        ConcurrentHashMap<String, Object> options = config.getOptions();
        String wsUrl = (String) options.get("wsURL");

        // TextUtils.isEmpty is true for both null and "".
        return ! TextUtils.isEmpty(wsUrl);
    }

    /**
     * Given a syncChannelConfig that represents a Google Cast connection, create a channel that can listen to incoming
     * Google Cast messages.
     *
     * @param syncChannelConfig the channel config that represents the Google Cast channel
     * @return the Google Cast channel
     *
     */
    private static GCCustomChannel createGoogleCastChannel(SyncChannelConfig syncChannelConfig) {
        return new GCCustomChannel(syncChannelConfig.getChannelId());
    }

    /**
     * Given a dual channel, create a channel to prioritize receiving messages from
     *
     * @param syncChannelConfig the channel config that represents multiple channels to listen to
     * @return a DualPreferredChannel that listens to multiple channels and prioritizes messages from a certain channel
     *
     */
    private static BaseChannel createDualPreferredChannel(SyncChannelConfig syncChannelConfig) {
        // Each sub-config goes through the full public create, so every sub-channel gets its own
        // decorator stack. The resulting DualPreferredChannel is then wrapped again by the outer
        // create. List order is kept in the array.
        List<SyncChannelConfig> channelConfigList = SyncChannelConfigFactory.getDualChannelsConfig(syncChannelConfig);
        List<BaseChannel> channels = new ArrayList<>();
        for (SyncChannelConfig channelConfig : channelConfigList) {
            channels.add(create(channelConfig));
        }
        return new DualPreferredChannel(channels.toArray(new BaseChannel[channels.size()]));
    }

    /**
     * The local type currently builds the same channel as pubnub.
     */
    private static BaseChannel createLocalChannel(SyncChannelConfig syncChannelConfig) {
        return createPubnubChannel(syncChannelConfig);
    }

}
