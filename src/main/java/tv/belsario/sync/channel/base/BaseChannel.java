/*
 * Shared base for sync channels. It keeps the channel ID and the status callback given to connect,
 * and logs each connect, disconnect, send and receive in fixed-width columns. Received messages
 * are logged and then handed to the emit method inherited from SyncMessageEmitter, so registered
 * listeners see them. The send and disconnect methods here only log.
 */
package tv.belsario.sync.channel.base;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.logging.LogActionTag;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

/**
 * Base class for any kind of channel
 */
public abstract class BaseChannel extends SyncMessageEmitter implements SyncMessageEmitter.SyncMessageReceiver {

    /**
     * Every channel logs under this single tag; the concrete class name goes into the log text
     * instead.
     */
    private final String LOG_TAG = "BaseChannel";

    /**
     * ID of channel
     */
    protected String mChannelID;

    /**
     * Callback set by connect()
     */
    protected IChannelProvider.IChannelStatusCallback mConnectionCallback;

    public BaseChannel(String channelID) {
        mChannelID = channelID;
    }

    public String getChannelID() {
        return mChannelID;
    }

    public void connect(IChannelProvider.IChannelStatusCallback callback) {
        log(LogActionTag.ActionConnect.toString(), "", Logger.TYPE.INFO);

        // The callback is only stored here, for later use by channel code; nothing in this class
        // invokes it.
        mConnectionCallback = callback;
    }

    public void disconnect() {
        log(LogActionTag.ActionDisconnect.toString(), "", Logger.TYPE.INFO);
    }

    public void send(SyncMessage message, ICommandCallback<Boolean> callback) {
        log(LogActionTag.ActionSend.toString(), message);
    }

    @Override
    public void onReceive(SyncMessage message) {
        // The receive is logged before the message reaches listeners, so the log entry comes
        // before any work the listeners do.
        log(LogActionTag.ActionReceive.toString(), message);

        // Propagate message to listeners
        emit(message);
    }

    protected void log(@NonNull String action, @Nullable String optionalText, @NonNull Logger.TYPE type) {
        // The class name and channel ID are each passed through StringUtils.subString with 32 and
        // padded to 32 columns, so the entries line up. The bracketed action is padded to 11
        // columns.
        String text = String.format("%-32s %-32s", StringUtils.subString(getClass().getSimpleName(), 32), StringUtils.subString(getChannelID(), 32));
        if (!TextUtils.isEmpty(optionalText)) {
            text += " " + optionalText;
        }
        Logger.log(LOG_TAG, String.format("%-11s %s", "[" + action + "]", text), type, null);
    }

    /**
     * The message text is written at verbose level, except for drop actions, which are raised to
     * warning. A null message is logged as "null message" instead of failing.
     */
    protected void log(String action, SyncMessage message) {
        String channelInfo = String.format("%-32s %-32s",
                StringUtils.subString(getClass().getSimpleName(), 32), StringUtils.subString(getChannelID(), 32));
        String messageText = null != message ? message.toString() : "null message";
        String logText = String.format("%-11s %s %s", "[" + action + "]", channelInfo, messageText);

        if (LogActionTag.ActionDrop.toString().equals(action)) {
            Logger.w(LOG_TAG, logText);
        } else {
            Logger.v(LOG_TAG, logText);
        }
    }

}
