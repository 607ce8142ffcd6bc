package org.renvano.kafka.sink;

import java.util.concurrent.Flow;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.SubmissionPublisher;

/**
 * Publisher that feeds a data streamer through a bounded buffer.
 *
 * @param <T> Item type.
 */
public final class StreamerPublisher<T> implements Flow.Publisher<T>, AutoCloseable {
    /** Buffer capacity. */
    static final int BUFFER_SIZE = 8192;

    /** Delegate. */
    private final SubmissionPublisher<T> publisher = new SubmissionPublisher<>(ForkJoinPool.commonPool(), BUFFER_SIZE);

    /** {@inheritDoc} */
    @Override public void subscribe(Flow.Subscriber<? super T> subscriber) {
        publisher.subscribe(subscriber);
    }

    /**
     * @param item Item.
     * @return {@code false} if the buffer is full and the item was not taken.
     * @throws IllegalStateException If the stream has no subscriber left or is closed.
     */
    public boolean submit(T item) {
        if (!publisher.hasSubscribers())
            throw new IllegalStateException("Streamer has no subscriber, the stream has ended");

        return publisher.offer(item, null) >= 0;
    }

    /** Ends the stream once every submitted item is delivered. */
    @Override public void close() {
        publisher.close();
    }
}
