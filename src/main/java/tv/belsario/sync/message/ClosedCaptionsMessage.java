package tv.belsario.sync.message;

import android.text.TextUtils;

public class ClosedCaptionsMessage extends VideoInfoMessage {
    /**
     * Use to enable or disable closed captions on playback.
     * If you pass in null or empty string, captions will be disabled.
     *
     * Example trackID : "1"
     */
    public ClosedCaptionsMessage(String trackID) {
        // A null or empty ID selects "disableTrack". mParam is then "", so it is never null.
        mName = TextUtils.isEmpty(trackID) ? "disableTrack" : "enableTrack";
        mParam = null != trackID ? trackID : "";
    }
}
