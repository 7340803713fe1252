package tv.belsario.sync.channel.extensions;

import androidx.annotation.VisibleForTesting;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;

/**
 * Wraps another channel: sends go down to the wrapped channel, and received messages come up
 * through this one. Extensions stack by wrapping each other, and each reuses the wrapped channel's
 * ID.
 */
public abstract class BaseChannelExtension extends BaseChannel {

    // Tag used for logging
    protected static String BASE_TAG = BaseChannelExtension.class.getSimpleName();

    protected String LOG_TAG = getClass().getSimpleName();

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public BaseChannel mExtendedChannel;

    public BaseChannelExtension(BaseChannel channel) {
        super(channel.getChannelID());

        mExtendedChannel = channel;

        // Hook up the receive path
        mExtendedChannel.addReceiver(this);

        // extent() runs inside this constructor, before the subclass's field initializers and
        // constructor body. Subclasses must set up state here and keep those fields free of
        // initializers, or the initializers overwrite it.
        extent();
    }

    protected abstract void extent();

    // ----------------------------------------------------------------------
    // IChannelProvider implementation
    // ----------------------------------------------------------------------

    @Override
    public void connect(final IChannelProvider.IChannelStatusCallback callback) {

        mExtendedChannel.connect(callback);

    }

    @Override
    public void disconnect() {

        mExtendedChannel.disconnect();
    }

    /**
     * Offer a chance for the extension to alter/drop the message before it is sent.
     * @return If false is returned, message will be dropped without further processing
     */
    protected boolean beforeSend(SyncMessage message) {

        return true;
    }

    @Override
    public void send(SyncMessage message, final ICommandCallback<Boolean> callback) {

        // A dropped message never reaches the wrapped channel, and its callback is never called.
        if (beforeSend(message)) {
            mExtendedChannel.send(message, callback);
        } else {
            log("DROP", message);
        }
    }

    /**
     * Offer a chance for the extension to alter/drop the message before it is received.
     * @return If false is returned, message will be dropped without further processing
     */
    protected boolean beforeReceive(SyncMessage message) {

        return true;
    }

    @Override
    public void onReceive(SyncMessage message) {

        if (beforeReceive(message)) {
            super.onReceive(message);
        } else {
            log("DROP", message);
        }
    }

    /**
     * Follows the chain of wrapped extensions down to the innermost channel that is not an
     * extension.
     */
    public BaseChannel getBaseChannel() {

        if (mExtendedChannel instanceof BaseChannelExtension) {
            return ((BaseChannelExtension) mExtendedChannel).getBaseChannel();
        } else {
            return mExtendedChannel;
        }
    }

    @Override
    public String getChannelID() {

        return mExtendedChannel.getChannelID();
    }
}
