/*
 * Holds the list of available text tracks and the current track. It is built either empty or from
 * a JSON object whose currentTextTrack and availableTextTracks entries become SyncTextTrack
 * objects. The list is never null; the current track can be.
 */
package tv.belsario.sync.message;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to denote two things:
 * -- set of available text tracks (both CC and subtitles)
 * -- id of currently enabled text track (only one at a time is allowed)
 */

public class SyncTextTrackStatus {
    private List<SyncTextTrack> availableTracks;
    private SyncTextTrack currentTextTrack;

    public SyncTextTrackStatus() {
        this.availableTracks = new ArrayList<>();
    }

    public SyncTextTrackStatus(JSONObject jsonObject) {
        this();
        deserialize(jsonObject);
    }

    private void deserialize(JSONObject json) {
        // Both entries are read only when the JSON has a currentTextTrack key, whatever its value;
        // an object with only availableTextTracks yields no tracks.
        if (null != json && json.has("currentTextTrack")) {

            if (null != json.optJSONObject("currentTextTrack")) {

                JSONObject jsonCurrentTrack = json.optJSONObject("currentTextTrack");

                // An empty object such as {} leaves the current track null.
                if (null != jsonCurrentTrack && jsonCurrentTrack.length() > 0) {
                    this.currentTextTrack = new SyncTextTrack(json.optJSONObject("currentTextTrack"));
                }

            }

            if (null != json.optJSONArray("availableTextTracks")) {

                JSONArray jsonAvailableTracks = json.optJSONArray("availableTextTracks");

                if (null != jsonAvailableTracks) {
                    for (int i = 0; i < jsonAvailableTracks.length(); i++) {
                        // optJSONObject(i) gives null for entries that are not objects, and such
                        // entries still become tracks with ID -1 and a null language code.
                        availableTracks.add(new SyncTextTrack(jsonAvailableTracks.optJSONObject(i)));
                    }
                }
            }
        }
    }

    public boolean areTracksAvailable() {
        return !availableTracks.isEmpty();
    }

    public void setCurrentTextTrack(SyncTextTrack track) {
        this.currentTextTrack = track;
    }

    @Nullable
    public SyncTextTrack getCurrentTextTrack() {
        return this.currentTextTrack;
    }

    /**
     * Returns the live list, so a caller's additions change this status.
     */
    public List<SyncTextTrack> getAvailableTracks() {
        return this.availableTracks;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "availableTracks = %d currentTrack = %s", availableTracks.size(), String.valueOf(currentTextTrack));
    }
}
