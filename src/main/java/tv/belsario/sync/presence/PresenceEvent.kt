package tv.belsario.sync.presence

/**
 * Presence Event - Emitted when device presence changes
 */
enum class PresenceEvent {
    /**
     * Device joined the group
     */
    JOIN,

    /**
     * Device left the group
     */
    LEAVE
}
