/*
 * Drives a DualPreferredChannel over two RecordingChannel transports and checks how it picks one.
 * Until either transport delivers a message, sends go to both and disconnect reaches both. The
 * first transport to receive becomes active, a later receive on the first transport takes over,
 * and traffic on the inactive one is dropped and that transport disconnected. Status from the
 * transports is folded into one report: a single success, failure only once both failed, and
 * disconnection only from the active transport.
 */
package tv.belsario.sync.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.sync.StatusRecorder;
import tv.belsario.sync.TestIdentity;
import tv.belsario.sync.channel.implementations.dual.DualPreferredChannel;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.SyncMessageEvent;
import tv.belsario.utils.BelsarioError;

@RunWith(RobolectricTestRunner.class)
public class DualPreferredChannelTest {

    /**
     * One recorder takes every status the duals in this class report, including the second dual
     * built in the last test, so its list keeps growing within that test.
     */
    private final StatusRecorder recorder = new StatusRecorder();
    private final List<String> status = recorder.events;

    private RecordingChannel first;
    private RecordingChannel second;
    private DualPreferredChannel dual;
    private final List<SyncMessage> received = new ArrayList<>();

    @Before
    public void setUp() {
        TestIdentity.setUp();
        first = new RecordingChannel("first");
        second = new RecordingChannel("second");
        dual = new DualPreferredChannel(first, second);
        // The receiver collects only the messages the dual accepts.
        dual.addReceiver(received::add);
        dual.connect(recorder);
    }

    @Test
    public void choosesTheFirstChannelToReceiveAndPrefersTheFirstInTheList() {
        SyncMessage beforeChoice = new SyncMessageEvent();
        // No transport is active yet, so the message goes out on both.
        dual.send(beforeChoice, null);
        assertEquals(List.of(beforeChoice), first.sent);
        assertEquals(List.of(beforeChoice), second.sent);
        assertEquals("DualPreferredChannel", dual.getChannelID());

        SyncMessage onSecond = new SyncMessageEvent();
        second.onReceive(onSecond);
        assertEquals("second", dual.getChannelID());
        SyncMessage toSecond = new SyncMessageEvent();
        dual.send(toSecond, null);
        // With second active, the new send goes to second, whose list now holds both messages.
        assertEquals(List.of(beforeChoice, toSecond), second.sent);

        // The first channel takes over, and the one it replaces is disconnected
        SyncMessage onFirst = new SyncMessageEvent();
        first.onReceive(onFirst);
        assertEquals("first", dual.getChannelID());
        assertEquals(1, second.disconnects);

        // A message on a channel that is not active is dropped, and that channel disconnected
        second.onReceive(new SyncMessageEvent());
        assertEquals(List.of(onSecond, onFirst), received);
        assertEquals(2, second.disconnects);

        dual.disconnect();
        assertEquals(1, first.disconnects);
    }

    @Test
    public void disconnectsEveryChannelBeforeOneIsActive() {
        dual.disconnect();
        assertEquals(1, first.disconnects);
        assertEquals(1, second.disconnects);
    }

    @Test
    public void reportsSuccessOnceFailureWhenAllFailAndOnlyTheActiveDisconnection() {
        // One failure is held back while the other transport may still connect.
        second.callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR"));
        assertTrue(status.isEmpty());
        first.callback.onConnectionSuccess();
        second.callback.onConnectionSuccess();
        // The second success adds nothing: success is reported once.
        assertEquals(List.of("success"), status);

        // No channel is active yet: a disconnection is not reported
        first.callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR"));
        assertEquals(List.of("success"), status);

        first.onReceive(new SyncMessageEvent());
        // second has been inactive since first received, so its disconnection is silent. first's
        // disconnection is reported, and only once though it arrives twice.
        second.callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR"));
        first.callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR"));
        first.callback.onDisconnection(BelsarioError.newError("GENERIC_ERROR"));
        assertEquals(List.of("success", "disconnection"), status);

        RecordingChannel a = new RecordingChannel("a");
        RecordingChannel b = new RecordingChannel("b");
        new DualPreferredChannel(a, b).connect(recorder);
        a.callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR"));
        // The size stays 2 because a failed while b may still connect.
        assertEquals(2, status.size());
        b.callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR"));
        b.callback.onConnectionFailure(BelsarioError.newError("GENERIC_ERROR"));
        // b failing twice still yields a single "failure".
        assertEquals(List.of("success", "disconnection", "failure"), status);
    }
}
