/*
 * Filters incoming sync messages: beforeReceive returns false to drop a message and true to let it
 * through.
 */
package tv.belsario.sync.channel.extensions;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class SenderCheckExtension extends BaseChannelExtension {

    private static final String LOG_TAG = "SenderCheckExtension";

    public SenderCheckExtension(BaseChannel channelToBeExtended) {
        super(channelToBeExtended);
    }

    @Override
    protected void extent() {

    }

    @Override
    protected boolean beforeReceive(SyncMessage message) {

        String mySenderType = IDUtils.getMySenderType();

        // A HelloMessage whose sender type matches this device's own type, ignoring case, is
        // dropped. One with a null sender type skips this check.
        if (message instanceof HelloMessage) {
            HelloMessage downcast = (HelloMessage) message;
            if (null != downcast.getSenderType() &&
                    downcast.getSenderType().equalsIgnoreCase(mySenderType)) {
                Logger.w(BASE_TAG, String.format("%s: FILTERING message %s",
                        StringUtils.subString("SenderCheckExtension", 32), message));
                return false;
            }
        }

        // Filter devices with sender as Mobile and accept AndroidTV
        if (message.getHeader().senderID.startsWith("android") && !message.getHeader().senderID.startsWith("android_tv")) {
            // Reached for sender IDs such as "android_1". The match is case-sensitive and needs a
            // non-null senderID, and "android_tv_1" fails the second test and passes.
            Logger.w(BASE_TAG, String.format("%s: FILTERING message from Android Mobile %s",
                    StringUtils.subString("SenderCheckExtension", 32), message));
            return false;
        }

        // Also case-sensitive, so an ID such as "IOS_1" passes. An ID with neither prefix passes
        // as well.
        if (message.getHeader().senderID.startsWith("ios")) {
            Logger.w(BASE_TAG, String.format("%s: FILTERING message from iOS %s",
                    StringUtils.subString("SenderCheckExtension", 32), message));
            return false;
        }

        return true;

    }

}
