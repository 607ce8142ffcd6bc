package org.renvano.kafka.sink;

/**
 * When the sink task writes its streamers out.
 */
public enum FlushMode {
    /** After every batch that put receives. */
    ON_PUT,

    /** On Kafka Connect's offset commit. */
    ON_COMMIT
}
