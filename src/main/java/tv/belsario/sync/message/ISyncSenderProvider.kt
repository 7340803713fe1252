package tv.belsario.sync.message

import tv.belsario.sync.member.MemberInfo

/**
 * Provides the sender's MemberInfo.
 */
interface ISyncSenderProvider {
    /**
     * Never null; an implementing getter may return a different value per read.
     */
    val sender: MemberInfo
}
