package org.renvano.kafka.source;

/**
 * What the source task does with an entry it cannot turn into a record.
 */
public enum SourceErrorHandlingPolicy {
    /** Log the failure and drop the entry. */
    LOG_ONLY,

    /** Fail the poll, which stops the task. */
    STOP_TASK
}
