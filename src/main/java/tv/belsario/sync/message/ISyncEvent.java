/*
 * Package-private accessors for an event's name and JSON payload, which SyncMessageEvent
 * implements with plain fields.
 */
package tv.belsario.sync.message;

import org.json.JSONObject;

interface ISyncEvent {
    public String getEventName();
    public void setEventName(String eventName);

    public JSONObject getEventData();
    public void setEventData(JSONObject eventData);

}
