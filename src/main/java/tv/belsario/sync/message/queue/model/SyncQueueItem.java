/*
 * Pairs a video with its position in a queue, so that sorting items orders them by ascending
 * index.
 */
package tv.belsario.sync.message.queue.model;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import tv.belsario.sync.message.video.SyncVideoInfo;

public class SyncQueueItem implements Comparable<SyncQueueItem>{

    @NonNull
    private final SyncVideoInfo syncVideoInfo;
    @IntRange(from = 0)
    private final int index;

    public SyncQueueItem(@IntRange(from = 0) int index, @NonNull SyncVideoInfo syncVideoInfo) {
        this.index = index;
        this.syncVideoInfo = syncVideoInfo;
    }

    @IntRange(from = 0)
    public int getIndex() {
        return index;
    }

    @NonNull
    public SyncVideoInfo getSyncVideoInfo() {
        return syncVideoInfo;
    }

    @Override
    public int compareTo(@NonNull SyncQueueItem o) {
        if (null == o) {
            return -1;
        }

        // Index 2 against 5 gives -1 and 5 against 2 gives 1; equal indexes give 0 even when the
        // videos differ.
        return this.index < o.index ? -1 : this.index == o.index ? 0 : 1;
    }
}
