package tv.belsario.sync.channel.model

import tv.belsario.sync.member.MemberInfo

/**
 * The event type and MemberInfo that is sent over for the PresenceListener
 * @property event The type of event that occurred
 * @property member The member information for the member that joined or left
 */
data class PresenceEventResult(
    var event: PresenceEvent,
    var member: MemberInfo
)
