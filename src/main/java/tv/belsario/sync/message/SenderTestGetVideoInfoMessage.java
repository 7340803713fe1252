/*
 * A video info message in the "test" namespace named test_get_video_info; it keeps type "req" from
 * VideoInfoMessage and can carry a BelsarioError that encodeError turns into JSON.
 */
package tv.belsario.sync.message;

import org.json.JSONObject;

import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SenderTestGetVideoInfoMessage extends VideoInfoMessage {

    private final static String LOG_TAG = "VZBSyncMessageGetVideoInfo";

    public BelsarioError error;

    public SenderTestGetVideoInfoMessage() {

        mNamespace = "test";
        mName = "test_get_video_info";
    }

    /**
     * With error null, both "method" and "description" are empty strings; if a put throws, the
     * exception is logged and the object built so far is returned.
     */
    public JSONObject encodeError() {

        JSONObject jsonError = new JSONObject();
        try {
            jsonError.put("method", null != error ? error.getError() : "");
            jsonError.put("description", null != error ? error.getMessage() : "");
        } catch(Exception e) {
            Logger.e(LOG_TAG, e.getLocalizedMessage());
        }
        return jsonError;
    }
}
