package tv.belsario.sync.channel.implementations.dual;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * Channel implementation that can support multiple channels
 *
 * The following policy is used to determine the status of the DualPreferredChannel and which channel
 * messages are sent to:
 * - All channels are connected and messages are sent to all of them until an active channel is chosen
 * - The first channel that receives a message becomes the active channel; the first channel in the
 *   list takes priority over the others
 *
 * The status of the Dual channel is determined as follows:
 * - onConnectionSuccess: When the first channel successfully connects
 * - onConnectionFailure: When all the channels fail to connect
 * - onDisconnection: When the active channel disconnects for the first time
 */
public class DualPreferredChannel extends BaseChannel {

    private static final String LOG_TAG = DualPreferredChannel.class.getSimpleName();

    /**
     * channelList and channelStatusList are parallel lists: index i in one describes index i in
     * the other.
     */
    private List<BaseChannel> channelList;

    private List<ChannelStatus> channelStatusList;

    private BaseChannel activeChannel;

    // Use a boolean to ensure connection success is invoked only the first time
    private volatile boolean didInvokeSuccess;

    // Use a boolean to ensure connection failure is invoked only when all the channels are in failed state
    private volatile boolean didInvokeFailure;

    // Use a boolean to ensure onDisconnection is invoked only the first time, and only when the active channel disconnects
    private volatile boolean didInvokeDisconnection;

    /**
     * Channel status used to track the status of various underlying channels
     */
    private enum ChannelStatus {
        CONNECTED,
        FAILED,
        DISCONNECTED,
        UNKNOWN
    }

    /**
     * Every child starts as UNKNOWN, which does not count as failed. Connection failure is
     * therefore reported only after every child has reported a failure.
     */
    public DualPreferredChannel(BaseChannel... channels) {
        super(DualPreferredChannel.class.getSimpleName());

        channelList = new ArrayList<>();
        channelStatusList = new ArrayList<>();

        for (BaseChannel channel : channels) {
            channelList.add(channel);
            channelStatusList.add(ChannelStatus.UNKNOWN);
        }

        logChannels();
    }

