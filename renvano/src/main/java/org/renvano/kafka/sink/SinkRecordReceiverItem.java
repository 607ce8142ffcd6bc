package org.renvano.kafka.sink;

import org.apache.ignite.table.Tuple;

/**
 * Streamer item for a receiver: the key that routes it and the whole record as payload.
 *
 * @param key Key tuple.
 * @param payload Payload tuple.
 */
public record SinkRecordReceiverItem(Tuple key, Tuple payload) {
}
