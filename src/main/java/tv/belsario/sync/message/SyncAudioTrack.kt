/*
 * Holds one audio track's id, language code and display name, set either directly or from a JSON
 * object in which each key is read only when present. The setters are private, so values change
 * only during construction.
 */
package tv.belsario.sync.message

import org.json.JSONObject

class SyncAudioTrack {
    var languageCode: String? = null
        private set
    var displayName: String? = null
        private set
    /**
     * Stays -1 when the JSON object is null or lacks "screenTrackId".
     */
    var trackId: Long = -1
        private set

    constructor(id: Long, languageCode: String?, displayName: String?) {
        trackId = id
        this.languageCode = languageCode
        this.displayName = displayName
    }

    constructor(jsonObject: JSONObject?) {
        deserialize(jsonObject)
    }

    private fun deserialize(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.has("screenTrackId")) {
                trackId = jsonObject.optLong("screenTrackId")
            }
            if (jsonObject.has("languageCode")) {
                languageCode = jsonObject.optString("languageCode")
            }
            if (jsonObject.has("displayName")) {
                displayName = jsonObject.optString("displayName")
            }
        }
    }

    override fun toString(): String {
        return "TrackId = $trackId LanguageCode = $languageCode displayName = $displayName"
    }
}
