/*
 * Builds an audio-track status from JSON: the current track and a list of available tracks, each
 * parsed by SyncAudioTrack's JSON constructor. The no-argument constructor leaves the list empty
 * and the current track null.
 */
package tv.belsario.sync.message

import org.json.JSONObject

class SyncAudioTrackStatus {
    val availableTracks = ArrayList<SyncAudioTrack>()
    var currentAudioTrack: SyncAudioTrack? = null

    constructor() {}
    constructor(jsonObject: JSONObject?) : this() {
        deserialize(jsonObject)
    }

    private fun deserialize(json: JSONObject?) {
        // Without a "currentAudioTrack" key, "availableAudioTracks" is ignored too.
        if (json != null && json.has("currentAudioTrack")) {
            if (json.optJSONObject("currentAudioTrack") != null) {
                val jsonCurrentTrack = json.optJSONObject("currentAudioTrack")
                // An empty object {} leaves currentAudioTrack null.
                if (jsonCurrentTrack != null && jsonCurrentTrack.length() > 0) {
                    currentAudioTrack = SyncAudioTrack(jsonCurrentTrack)
                }
            }
            if (json.optJSONArray("availableAudioTracks") != null) {
                val jsonAvailableTracks = json.optJSONArray("availableAudioTracks")
                if (jsonAvailableTracks != null) {
                    val length = jsonAvailableTracks.length()
                    for (i in 0 until length) {
                        // A non-object entry yields null here, which still adds a track with id -1
                        // and null names.
                        availableTracks.add(SyncAudioTrack(jsonAvailableTracks.optJSONObject(i)))
                    }
                }
            }
        }
    }

    fun areTracksAvailable(): Boolean {
        return !availableTracks.isEmpty()
    }

    override fun toString(): String {
        return "availableTracks = " + availableTracks.size + " currentTrack = " + currentAudioTrack
    }

}
