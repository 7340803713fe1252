/*
 * Receive filter for the sender test tool. Hellos whose sender type is set to anything other than
 * "sendertesttool" (case ignored) are dropped, as is every message whose sender ID starts with
 * "android" or "ios". A false result makes the base class log the message as dropped instead of
 * delivering it.
 */
package tv.belsario.sync.channel.extensions;

import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Logger;
import tv.belsario.utils.StringUtils;

public class SenderTesterCheckExtension extends BaseChannelExtension
{

	private static final String LOG_TAG = "SenderTesterCheckExtension";

	public SenderTesterCheckExtension(BaseChannel channel)
	{
		super(channel);
	}

	@Override
	protected void extent()
	{
	}

	// ----------------------------------------------------------------------
	// Sender message filtering rules
	// ----------------------------------------------------------------------
	@Override
	protected boolean beforeReceive(SyncMessage message)
	{
		// Only accept hello messages from the sender test tool
		if (message instanceof HelloMessage)
		{
			HelloMessage downcast = (HelloMessage) message;

			// A hello with no sender type passes this check and is then judged only by its sender
			// ID.
			if (null != downcast.getSenderType() && !downcast.getSenderType().equalsIgnoreCase("sendertesttool"))
			{
				Logger.w(BASE_TAG, String.format("%s: FILTERING message %s", StringUtils.subString(LOG_TAG, 32), message));
				return false;
			}
		}

		// Messages coming from android
		if (message.getHeader().senderID.startsWith("android"))
		{
			Logger.w(BASE_TAG, String.format("%s: FILTERING message from Android %s", StringUtils.subString(LOG_TAG, 32), message));
			return false;
		}

		// Messages coming from iOS
		if (message.getHeader().senderID.startsWith("ios"))
		{
			Logger.w(BASE_TAG, String.format("%s: FILTERING message from iOS %s", StringUtils.subString(LOG_TAG, 32), message));
			return false;
		}

		return true;
	}
}
