/*
 * Filters incoming messages on the channel it wraps: when beforeReceive returns false, the base
 * class logs the message as dropped and does not deliver it. Hello messages whose sender type
 * matches this device's own sender type are dropped. Senders whose ID starts with "android" lose
 * only hellos whose type is not "screen". Every message from a sender ID starting with "ios" is
 * dropped.
 */
package tv.belsario.sync.channel.extensions;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class SenderCheckExtension extends BaseChannelExtension {

	private static final String LOG_TAG = SenderCheckExtension.class.getSimpleName();
	
	public SenderCheckExtension(BaseChannel channel) {
		super(channel);
	}

	@Override
	protected void extent() {
	}

	// ----------------------------------------------------------------------
	// Sender message filtering rules
	// ----------------------------------------------------------------------

	@Override
	protected boolean beforeReceive(SyncMessage message) {
		
		// Filter messages when there are multiple senders on the network
		
		String mySenderID = IDUtils.getMySenderType();

		// Hello Message
		if (message instanceof HelloMessage) {
			HelloMessage downcast = (HelloMessage) message;

			// The match ignores case, and a hello with no sender type passes this check.
			if ((null != downcast.getSenderType()) && downcast.getSenderType().equalsIgnoreCase(mySenderID)) {
				Logger.w(BASE_TAG,String.format("%s: FILTERING message %s", StringUtils.subString(LOG_TAG, 32), message));
				return false;
			}
		}

		// Messages coming from android
		if (message.getHeader().senderID.startsWith("android")) {
		    // Non-hello messages from Android senders are not filtered here and fall through to
		    // the iOS check.
		    if (message instanceof HelloMessage) {
				if (! "screen".equalsIgnoreCase(((HelloMessage)message).getSenderType()))
	            {
					Logger.w(BASE_TAG,String.format("%s: FILTERING message from Android %s", StringUtils.subString(LOG_TAG, 32), message));
					return false;
	            }
			}
		}

		// Messages coming from iOS
		if (message.getHeader().senderID.startsWith("ios")) {
			Logger.w(BASE_TAG,String.format("%s: FILTERING message from iOS %s", StringUtils.subString(LOG_TAG, 32), message));
			return false;
		}

		return true;
	}

}
