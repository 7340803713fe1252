package tv.belsario.sync.presence

/**
 * Presence Event Result - Contains the event type and affected device
 */
data class PresenceEventResult(
    var event: PresenceEvent,
    var member: Device
) {
    /**
     * Omits the class name that the data class toString would print.
     */
    override fun toString(): String {
        return "event=$event, device=$member"
    }
}