    /**
     * Reports the active child's id once one is chosen; until then, the base channel's id.
     */
    @Override
    public String getChannelID() {
        if (activeChannel != null) {
            return activeChannel.getChannelID();
        }

        return super.getChannelID();
    }

    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);

        // Each child gets its own status callback so updates can be matched to it; all of them
        // forward to the same caller callback.
        for (BaseChannel channel : channelList) {
            channel.connect(new ChannelStatusCallback(channel, callback));
            registerMessageReceiver(channel);
        }
    }

    @Override
    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {
        super.send(message, callback);

        Logger.d(LOG_TAG, "sendMessage:" + message.toString());

        if (activeChannel != null) {
            Logger.d(LOG_TAG, "sendMessage using active channel:" + activeChannel.getChannelID());
            activeChannel.send(message, callback);
        } else {
            // The callback may be invoked once per channel in this case
            Logger.d(LOG_TAG, "sendMessage using all the channels");
            for (BaseChannel channel : channelList) {
                channel.send(message, callback);
            }
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();

        Logger.d(LOG_TAG, "disconnect");

        // Every child is disconnected: the active one, and those still connected beside it or
        // before a message has selected one.
        for (BaseChannel channel : channelList) {
            channel.disconnect();
        }
    }

    private void registerMessageReceiver(BaseChannel channel) {
        channel.addReceiver(new SyncMessageEmitter.SyncMessageReceiver() {
            @Override
            public void onReceive(SyncMessage message) {
                Logger.d(LOG_TAG, "onReceive: " + channel.getChannelID() + " message:" + message.toString());
                // Selection runs before delivery, so a message on a channel that loses the
                // selection is dropped rather than forwarded.
                setActiveChannel(channel);
                if (isActiveChannel(channel)) {
                    DualPreferredChannel.this.onReceive(message);
                }
            }
        });
    }

    /**
     * Selects which of the underlying channels to use based on a predefined policy
     */
    private synchronized void setActiveChannel(BaseChannel channel) {

        // Synchronized so that two children receiving at once cannot both become active.
        if (activeChannel == null) {
            // No active channel so defaulting to this one
            Logger.d(LOG_TAG, "setActiveChannel:" + channel.getChannelID());
            // The first child to deliver a message becomes active, whatever its position in the
            // list.
            activeChannel = channel;
            return;
        } else {
            BaseChannel firstChannel = channelList.get(0);

            // First Channel has highest priority
            if (channel == firstChannel) {
                // First channel can be selected as long as it is not already the active channel
                if (!isActiveChannel(firstChannel)) {
                    // The active field is switched before the old channel is disconnected. The old
                    // channel's disconnection callback then no longer matches the active channel
                    // and is not reported as a dual disconnection.
                    BaseChannel oldActiveChannel = activeChannel;

                    // Switch new channel to be the active one
                    activeChannel = channel;

                    // Can now disconnect the old one
                    oldActiveChannel.disconnect();

                    Logger.d(LOG_TAG, "setActiveChannel using priority:" + channel.getChannelID());
                }
            } else {
                // A non-first child that is not active is disconnected on its first message after
                // selection; only the first child can take over.
                if (!isActiveChannel(channel)) {
                    // Ignore any message on the channel once active one is available and disconnect right away
                    channel.disconnect();
                }
            }
        }
    }

    private boolean isActiveChannel(BaseChannel channel) {
        return (channel != null && channel == activeChannel);
    }

    private class ChannelStatusCallback implements IChannelProvider.IChannelStatusCallback {

        BaseChannel channel;

        IChannelProvider.IChannelStatusCallback callback;

        ChannelStatusCallback(BaseChannel channel, IChannelProvider.IChannelStatusCallback callback) {
            this.channel = channel;
            this.callback = callback;
        }

        @Override
        public void onConnectionSuccess() {
            Logger.d(LOG_TAG, "connection success, channel:" + channel.getChannelID());
            updateChannelState(ChannelStatus.CONNECTED, channel, callback);
        }

        @Override
        public void onConnectionFailure(BelsarioError error) {
            Logger.d(LOG_TAG, "connection failure, channel:" + channel.getChannelID());
            updateChannelState(ChannelStatus.FAILED, channel, callback);
        }

        @Override
        public void onDisconnection(BelsarioError error) {
            Logger.d(LOG_TAG, "onDisconnection, channel:" + channel.getChannelID());
            updateChannelState(ChannelStatus.DISCONNECTED, channel, callback);
        }
    }

    /**
     * Status lookup is by identity. Each update triggers at most one of success, failure or
     * disconnection, checked in that order, and each fires at most once for the lifetime of this
     * object.
     */
    private void updateChannelState(ChannelStatus newState, BaseChannel channel, IChannelProvider.IChannelStatusCallback callback) {
        for (int i = 0; i < channelList.size(); i++) {
            if (channelList.get(i) == channel) {
                channelStatusList.set(i, newState);
                break;
            }
        }

        // Success is reported when the first child connects, even if others fail later.
        if (!didInvokeSuccess && newState == ChannelStatus.CONNECTED) {
            didInvokeSuccess = true;

            callback.onConnectionSuccess();
        } else if (!didInvokeFailure && newState == ChannelStatus.FAILED) {
            // With two children, one FAILED and the other UNKNOWN or CONNECTED, no failure is
            // reported.
            boolean allChannelsFailed = true;

            for (int i = 0; i < channelStatusList.size(); i++) {
                if (channelStatusList.get(i) != ChannelStatus.FAILED) {
                    allChannelsFailed = false;

                    break;
                }
            }

            if (allChannelsFailed) {
                didInvokeFailure = true;

                callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR", "All channels failed"));
            }
        } else if (!didInvokeDisconnection && newState == ChannelStatus.DISCONNECTED && isActiveChannel(channel)) {
            // Only the active child's disconnection counts; while no child is active, no
            // disconnection is reported.
            didInvokeDisconnection = true;

            callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR", "Active channel disconnected"));
        }
    }

    private void logChannels() {
        for (int i = 0; i < channelList.size(); i++) {
            Logger.d(LOG_TAG, "Channel " + i + ":" + channelList.get(i).getChannelID());
        }
    }
}
