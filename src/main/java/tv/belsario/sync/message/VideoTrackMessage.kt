package tv.belsario.sync.message

import android.text.TextUtils

class VideoTrackMessage : VideoInfoMessage {
    val trackId: String?
    val trackType: Int

    constructor(trackId: String?, trackType: Int) : super() {
        this.trackId = trackId
        this.trackType = trackType
        // An empty track id disables the track of type 1; type 2 switches the audio track
        if (this.trackType == 1) {
            mName = if (TextUtils.isEmpty(this.trackId)) "disableTrack" else "enableTrack"
        } else if (this.trackType == 2) {
            mName = "changeAudioTrack"
        }
        // A null track id is sent as an empty string; other track types leave mName unchanged
        // here.
        mParam = this.trackId ?: ""
    }
}
