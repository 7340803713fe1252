/*
 * Spaces outgoing messages so that each reaches the wrapped channel at least 500 ms after a hello,
 * or 1500 ms after any other message. mLastSendTime and mIsLastMessageHello carry the timing
 * between calls. A message that comes too early is queued on the UI thread with a delay, not
 * dropped.
 */
package tv.belsario.sync.channel.extensions;

import java.util.Calendar;
import java.util.Date;

import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

public class SendDelayExtension extends BaseChannelExtension {

	private static final String LOG_TAG = SendDelayExtension.class.getSimpleName();

	private static final long kMIN_SEND_INTERVAL_AFTER_HELLO = 500;
	private static final long kMIN_SEND_INTERVAL_AFTER_NONHELLO = 1500;

	private Date mLastSendTime;

	private Boolean mIsLastMessageHello;

	public SendDelayExtension(BaseChannel channel) {
		super(channel);
	}

	@Override
	protected void extent() {
		// Starting the last send time in 1970 lets the first message go out at once.
		final Calendar cal = Calendar.getInstance();
		cal.set(1970, 1, 1);
		mLastSendTime = cal.getTime();
		mIsLastMessageHello = true;
	}

	@Override
	public void send(final SyncMessage message, final ICommandCallback<Boolean> callback) {

		if (beforeSend(message)) {
			long minSendInterval = (mIsLastMessageHello) ? kMIN_SEND_INTERVAL_AFTER_HELLO : kMIN_SEND_INTERVAL_AFTER_NONHELLO;
			long now = new Date().getTime();
			long timeSinceLastSend = now - mLastSendTime.getTime();

			if (timeSinceLastSend > minSendInterval) {
				mExtendedChannel.send(message, callback);
				mLastSendTime = new Date();
			} else {

				// Example: a hello is sent at 1000 ms and the next message arrives at 1200 ms. The
				// elapsed 200 is not above the 500 limit, so the delay is 500 + (1000 - 1200) =
				// 300 and the message leaves at 1500.
				long delayInterval = minSendInterval + (mLastSendTime.getTime() - new Date().getTime());
				if (delayInterval < 0) {
					delayInterval = 0;
				}
				Logger.w(BASE_TAG,"Sync delay=" + delayInterval + "message=" + message);
				
				AsyncManager.runOnUIDelayed(new Runnable() {

					@Override
					public void run() {
						mExtendedChannel.send(message, callback);
					}
				}, delayInterval);
				// Records the scheduled send time rather than now, so the next message is spaced
				// from when this one actually leaves.
				mLastSendTime.setTime(new Date().getTime() + delayInterval);
			}

			// Also set for delayed messages. A message refused by beforeSend changes no state.
			mIsLastMessageHello = (message instanceof HelloMessage);
		}
	}
}
