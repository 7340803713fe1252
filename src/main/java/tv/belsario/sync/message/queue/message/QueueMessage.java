package tv.belsario.sync.message.queue.message;

import android.support.annotation.NonNull;

import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.queue.model.SyncQueueInfo;

public abstract class QueueMessage extends SyncMessage {

    // This is the queue information, this is a common part in all queue related messages.
    @NonNull
    private final SyncQueueInfo syncQueueInfo;

    /**
     * Every queue message is a video-namespace request; subclasses add only a name and share this
     * queue info.
     */
    public QueueMessage(@NonNull SyncQueueInfo syncQueueInfo) {
        setNamespace("video");
        setType("req");

        this.syncQueueInfo = syncQueueInfo;
    }

    @NonNull
    public SyncQueueInfo getSyncQueueInfo() {
        return syncQueueInfo;
    }
}
