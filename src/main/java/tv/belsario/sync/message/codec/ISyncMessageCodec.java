/*
 * Converts between a sync message and its JSON form, and both directions may throw JSONException.
 */
package tv.belsario.sync.message.codec;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.sync.message.SyncMessage;

public interface ISyncMessageCodec {

    JSONObject encode(SyncMessage message) throws JSONException;

    SyncMessage decode(JSONObject message) throws JSONException;
}
