package org.renvano.kafka.sink;

/**
 * What the converter does with a record field that has no table column.
 */
public enum UnmappedFieldPolicy {
    /** Fail the record. */
    FAIL,

    /** Skip the field. */
    IGNORE
}
