/*
 * Turns a SyncChannelConfig into a BaseChannel in two stages. First, createChannel picks the base
 * implementation by channel type. Then create wraps it in extension decorators in a fixed order:
 * the sender check sits nearest the base channel, then the duplicate check and send delay, with
 * the sender session extension outermost. Dual preferred configs recurse through create for each
 * nested config, so every child channel gets its own full set of wrappers before being grouped in
 * a DualPreferredChannel.
 */
package tv.belsario.sync.channel.factory;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.DuplicateCheckExtension;
import tv.belsario.sync.channel.extensions.SendDelayExtension;
import tv.belsario.sync.channel.extensions.SenderCheckExtension;
import tv.belsario.sync.channel.extensions.SenderSessionExtension;
import tv.belsario.sync.channel.extensions.SenderTesterCheckExtension;
import tv.belsario.sync.channel.implementations.dual.DualPreferredChannel;
import tv.belsario.sync.channel.implementations.googlecast.GCCustomChannel;
import tv.belsario.sync.channel.implementations.pubnub.PubnubChannel;

public class SyncChannelFactory {

    public static BaseChannel create(SyncChannelConfig channelConfig) {

        // The base channel is built first, and each extension below encloses the one created
        // before it.
        BaseChannel channel = createChannel(channelConfig);

        // Sender test channels get the tester check, all other channels the sender check
        if (channelConfig.getChannelType().equals("sender_test")) {
            channel = new SenderTesterCheckExtension(channel);
        } else {
            channel = new SenderCheckExtension(channel);
        }

        // Adding duplicate message check
        channel = new DuplicateCheckExtension(channel);

        // Adding send delay
        channel = new SendDelayExtension(channel);

        // Adding sender session check
        channel = new SenderSessionExtension(channel);

        // The returned object is the SenderSessionExtension, with the base channel innermost.
        return channel;
    }

    private static BaseChannel createChannel(SyncChannelConfig channelConfig) {
        BaseChannel channel;
        String channelType = channelConfig.getChannelType();
        // Unknown types fall back to a pubnub channel, as do local and sender_test; a null type
        // makes the string switch throw a NullPointerException.
        switch (channelType) {
            case "local":
                channel = createLocalChannel(channelConfig);
                break;

            case "pubnub":
                channel = createPubnubChannel(channelConfig);
                break;

            case "google_cast":
                channel = createGoogleCastChannel(channelConfig);
                break;

            // Only dual_preferred builds a DualPreferredChannel; dual_redundant reaches the
            // default branch and becomes a pubnub channel.
            case "dual_preferred":
                channel = createDualPreferredChannel(channelConfig);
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

    private static PubnubChannel createPubnubChannel(SyncChannelConfig syncChannelConfig) {
        // The config's channel id is passed through as is; no enrichment happens here.
        PubnubChannel pubnubChannel = new PubnubChannel(syncChannelConfig.getChannelId());
        return pubnubChannel;
    }

    private static GCCustomChannel createGoogleCastChannel(SyncChannelConfig syncChannelConfig) {
        GCCustomChannel gcCustomChannel = new GCCustomChannel(syncChannelConfig.getChannelId());
        return gcCustomChannel;
    }

    private static BaseChannel createDualPreferredChannel(SyncChannelConfig syncChannelConfig) {
        // Nested configs come from the "channels" option; an empty list produces a
        // DualPreferredChannel with no children.
        List<SyncChannelConfig> channelConfigList = SyncChannelConfigFactory.getDualChannelsConfig(syncChannelConfig);

        List<BaseChannel> channels = new ArrayList<>();
        for (SyncChannelConfig channelConfig: channelConfigList) {
            // Going through create rather than createChannel gives each child its own extension
            // wrappers, and a nested dual config would recurse again.
            BaseChannel channel =  create(channelConfig);
            channels.add(channel);
        }
        DualPreferredChannel dualPreferredChannel = new DualPreferredChannel(channels.toArray(new BaseChannel[channels.size()]));
        return dualPreferredChannel;
    }

    /**
     * Local configs are served by a pubnub channel built from the same config.
     */
    private static BaseChannel createLocalChannel(SyncChannelConfig syncChannelConfig) {
        return createPubnubChannel(syncChannelConfig);
    }
}
