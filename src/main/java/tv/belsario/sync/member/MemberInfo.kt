package tv.belsario.sync.member

import org.json.JSONObject

/**
 * The info used to identify the device on the channel network
 *
 * @property deviceId The id of the device
 * @property idfa The advertising id
 * @property idfv The vendor id
 * @property friendlyName The friendly name of the device
 * @property modelName The model name of the device
 * @property modelNumber The model number of the device
 * @property manufacturer The manufacturer of the device
 * @property memberType The type of device (mobile or TV)
 * @property limitAdTracking Whether ad tracking is limited
 * @property isInForeground Whether the app is in the foreground
 * @property networkSessionId The network session id
 * @property customAttributes Optional custom attributes
 */
data class MemberInfo(
    val deviceId: String,
    val idfa: String,
    val idfv: String,
    val friendlyName: String,
    val modelName: String,
    val modelNumber: String,
    val manufacturer: String,
    val memberType: MemberType,
    val limitAdTracking: Boolean = false,
    val isInForeground: Boolean = true,
    val networkSessionId: String = "",
    val customAttributes: JSONObject? = null
)

/**
 * Placeholder with every string empty and type UNKNOWN; the defaults leave limitAdTracking false,
 * isInForeground true and no custom attributes. Data class equality compares every field, so it is
 * equal only to another info built the same way.
 */
fun createEmptyMemberInfo() = MemberInfo("", "", "", "", "", "", "", MemberType.UNKNOWN)
