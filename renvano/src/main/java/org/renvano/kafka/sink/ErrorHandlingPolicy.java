package org.renvano.kafka.sink;

/**
 * What the sink task does with a record it cannot convert or write.
 */
public enum ErrorHandlingPolicy {
    /** Fail the task. */
    STOP_TASK,

    /** Log the failure and skip the record. */
    LOG_ONLY,

    /** Report the record to Kafka Connect's errant record reporter. */
    DEAD_LETTER_QUEUE
}
