/*
 * One text track, identified by a numeric ID and a language code, built either from those two
 * values or from a JSON object with screenTrackId and languageCode keys.
 */
package tv.belsario.sync.message;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Class to denote an individual text track, either an
 * available track or the current track.
 */
public class SyncTextTrack {

    /**
     * -1 stays the ID when the JSON is null or has no screenTrackId key.
     */
    private long id = -1;
    private String languageCode;

    public SyncTextTrack(long id, String languageCode) {
        this.id = id;
        this.languageCode = languageCode;
    }

    public SyncTextTrack(JSONObject jsonObject) {
        deserialize(jsonObject);
    }

    private void deserialize(JSONObject jsonObject) {
        if (null != jsonObject) {
            if (jsonObject.has("screenTrackId")) {
                // optLong returns 0 when the value is present but is not a number, so
                // {"screenTrackId":"x"} gives ID 0, not -1.
                this.id = jsonObject.optLong("screenTrackId");
            }

            if (jsonObject.has("languageCode")) {
                this.languageCode = jsonObject.optString("languageCode");
            }
        }
    }

    public long getTrackId() {
        return id;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "TrackId = %d LanguageCode = %s", id, languageCode);
    }
}
