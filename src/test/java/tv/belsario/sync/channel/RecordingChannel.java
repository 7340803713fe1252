/*
 * A BaseChannel used as a fake transport. It runs the base behaviour first and then records each
 * send, the status callback from connect and the number of disconnect calls. Tests inspect these
 * and fire connection events by hand.
 */
package tv.belsario.sync.channel;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;

/**
 * A transport that records what is sent on it and lets a test report its connection.
 */
public class RecordingChannel extends BaseChannel {
    public final List<SyncMessage> sent = new ArrayList<>();
    /**
     * Null until connect runs; tests call it to act out connection results.
     */
    public IChannelProvider.IChannelStatusCallback callback;
    public int disconnects;

    public RecordingChannel(String channelID) {
        super(channelID);
    }

    @Override
    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        super.connect(callback);
        this.callback = callback;
    }

    @Override
    public void disconnect() {
        super.disconnect();
        disconnects++;
    }

    @Override
    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {
        super.send(message, callback);
        sent.add(message);
    }
}
