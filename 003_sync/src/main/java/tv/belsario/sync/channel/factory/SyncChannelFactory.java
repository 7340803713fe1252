/*
 * Builds a sync channel from a SyncChannelConfig in two steps. createChannel picks a concrete
 * transport by channel type, and create() then wraps it in a fixed stack of extension decorators,
 * each new wrapper enclosing the previous one, so the last one applied is the object returned. A
 * "dual_preferred" config recurses through create() once per sub-config, so each inner channel
 * carries its own full stack before the DualPreferredChannel that groups them is wrapped again.
 * Unknown types, "local", "sender_test" and a websocket config without a usable URL all become a
 * PubnubChannel.
 */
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

public class SyncChannelFactory {

    /**
     * Creates the channel for the config and wraps it in the extensions
     */
    public static BaseChannel create(SyncChannelConfig channelConfig) {

        // The channel type must be non-null, since both this method and the switch in
        // createChannel dereference it.
        BaseChannel channel = createChannel(channelConfig);

        // Extension for WebSocket Channel
        if (channelConfig.getChannelType().equals("samsung_websocket")) {
            // The test reads the config type, not the built channel, so a "samsung_websocket"
            // config that fell back to a PubnubChannel is still wrapped for recovery.
            channel = new ConnectionRecoveryExtension(channel);
        }

        // Exactly one sender filter is applied: the tester variant for "sender_test" and the
        // regular SenderCheckExtension for every other type.
        if (channelConfig.getChannelType().equals("sender_test")) {
            channel = new SenderTesterCheckExtension(channel);
        } else {
            channel = new SenderCheckExtension(channel);
        }
        // Because of the wrapping order, SenderSessionExtension ends up outermost and the sender
        // check sits just outside the transport or its recovery wrapper.
        channel = new DuplicateCheckExtension(channel);
        channel = new SendDelayExtension(channel);
        channel = new SenderSessionExtension(channel);

        return channel;

    }

    private static BaseChannel createChannel(SyncChannelConfig channelConfig) {
        BaseChannel channel;
        switch (channelConfig.getChannelType()) {
            case "pubnub":
                channel = createPubnubChannel(channelConfig);
                break;
            case "samsung_websocket":
                // A missing or empty "wsURL" option falls back to pubnub; enrichment stores an
                // empty URL when it cannot fill in the base URL.
                if (isSamsungWebSocketChannelConfigValid(channelConfig)) {
                    channel = createSamsungWebSocketChannel(channelConfig);
                } else {
                    channel = createPubnubChannel(channelConfig);
                }
                break;
            case "google_cast":
                channel = createGoogleCastChannel(channelConfig);
                break;
            case "dual_preferred":
                channel = createDualPreferredChannel(channelConfig);
                break;
            case "local":
                channel = createLocalChannel(channelConfig);
                break;
            case "sender_test":
                channel = createPubnubChannel(channelConfig); // pubnub channel; create() adds the sender test check
                break;

            default:
                channel = createPubnubChannel(channelConfig);
        }
        return channel;
    }

    private static PubnubChannel createPubnubChannel(SyncChannelConfig syncChannelConfig) {

        PubnubChannel channel = new PubnubChannel(syncChannelConfig.getChannelId());

        return channel;

    }

    private static SamsungWebSocketChannel createSamsungWebSocketChannel(SyncChannelConfig config) {

        ConcurrentHashMap<String, Object> options = config.getOptions();
        String wsURL = (String) options.get("wsURL");

        SamsungWebSocketOptions clientOptions = new SamsungWebSocketOptions(wsURL);
        SamsungWebSocketChannel channel = new SamsungWebSocketChannel(
                config.getChannelId(),
                clientOptions);

        return channel;
    }

    private static boolean isSamsungWebSocketChannelConfigValid(SyncChannelConfig config) {
        boolean isValid = true;
        ConcurrentHashMap<String, Object> options = config.getOptions();
        String wsURL = (String) options.get("wsURL");
        if (TextUtils.isEmpty(wsURL)) {
            isValid = false;
        }
        return isValid;
    }

    private static GCCustomChannel createGoogleCastChannel(SyncChannelConfig syncChannelConfig) {

        GCCustomChannel channel = new GCCustomChannel(syncChannelConfig.getChannelId());

        return channel;

    }

    private static BaseChannel createDualPreferredChannel(SyncChannelConfig syncChannelConfig) {

        List<SyncChannelConfig> channelConfigList = SyncChannelConfigFactory.getDualChannelsConfig(syncChannelConfig);
        List<BaseChannel> channels = new ArrayList<>();
        for (SyncChannelConfig channelConfig : channelConfigList) {
            // Each sub-config goes through the public create(), not createChannel, so the nested
            // channels are fully wrapped. An empty list yields a DualPreferredChannel over an
            // empty array.
            channels.add(SyncChannelFactory.create(channelConfig));
        }

        // Array order follows the list order returned by getDualChannelsConfig.
        DualPreferredChannel channel = new DualPreferredChannel(channels.toArray(new BaseChannel[channels.size()]));

        return channel;

    }

    private static BaseChannel createLocalChannel(SyncChannelConfig syncChannelConfig) {
        return createPubnubChannel(syncChannelConfig);
    }

}
