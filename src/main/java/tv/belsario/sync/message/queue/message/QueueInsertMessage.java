/*
 * Builds a "video" namespace request of type "req" named "queue_insert", carrying the given queue
 * info unchanged.
 */
package tv.belsario.sync.message.queue.message;

import android.support.annotation.NonNull;

import tv.belsario.sync.message.queue.model.SyncQueueInfo;

public class QueueInsertMessage extends QueueMessage{

    public QueueInsertMessage(@NonNull SyncQueueInfo syncQueueInfo) {
        super(syncQueueInfo);
        setName("queue_insert");
    }
}
