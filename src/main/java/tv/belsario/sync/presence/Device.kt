package tv.belsario.sync.presence

import org.json.JSONObject

/**
 * Represents a sync participant device with its metadata.
 * This class encapsulates all information about a device that can be used for sync operations.
 */
data class Device(
    val deviceId: String,
    val idfa: String? = null,
    val idfv: String? = null,
    val friendlyName: String? = null,
    val modelName: String? = null,
    val modelNumber: String? = null,
    val manufacturer: String? = null,
    val deviceType: DeviceType,
    val limitAdTracking: Boolean = false,
    val isInForeground: Boolean = false,
    val networkSessionId: String? = null,
    val customAttributes: JSONObject? = null
) {
    /**
     * Returns a display name for this device.
     * Prioritizes friendlyName if available, otherwise uses deviceId.
     */
    val displayName: String
        get() = friendlyName ?: deviceId

    /**
     * Returns a string representation suitable for logging
     */
    override fun toString(): String {
        // Omits the ad identifiers and other metadata. The name falls back to deviceId when
        // friendlyName is null.
        return "Device(id='$deviceId', name='$displayName', type='$deviceType')"
    }

    /**
     * Equality based on deviceId
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Device) return false
        // Only deviceId counts, so two records with the same id but different metadata are equal
        // and collapse as set members or map keys.
        return deviceId == other.deviceId
    }

    override fun hashCode(): Int {
        return deviceId.hashCode()
    }
}
