package tv.belsario.sync.channel.model

/**
 * JOIN event occurs when another user joins the same session
 * LEAVE event occurs when a user leaves the same session.
 */
enum class PresenceEvent {
    /**
     * Each presence callback carries exactly one of these two kinds.
     */
    JOIN,
    LEAVE
}
