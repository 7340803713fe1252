package tv.belsario.sync.presence

/**
 * Device type enumeration with its string values
 */
enum class DeviceType(val value: String) {
    ANDROID_MOBILE("Android"),
    IOS("iOS"),
    UNKNOWN("Unknown");
}

/**
 * Creates a DeviceType from a string value
 */
fun fromValue(value: String): DeviceType {
    // Matching is exact and case-sensitive, so "android" or any unlisted string yields UNKNOWN.
    return when (value) {
        "Android" -> DeviceType.ANDROID_MOBILE
        "iOS" -> DeviceType.IOS
        else -> DeviceType.UNKNOWN
    }
}
