package tv.belsario.utils.model.session.sdk

/**
 * The SDK's session state that the app sets: its continuity mode, "" until set.
 */
object SdkSessionModel {
    @Volatile
    var continuityMode: String = ""
}
