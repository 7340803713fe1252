/*
 * Checks each channel extension on its own by wrapping a RecordingChannel. Received messages are
 * pushed in at the transport with onReceive and collected at the extension, while sends are made
 * on the extension and read back from the transport's sent list. The sender checks filter by
 * sender ID and hello type, and the duplicate check drops repeats of sender, session and
 * transaction. The send delay spaces sends on the main looper's clock, and the session extension
 * stamps session info into each header.
 */
package tv.belsario.sync.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.environment.Environment;
import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.channel.base.BaseChannel;
import tv.belsario.sync.channel.extensions.DuplicateCheckExtension;
import tv.belsario.sync.channel.extensions.SendDelayExtension;
import tv.belsario.sync.channel.extensions.SenderCheckExtension;
import tv.belsario.sync.channel.extensions.SenderSessionExtension;
import tv.belsario.sync.channel.extensions.SenderTesterCheckExtension;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.model.session.app.AppSessionModel;
import tv.belsario.utils.model.session.sdk.SdkSessionModel;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    @Before
    public void setUp() {
        TestIdentity.setUp();
    }

    /**
     * Sets the sender in place and returns the same object, so a message can be built and
     * addressed in one expression.
     */
    private static SyncMessage from(SyncMessage message, String senderID) {
        message.getHeader().senderID = senderID;
        return message;
    }

    private static HelloMessage hello(String senderID, String senderType) {
        HelloMessage hello = new HelloMessage();
        hello.setSenderType(senderType);
        from(hello, senderID);
        return hello;
    }

    /**
     * Which of the messages, received on the transport, pass the extension.
     */
    private static List<SyncMessage> passed(BaseChannel extension, RecordingChannel transport, SyncMessage... messages) {
        // The extension must have been built over this transport, so what the transport receives
        // flows up to the receiver added here. Messages are fed in order, and the list keeps that
        // order.
        List<SyncMessage> received = new ArrayList<>();
        extension.addReceiver(received::add);
        for (SyncMessage message : messages) {
            transport.onReceive(message);
        }
        return received;
    }

    @Test
    public void senderChecksFilterBySenderIdAndHelloType() {
        RecordingChannel transport = new RecordingChannel("c");
        SyncMessage tv = from(new SyncMessageEvent(), "android_tv-1");
        SyncMessage tvHello = hello("android_tv-1", "tv");
        SyncMessage untypedHello = hello("android_tv-1", null);
        // With this app set up as an "android" sender of type "mobile", only the android_tv
        // messages pass. Other senders are dropped, and so is a hello typed "Mobile", while a
        // tv-typed or untyped hello passes.
        List<SyncMessage> passed = passed(new SenderCheckExtension(transport), transport,
                from(new SyncMessageEvent(), "android-2"), from(new SyncMessageEvent(), "ios-3"),
                hello("android_tv-1", "Mobile"), tv, tvHello, untypedHello);
        assertEquals(List.of(tv, tvHello, untypedHello), passed);

        RecordingChannel testTransport = new RecordingChannel("t");
        SyncMessage testTool = hello("tool-1", "SenderTestTool");
        SyncMessage other = from(new SyncMessageEvent(), "firetv-1");
        // The tester check splits the other way: a hello typed "SenderTestTool" and a "firetv-1"
        // event pass, while a tv-typed hello and the android_tv and ios events are dropped.
        passed = passed(new SenderTesterCheckExtension(testTransport), testTransport,
                hello("tool-1", "tv"), from(new SyncMessageEvent(), "android_tv-1"), from(new SyncMessageEvent(), "ios-1"),
                testTool, other);
        assertEquals(List.of(testTool, other), passed);
    }

    @Test
    public void duplicateCheckDropsRepeatsOfSenderSessionAndTx() {
        RecordingChannel transport = new RecordingChannel("c");
        SyncMessage first = from(new SyncMessageEvent(), "a");
        SyncMessage sameTx = from(new SyncMessageEvent(), "a");
        // New events get transaction IDs of their own, so a repeat must copy tx. Sender and
        // session are still the ones shared with first.
        sameTx.getHeader().tx = first.getHeader().tx;
        SyncMessage otherSession = from(new SyncMessageEvent(), "a");
        otherSession.getHeader().tx = first.getHeader().tx;
        otherSession.getHeader().ss = "other";
        SyncMessage otherSender = from(new SyncMessageEvent(), "b");
        otherSender.getHeader().tx = first.getHeader().tx;

        List<SyncMessage> passed = passed(new DuplicateCheckExtension(transport), transport,
                first, sameTx, otherSession, otherSender, first);
        // sameTx and the second delivery of first are dropped, while changing only the session or
        // only the sender is enough to pass.
        assertEquals(List.of(first, otherSession, otherSender), passed);

        // Only recent messages are remembered
        RecordingChannel busy = new RecordingChannel("b");
        DuplicateCheckExtension check = new DuplicateCheckExtension(busy);
        SyncMessage old = from(new SyncMessageEvent(), "a");
        List<SyncMessage> received = passed(check, busy, old);
        // The 300 newer entries push old out of memory, so its repeat passes: 1 + 300 + 1 = 302
        // delivered.
        for (int i = 0; i < 300; i++) {
            busy.onReceive(from(new SyncMessageEvent(), "a"));
        }
        busy.onReceive(old);
        assertEquals(302, received.size());
    }

    @Test
    public void sendDelaySpacesSendsAfterHellosAndOthers() {
        RecordingChannel transport = new RecordingChannel("c");
        SendDelayExtension delay = new SendDelayExtension(transport);
        Looper looper = Looper.getMainLooper();

        delay.send(new HelloMessage(), null);
        assertEquals(1, transport.sent.size());

        // A message after a hello waits between 450 and 550 ms on the paused main-looper clock,
        // which idleFor advances.
        delay.send(new SyncMessageEvent(), null);
        assertEquals(1, transport.sent.size());
        shadowOf(looper).idleFor(Duration.ofMillis(450));
        assertEquals(1, transport.sent.size());
        shadowOf(looper).idleFor(Duration.ofMillis(100));
        assertEquals(2, transport.sent.size());

        RecordingChannel other = new RecordingChannel("o");
        // Uses a separate extension and transport, whose first send goes out at once.
        SendDelayExtension afterOthers = new SendDelayExtension(other);
        afterOthers.send(new SyncMessageEvent(), null);
        // After a message that is not a hello, the next send waits longer: it is not yet out at
        // 1400 ms, and is out by 1600 ms.
        afterOthers.send(new SyncMessageEvent(), null);
        assertEquals(1, other.sent.size());
        shadowOf(looper).idleFor(Duration.ofMillis(1400));
        assertEquals(1, other.sent.size());
        shadowOf(looper).idleFor(Duration.ofMillis(200));
        assertEquals(2, other.sent.size());
    }

    @Test
    public void senderSessionAddsSessionInfoToEachSend() throws Exception {
        RecordingChannel transport = new RecordingChannel("c");
        SenderSessionExtension session = new SenderSessionExtension(transport);

        session.send(new SyncMessageEvent(), null);
        // ssInfo is filled from the configured identity: the device ID goes into both IDFV and
        // REMOTE_DEVICE_ID, and the app ID into SOURCE_APP_ID.
        JSONObject ssInfo = transport.sent.get(0).getHeader().ssInfo;
        assertEquals("Android", ssInfo.getString("REMOTE_DEVICE_TYPE"));
        assertEquals(TestIdentity.DEVICE_ID, ssInfo.getString("IDFV"));
        assertEquals(TestIdentity.DEVICE_ID, ssInfo.getString("REMOTE_DEVICE_ID"));
        assertEquals(Environment.getNetworkInfo().getSessionId(), ssInfo.getString("REMOTE_NETWORK_SESSION_ID"));
        assertEquals(TestIdentity.APP_ID, ssInfo.getString("SOURCE_APP_ID"));
        assertTrue(ssInfo.has("REMOTE_FRIENDLY_NAME"));
        assertTrue(ssInfo.has("IS_IN_FOREGROUND"));
        // In the starting state, these two keys are absent from ssInfo.
        assertFalse(ssInfo.has("customattributes"));
        assertFalse(ssInfo.has("CONTINUITY_MODE"));

        // These models are process-wide singletons, so the finally block restores them for later
        // tests. Limit ad tracking set to true reads back as the string "true".
        AppSessionModel.getInstance().setAdvertisingInfo("android", "idfa-1", true);
        AppSessionModel.getInstance().setCustomProperties(new JSONObject().put("plan", "gold"));
        SdkSessionModel.INSTANCE.setContinuityMode("handoff");
        try {
            session.send(new SyncMessageEvent(), null);
            ssInfo = transport.sent.get(1).getHeader().ssInfo;
            assertEquals("idfa-1", ssInfo.getString("IDFA"));
            assertEquals("true", ssInfo.getString("REMOTE_LIMIT_AD_TRACKING"));
            assertEquals("gold", ssInfo.getJSONObject("customattributes").getString("plan"));
            assertEquals("handoff", ssInfo.getString("CONTINUITY_MODE"));
        } finally {
            AppSessionModel.getInstance().setAdvertisingInfo("android", null, false);
            AppSessionModel.getInstance().setCustomProperties(new JSONObject());
            SdkSessionModel.INSTANCE.setContinuityMode("");
        }
    }
}
