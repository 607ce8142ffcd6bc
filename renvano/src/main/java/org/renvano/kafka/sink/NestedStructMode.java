package org.renvano.kafka.sink;

/**
 * What the converter does with a nested struct or map field.
 */
public enum NestedStructMode {
    /** Fail the record. */
    REJECT,

    /** Flatten into columns named by joining the field names with the configured separator. */
    FLATTEN
}
