/*
 * Builds a "video" namespace request of type "req" named "queue_start"; it differs from the insert
 * message only by name.
 */
package tv.belsario.sync.message.queue.message;

import android.support.annotation.NonNull;

import tv.belsario.sync.message.queue.model.SyncQueueInfo;

public class QueueStartMessage extends QueueMessage{

    public QueueStartMessage(@NonNull SyncQueueInfo syncQueueInfo) {
        super(syncQueueInfo);
        setName("queue_start");
    }
}
