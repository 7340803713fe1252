/*
 * Binds one channel ID to a PubnubService chosen by this channel's keys. connect gets or creates
 * that service through PubnubServiceFactory and subscribes this channel. send forwards messages to
 * the service, and disconnect unsubscribes and drops it. Until connect has obtained a service,
 * send and disconnect only run the BaseChannel behaviour.
 */
package tv.belsario.sync.channel.implementations.pubnub;

import tv.belsario.config.api.ChannelConfig;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Pubnub channel class that handles connections to a Pubnub channel
 *
 */
public class PubnubChannel extends BaseChannel {

    private PubnubService mPubnubService;
    private final ChannelConfig mChannelKeys;

    public PubnubChannel(String channelID, ChannelConfig channelKeys) {
        super(channelID);
        this.mChannelKeys = channelKeys;
    }

    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);

        // With null keys, nothing is subscribed and the callback gets the failure. mPubnubService
        // stays null, so send and disconnect do nothing beyond super.
        if (null == mChannelKeys) {
            Logger.wtf();
            callback.onConnectionFailure(BelsarioError.newError("BAD_ARGS", "No channel keys"));
            return;
        }
        mPubnubService = PubnubServiceFactory.getOrCreateService(mChannelKeys);
        mPubnubService.subscribe(this, callback);
    }

    @Override
    public void send(final SyncMessage message, final ICommandCallback<Boolean> callback) {
        super.send(message, callback);

        if (mPubnubService != null) {
            mPubnubService.send(message, this, callback);
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();

        if (mPubnubService != null) {
            mPubnubService.disconnect(this);
            // Clearing the reference turns a repeated disconnect, or a later send, into
            // BaseChannel work only until connect runs again.
            mPubnubService = null;
        }
    }

    public void onDisconnection() {
        // Reports through mConnectionCallback, inherited from BaseChannel.
        mConnectionCallback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Disconnected"));
        // Drops the service without unsubscribing, so a following disconnect skips
        // PubnubService.disconnect.
        mPubnubService = null;
    }

}
