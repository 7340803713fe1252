/*
 * Builds sync messages with the SyncMessages helpers and checks them three ways. First, a
 * well-formed message is accepted and each reader returns what was put in. Next, each validity
 * rule is broken one at a time on a fresh copy. Last, every reader is called on an empty object to
 * pin its fallback value. Messages keep a header under "h" and a body under "b", and the body
 * keeps its command under "cmd".
 */
package tv.belsario.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncMessagesTest {

    @Before
    public void setUp() {
        // Sets the app, device and sender identity that the message builders read, before each
        // test.
        TestIdentity.setUp();
    }

    /**
     * Builds a fresh message on each call, so each broken rule below changes its own copy. It
     * holds command channel/hello/req/p1, a hello status from "android_tv-1" of type "tv",
     * transaction 7 and session "session-1".
     */
    private static JSONObject validMessage() {
        JSONObject body = SyncMessages.createBodyWithCmd("channel", "hello", "req", "p1");
        SyncMessages.HelloStatus helloStatus = new SyncMessages.HelloStatus();
        helloStatus.id = "android_tv-1";
        helloStatus.type = "tv";
        SyncMessages.addHelloStatus(body, helloStatus);
        return SyncMessages.createMessage(SyncMessages.createHeader(7, "session-1"), body);
    }

    @Test
    public void buildsValidatesAndReadsAMessage() throws Exception {
        JSONObject message = validMessage();

        assertTrue(SyncMessages.isValid(message));
        // createHeader takes no sender, so the sender ID comes from the device ID configured in
        // setUp.
        assertEquals(TestIdentity.DEVICE_ID, SyncMessages.getSenderID(message));
        assertEquals(7, SyncMessages.getTXID(message));
        assertEquals("session-1", SyncMessages.getSessionID(message));
        JSONObject body = SyncMessages.getBody(message);
        assertEquals("channel", SyncMessages.getCmdNS(body));
        assertEquals("hello", SyncMessages.getCmdName(body));
        assertEquals("req", SyncMessages.getCmdType(body));
        assertEquals("p1", SyncMessages.getCmdParam(body));
        SyncMessages.HelloStatus helloStatus = SyncMessages.getHelloStatus(body);
        assertEquals("android_tv-1", helloStatus.id);
        assertEquals("tv", helloStatus.type);
        // vip was never set, and reads back as the string "false".
        assertEquals("false", helloStatus.vip);
    }

    @Test
    public void rejectsEachBrokenRule() throws Exception {
        JSONObject noHeader = validMessage();
        noHeader.remove("h");
        assertFalse(SyncMessages.isValid(noHeader));

        JSONObject noTx = validMessage();
        noTx.getJSONObject("h").remove("tx");
        assertFalse(SyncMessages.isValid(noTx));

        // A sender ID of the form "FireTV-9" makes the message invalid even with everything else
        // intact.
        JSONObject fireTv = validMessage();
        fireTv.getJSONObject("h").put("id", "FireTV-9");
        assertFalse(SyncMessages.isValid(fireTv));

        JSONObject noBody = validMessage();
        noBody.remove("b");
        assertFalse(SyncMessages.isValid(noBody));

        JSONObject noCmd = validMessage();
        noCmd.getJSONObject("b").remove("cmd");
        assertFalse(SyncMessages.isValid(noCmd));

        JSONObject version2 = validMessage();
        version2.getJSONObject("b").put("vers", 2);
        assertFalse(SyncMessages.isValid(version2));

        JSONObject fromScreen = validMessage();
        fromScreen.getJSONObject("b").getJSONObject("hstatus").put("type", "Screen");
        assertFalse(SyncMessages.isValid(fromScreen));

        JSONObject wrongType = validMessage();
        wrongType.put("h", "not an object");
        assertFalse(SyncMessages.isValid(wrongType));

        // The hello status is optional: removing it still leaves a valid message, unlike removing
        // any of the parts above.
        JSONObject noHelloStatus = validMessage();
        noHelloStatus.getJSONObject("b").remove("hstatus");
        assertTrue(SyncMessages.isValid(noHelloStatus));
    }

    @Test
    public void readersFallBackWhenFieldsAreMissing() {
        JSONObject empty = new JSONObject();

        assertNull(SyncMessages.getSenderID(empty));
        assertEquals(-1, SyncMessages.getTXID(empty));
        // Missing fields read as null, except the transaction ID (-1), the session ID ("DEFAULT")
        // and the command parameter (""). A body built with a null parameter also reads back "".
        assertEquals("DEFAULT", SyncMessages.getSessionID(empty));
        assertNull(SyncMessages.getBody(empty));
        assertNull(SyncMessages.getCmdNS(empty));
        assertNull(SyncMessages.getCmdName(empty));
        assertNull(SyncMessages.getCmdType(empty));
        assertEquals("", SyncMessages.getCmdParam(empty));
        assertEquals("", SyncMessages.getCmdParam(SyncMessages.createBodyWithCmd("video", "play", "req", null)));
        SyncMessages.HelloStatus helloStatus = SyncMessages.getHelloStatus(empty);
        assertNull(helloStatus.id);
        assertEquals("false", helloStatus.vip);
    }
}
