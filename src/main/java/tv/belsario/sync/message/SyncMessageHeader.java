package tv.belsario.sync.message;

import org.json.JSONObject;

/**
 * Who sent a message: sender ID, transaction number, session, and the sender's session info.
 */
public class SyncMessageHeader {
    public String senderID = "";
    public int tx;
    public String ss = "";
    public JSONObject ssInfo;
}
