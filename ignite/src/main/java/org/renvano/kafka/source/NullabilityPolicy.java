package org.renvano.kafka.source;

/**
 * Which fields of derived struct schemas are optional.
 */
public enum NullabilityPolicy {
    /** Every field. */
    OPTIONAL,

    /** None: an entry with a null field fails. */
    REQUIRED
}
