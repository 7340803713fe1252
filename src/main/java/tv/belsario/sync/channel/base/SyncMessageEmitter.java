/*
 * Keeps a copy-on-write list of receivers, and emit() calls them on the emitting thread in the
 * order they were added.
 */
package tv.belsario.sync.channel.base;

import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.sync.message.SyncMessage;

/**
 * Hands each emitted message to every receiver added.
 */
public abstract class SyncMessageEmitter {

    public interface SyncMessageReceiver {
        void onReceive(SyncMessage message);
    }

    private final CopyOnWriteArrayList<SyncMessageReceiver> mReceivers = new CopyOnWriteArrayList<>();

    public void addReceiver(SyncMessageReceiver receiver) {
        // addIfAbsent compares with equals, so adding the same receiver instance twice keeps one
        // entry.
        mReceivers.addIfAbsent(receiver);
    }

    protected void emit(SyncMessage message) {
        // Iterates a snapshot, so a receiver added during emit() is not called for that message.
        for (SyncMessageReceiver receiver : mReceivers) {
            receiver.onReceive(message);
        }
    }
}
