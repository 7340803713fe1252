/*
 * Holds three timeout thresholds in milliseconds and a check interval, and validates them when an
 * instance is built. Instances come from the primary constructor, from createDefault, or from the
 * mutable Builder, which starts from the same private defaults and passes its values to the
 * constructor in build. Every path, copy included, runs init, so a config with thresholds out of
 * order or a non-positive interval cannot exist.
 */
package tv.belsario.sync.presence

/**
 * Configuration for presence detection and timeout handling
 */
data class PresenceConfig(
    /**
     * First warning timeout (default: 40000ms = 40s)
     */
    val firstWarningTimeoutMs: Long,

    /**
     * Second warning timeout (default: 50000ms = 50s)
     */
    val secondWarningTimeoutMs: Long,

    /**
     * Removal timeout (default: 60000ms = 60s)
     */
    val removalTimeoutMs: Long,

    /**
     * Interval to check for timeouts (default: 1000ms = 1s)
     */
    val checkIntervalMs: Long
) {
    /**
     * Both ordering checks are strict, so equal values fail too; for example, first and second
     * both set to 50000 throw. A failed check throws IllegalArgumentException.
     */
    init {
        require(firstWarningTimeoutMs < secondWarningTimeoutMs) {
            "First warning timeout must be less than second warning timeout"
        }
        require(secondWarningTimeoutMs < removalTimeoutMs) {
            "Second warning timeout must be less than removal timeout"
        }
        require(checkIntervalMs > 0) {
            "Check interval must be positive"
        }
    }

    companion object {
        /**
         * These private defaults are shared by createDefault and by the Builder's initial field
         * values.
         */
        private const val DEFAULT_FIRST_WARNING_TIMEOUT_MS: Long = 40000
        private const val DEFAULT_SECOND_WARNING_TIMEOUT_MS: Long = 50000
        private const val DEFAULT_REMOVAL_TIMEOUT_MS: Long = 60000
        private const val DEFAULT_CHECK_INTERVAL_MS: Long = 1000

        /**
         * Create default configuration
         */
        fun createDefault(): PresenceConfig {
            return PresenceConfig(
                firstWarningTimeoutMs = DEFAULT_FIRST_WARNING_TIMEOUT_MS,
                secondWarningTimeoutMs = DEFAULT_SECOND_WARNING_TIMEOUT_MS,
                removalTimeoutMs = DEFAULT_REMOVAL_TIMEOUT_MS,
                checkIntervalMs = DEFAULT_CHECK_INTERVAL_MS
            )
        }
    }

    /**
     * Builder for custom configuration
     */
    class Builder {
        /**
         * The fields start at the defaults, so setting only one timeout can break the ordering.
         * For example, setRemovalTimeoutMs(45000) alone leaves the second warning at 50000, and
         * build then throws.
         */
        private var firstWarningTimeoutMs: Long = DEFAULT_FIRST_WARNING_TIMEOUT_MS
        private var secondWarningTimeoutMs: Long = DEFAULT_SECOND_WARNING_TIMEOUT_MS
        private var removalTimeoutMs: Long = DEFAULT_REMOVAL_TIMEOUT_MS
        private var checkIntervalMs: Long = DEFAULT_CHECK_INTERVAL_MS

        fun setFirstWarningTimeoutMs(timeoutMs: Long): Builder {
            this.firstWarningTimeoutMs = timeoutMs
            return this
        }

        fun setSecondWarningTimeoutMs(timeoutMs: Long): Builder {
            this.secondWarningTimeoutMs = timeoutMs
            return this
        }

        fun setRemovalTimeoutMs(timeoutMs: Long): Builder {
            this.removalTimeoutMs = timeoutMs
            return this
        }

        fun setCheckIntervalMs(intervalMs: Long): Builder {
            this.checkIntervalMs = intervalMs
            return this
        }

        /**
         * Setters do no checking, so they can be called in any order. Validation happens only
         * here, through the constructor's init.
         */
        fun build(): PresenceConfig {
            return PresenceConfig(
                firstWarningTimeoutMs = firstWarningTimeoutMs,
                secondWarningTimeoutMs = secondWarningTimeoutMs,
                removalTimeoutMs = removalTimeoutMs,
                checkIntervalMs = checkIntervalMs
            )
        }
    }

    override fun toString(): String {
        return "PresenceConfig(" +
                "firstWarning=${firstWarningTimeoutMs}ms, " +
                "secondWarning=${secondWarningTimeoutMs}ms, " +
                "removal=${removalTimeoutMs}ms, " +
                "checkInterval=${checkIntervalMs}ms)"
    }
}
