/*
 * Holds the list of queue items plus an optional item marked as first, the payload that every
 * queue message carries.
 */
package tv.belsario.sync.message.queue.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public class SyncQueueInfo {

    /*
     * This is for indicating the first item in the queue.
     */
    @Nullable
    private SyncQueueItem firstSyncQueueItem;

    @NonNull
    private final List<SyncQueueItem> syncQueueItems;

    public SyncQueueInfo(@Nullable SyncQueueItem firstSyncQueueItem, @NonNull List<SyncQueueItem> syncQueueItems) {
        this.firstSyncQueueItem = firstSyncQueueItem;
        // The list is stored by reference, so later changes to the caller's list show through the
        // getter.
        this.syncQueueItems = syncQueueItems;
    }

    /**
     * Null when no first item was given.
     */
    @Nullable
    public SyncQueueItem getFirstQueueItem() {
        return firstSyncQueueItem;
    }

    @NonNull
    public List<SyncQueueItem> getSyncQueueItems() {
        return syncQueueItems;
    }

}
