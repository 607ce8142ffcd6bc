package org.renvano.kafka.source;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands out queued cache entries a batch at a time; a batch is handed out again until it is committed.
 */
public abstract class QueueingCacheEntryRetriever implements AutoCloseable {
    /** Entries not yet handed out. */
    protected final BlockingQueue<CacheEntryOffset> queue = new LinkedBlockingQueue<>();

    /** Most entries in a batch. */
    protected final int batchSize;

    /** Batch handed out and not committed. */
    private List<CacheEntryOffset> batch = List.of();

    /** @param batchSize Most entries in a batch. */
    protected QueueingCacheEntryRetriever(int batchSize) {
        this.batchSize = batchSize;
    }

    /** Queues more entries, if the retriever reads them itself. */
    protected void fetch() {
        // No-op.
    }

    /**
     * @return Up to batchSize entries after the committed ones, empty if none came within a short wait.
     * @throws InterruptedException If interrupted.
     */
    public List<CacheEntryOffset> get() throws InterruptedException {
        if (batch.isEmpty()) {
            if (queue.isEmpty())
                fetch();

            CacheEntryOffset first = queue.poll(100, TimeUnit.MILLISECONDS);

            if (first != null) {
                batch = new ArrayList<>(List.of(first));

                queue.drainTo(batch, batchSize - 1);
            }
        }

        return batch;
    }

    /** Marks the batch done. */
    public void commit() {
        batch = List.of();
    }

    /** {@inheritDoc} */
    @Override public void close() {
        // No-op.
    }
}
