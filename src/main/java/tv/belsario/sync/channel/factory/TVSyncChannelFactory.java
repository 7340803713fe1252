/*
 * Builds the channel for a "google_cast_tv" config and returns null for a null config, a null type
 * or any other type. It wraps the GCTVCustomChannel only in a DuplicateCheckExtension, without the
 * sender, delay and session wrappers that SyncChannelFactory adds.
 */
package tv.belsario.sync.channel.factory;

import tv.belsario.config.api.SyncChannelConfig;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.DuplicateCheckExtension;
import tv.belsario.sync.channel.implementations.googlecast.GCTVCustomChannel;

public class TVSyncChannelFactory {


    /**
     * Creates the Google Cast TV channel; returns null for any other config
     */
    public static BaseChannel create(SyncChannelConfig channelConfig) {


        if (null == channelConfig || null == channelConfig.getChannelType() ||
                !channelConfig.getChannelType().equals("google_cast_tv")) {
            return null;
        }

        BaseChannel channel = createGoogleCastTVChannel(channelConfig);


        channel = new DuplicateCheckExtension(channel);

        return channel;

    }

    private static GCTVCustomChannel createGoogleCastTVChannel(SyncChannelConfig syncChannelConfig) {

        GCTVCustomChannel channel = new GCTVCustomChannel(syncChannelConfig.getChannelId());

        return channel;

    }


}
