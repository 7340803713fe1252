/*
 * Appends a fixed word for each callback to a copy-on-write list, so a test can read the sequence
 * while callbacks still add to it. Error details are dropped.
 */
package tv.belsario.sync;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.utils.BelsarioError;

/**
 * Records what a channel reports of its connection, in order.
 */
public class StatusRecorder implements IChannelProvider.IChannelStatusCallback {
    /**
     * A connect followed by a disconnect records ["success", "disconnection"].
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onConnectionSuccess() {
        events.add("success");
    }

    @Override
    public void onConnectionFailure(BelsarioError error) {
        events.add("failure");
    }

    @Override
    public void onDisconnection(BelsarioError error) {
        events.add("disconnection");
    }
}
