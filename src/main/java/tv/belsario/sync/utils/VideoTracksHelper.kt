/*
 * Builds a JSON summary of a video's text and audio tracks from a VideoStatusMessage. The text and
 * audio parts are handled alike and independently; each part is written only when its list of
 * available tracks is non-empty.
 */
package tv.belsario.sync.utils

import org.json.JSONArray
import org.json.JSONObject
import tv.belsario.sync.message.VideoStatusMessage

class VideoTracksHelper {
    companion object {
        /**
         * Builds a new JSONObject on each call by reading closedCaptions first, then audioTracks.
         */
        fun getVideoTrackStatus(videoStatusMessage: VideoStatusMessage): JSONObject {
            val trackStatus = JSONObject()

            // Current text track
            val currentTextTrackJson = JSONObject()
            videoStatusMessage.closedCaptions.currentTextTrack?.also {
                // screenTrackId carries the track's trackId, and current and available entries
                // share the same key names.
                currentTextTrackJson.put("screenTrackId", it.trackId)
                currentTextTrackJson.put("languageCode", it.languageCode)
            }

            // Availble text tracks
            val availableTextTracks = JSONArray()
            for (textTrack in videoStatusMessage.closedCaptions.availableTracks) {
                val trackJson = JSONObject()
                trackJson.put("screenTrackId", textTrack.trackId)
                trackJson.put("languageCode", textTrack.languageCode)
                availableTextTracks.put(trackJson)
            }

            // Only put info for text tracks, if any available
            if (availableTextTracks.length() > 0) {
                // If currentTextTrack was null, this writes an empty object beside a non-empty
                // list.
                trackStatus.put("currentTextTrack", currentTextTrackJson)
                trackStatus.put("availableTextTracks", availableTextTracks)
            }

            // Current audio track
            val currentAudioTrackJson = JSONObject()
            videoStatusMessage.audioTracks.currentAudioTrack?.also {
                currentAudioTrackJson.put("screenTrackId", it.trackId)
                currentAudioTrackJson.put("languageCode", it.languageCode)
                // Audio entries add displayName, which text entries do not have.
                currentAudioTrackJson.put("displayName", it.displayName)
            }

            // Availble audio tracks
            val availableAudioTracks = JSONArray()
            for (audioTrack in videoStatusMessage.audioTracks.availableTracks) {
                val trackJson = JSONObject()
                trackJson.put("screenTrackId", audioTrack.trackId)
                trackJson.put("languageCode", audioTrack.languageCode)
                trackJson.put("displayName", audioTrack.displayName)
                availableAudioTracks.put(trackJson)
            }

            // Only put info for audio tracks, if any available
            if (availableAudioTracks.length() > 0) {
                // As with text, a missing current audio track is written as an empty object.
                trackStatus.put("currentAudioTrack", currentAudioTrackJson)
                trackStatus.put("availableAudioTracks", availableAudioTracks)
            }
            // If neither kind has available tracks, the returned object is empty, e.g. {}.
            return trackStatus
        }
    }
}
