package org.renvano.kafka.source;

/**
 * What the source task sends after a restart with stored offsets.
 */
public enum FailoverPolicy {
    /** Only new changes. */
    NONE,

    /** The caches whole again, then changes. */
    FULL_SNAPSHOT,

    /** The changes in the backlog cache after the stored offsets. */
    BACKLOG
}
