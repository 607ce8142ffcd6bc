package org.renvano.kafka.sink;

/**
 * What the sink task does with a record it cannot process.
 */
public enum SinkErrorHandlingPolicy {
    /** Log the failure and skip the record. */
    LOG_ONLY,

    /** Stop the task. */
    STOP_TASK
}
