/*
 * Package-private contract for messages carrying a namespace string and replaceable JSON payload.
 */
package tv.belsario.sync.message;

import org.json.JSONObject;

interface ISyncX {

    String getNamespace();
    void setNamespace(String namespace);

    JSONObject getPayload();
    void setPayload(JSONObject payload);
}
