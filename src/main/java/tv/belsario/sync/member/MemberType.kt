package tv.belsario.sync.member

/**
 * Information about the platform using the sync library
 * @property value constant to identify the member type in serialization
 * @property isScreen tells whether this type is a small screen or a large screen
 */
enum class MemberType(val value: String, val isScreen: Boolean) {
    /**
     * Each value is the serialized form that fromValue matches exactly and case-sensitively, so
     * renaming one stops existing strings from parsing back.
     */
    ANDROID_MOBILE("Android", false),
    IOS("iOS", false),
    ANDROID_TV("AndroidTV", true),
    FIRE_TV("FireTV", true),
    ROKU("Roku", true),
    SAMSUNG_TIZEN("SamsungTizen", true),
    LG_WEB_OS("LGWebOS", true),
    VIZIO_SMARTCAST("VizioSmartCast", true),
    /**
     * UNKNOWN counts as a small screen, so unrecognized platforms are never treated as screens.
     */
    UNKNOWN("Unknown", false);
}

/**
 * Initialize a Member Type based on the constant value
 * @see MemberType
 */
fun fromValue(value: String): MemberType {
    // A new enum entry needs its own branch here, or its value parses as UNKNOWN.
    when (value) {
        MemberType.ANDROID_MOBILE.value -> {
            return MemberType.ANDROID_MOBILE
        }
        MemberType.IOS.value -> {
            return MemberType.IOS
        }
        MemberType.ANDROID_TV.value -> {
            return MemberType.ANDROID_TV
        }
        MemberType.FIRE_TV.value -> {
            return MemberType.FIRE_TV
        }
        MemberType.ROKU.value -> {
            return MemberType.ROKU
        }
        MemberType.SAMSUNG_TIZEN.value -> {
            return MemberType.SAMSUNG_TIZEN
        }
        MemberType.LG_WEB_OS.value -> {
            return MemberType.LG_WEB_OS
        }
        MemberType.VIZIO_SMARTCAST.value -> {
            return MemberType.VIZIO_SMARTCAST
        }
        MemberType.UNKNOWN.value -> {
            return MemberType.UNKNOWN
        }
    }
    // Any unmatched string, including empty or differently cased ones such as "roku", falls back
    // to UNKNOWN instead of throwing.
    return MemberType.UNKNOWN
}
