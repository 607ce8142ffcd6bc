package org.renvano.kafka;

/**
 * Events that the connectors log.
 */
public enum SystemEvent {
    /** */
    SINK_TASK_STARTED,

    /** */
    SINK_TASK_STOPPED,

    /** */
    SOURCE_TASK_STARTED,

    /** */
    SOURCE_TASK_STOPPED,

    /** */
    EVAL_FILTER_FAILURE,

    /** */
    FAILED_TO_PROCESS_SINK_RECORD,

    /** */
    FAILED_TO_PROCESS_SOURCE_ENTRY,

    /** */
    CACHE_WRITE_FAILURE,

    /** */
    CLUSTER_FAULT
}
