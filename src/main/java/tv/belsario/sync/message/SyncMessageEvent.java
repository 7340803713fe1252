/*
 * A message named "event" in the "video" namespace, with type "req" and an empty param, that
 * carries a separate event name and JSON event data through ISyncEvent.
 */
package tv.belsario.sync.message;

import org.json.JSONObject;

public class SyncMessageEvent  extends SyncMessage implements ISyncEvent  {

    protected String mEventName;
    protected JSONObject mEventData;

    public SyncMessageEvent() {

        mName = "event";
        mNamespace = "video";
        mType = "req";

        mParam = "";

        mEventName = "";
        mEventData = new JSONObject();

    }

    // ISyncEvent
    @Override
    public String getEventName() {
        return mEventName;
    }

    @Override
    public void setEventName(String eventName) {
        mEventName = eventName;
    }

    @Override
    public JSONObject getEventData() {
        return mEventData;
    }

    @Override
    public void setEventData(JSONObject eventData) {
        // Stores the object it is given, so later changes to that object show up in this message.
        mEventData = eventData;
    }
}
