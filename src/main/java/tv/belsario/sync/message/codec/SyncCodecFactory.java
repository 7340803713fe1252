package tv.belsario.sync.message.codec;

import org.json.JSONObject;

import tv.belsario.sync.SyncMessages;

/**
 * Picks the codec for a received message by its body's "vers".
 */
public class SyncCodecFactory {

    /**
     * @return the V1 codec when the body's "vers" is 1, else null
     */
    public static ISyncMessageCodec getCodec(JSONObject message) {
        JSONObject body = message.optJSONObject("b");
        if (null != body && body.optInt("vers") == SyncMessages.VERS1) {
            return SyncMessageCodecV1.getInstance();
        }
        return null;
    }
}
