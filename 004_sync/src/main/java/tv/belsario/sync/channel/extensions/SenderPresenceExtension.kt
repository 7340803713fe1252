package tv.belsario.sync.channel.extensions

import tv.belsario.sync.IChannelProvider
import tv.belsario.sync.SenderPresenceMonitor
import tv.belsario.sync.SyncMessages
import tv.belsario.sync.channel.base.BaseChannel
import tv.belsario.sync.channel.model.PresenceEvent
import tv.belsario.sync.channel.model.PresenceEventResult
import tv.belsario.sync.member.MemberInfo
import tv.belsario.sync.message.SyncMessage
import tv.belsario.utils.Logger

/**
 * The SenderPresence channel extension monitors the sync channel and keeps
 * track of all the senders present in the app.
 */
class SenderPresenceExtension(channel: BaseChannel) : BaseChannelExtension(channel),
    SenderPresenceMonitor.MemberPresenceListener {

    private val presenceMonitor: SenderPresenceMonitor

    /**
     * Constructor per extension for this channel
     *
     */
    init {
        presenceMonitor = SenderPresenceMonitor()
    }

    override fun extent() {
    }

    /**
     * The listener is added before super.connect and removed before super.disconnect, so onJoin
     * and onLeave are forwarded only while this extension is connected.
     */
    override fun connect(callback: IChannelProvider.IChannelStatusCallback?) {
        // Add a listener to monitor the member join/leave activity
        presenceMonitor.addListener(this)
        super.connect(callback)
    }

    override fun disconnect() {
        // Stop listening to the member join/leave activity
        presenceMonitor.removeListener(this)
        super.disconnect()
    }

    /**
     * onReceive updates the sender info carried by each received message.
     * Keeps track of all the members present in the app currently.
     * @param message received message
     */
    override fun onReceive(message: SyncMessage) {
        // Update sender
        val senderInfo = SyncMessages.getSenderMemberInfo(message)
        // Messages without sender info still reach super.onReceive; they just leave the presence
        // state unchanged.
        if (senderInfo != null) {
            // The sender is keyed by its deviceId, so every message from one device updates the
            // same entry.
            presenceMonitor.updateSender(senderInfo.deviceId, senderInfo)
        }
        super.onReceive(message)
    }

    /**
     * Members currently connected
     *
     * @return Returns a list of current senders
     */
    override fun getMembers(): List<MemberInfo> {
        return presenceMonitor.senders
    }

    override fun onJoin(memberInfo: MemberInfo) {
        Logger.d(LOG_TAG, "onMemberJoin: $memberInfo")
        // If no presenceCallback is set, the event is only logged and then dropped.
        presenceCallback?.onPresenceChanged(
            PresenceEventResult(
                PresenceEvent.JOIN,
                memberInfo
            )
        )
    }

    override fun onLeave(memberInfo: MemberInfo) {
        Logger.d(LOG_TAG, "onMemberLeave: $memberInfo")
        presenceCallback?.onPresenceChanged(
            PresenceEventResult(
                PresenceEvent.LEAVE,
                memberInfo
            )
        )
    }
}
