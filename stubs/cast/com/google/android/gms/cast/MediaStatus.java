// Stand-in for Google Play services (not on Maven Central): see README.md.
package com.google.android.gms.cast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's media player as its last status message told it.
 */
public class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    private final int mPlayerState;
    private final MediaInfo mMediaInfo;
    private final long mStreamPosition;
    private final long[] mActiveTrackIds;

    /**
     * Unlike the Cast media protocol, which sends playerState as a string and currentTime in
     * seconds, this stub reads both as plain numbers.
     */
    MediaStatus(JSONObject status) {
        mPlayerState = status.optInt("playerState", PLAYER_STATE_UNKNOWN);
        mMediaInfo = status.has("contentId") ? new MediaInfo(status.optString("contentId")) : null;
        mStreamPosition = status.optLong("currentTime");
        JSONArray tracks = status.optJSONArray("activeTrackIds");
        mActiveTrackIds = new long[null != tracks ? tracks.length() : 0];
        for (int i = 0; i < mActiveTrackIds.length; i++) {
            mActiveTrackIds[i] = tracks.optLong(i);
        }
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public long getStreamPosition() {
        return mStreamPosition;
    }

    public long[] getActiveTrackIds() {
        return mActiveTrackIds;
    }
}
