package org.renvano.kafka.sink;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.apache.ignite.table.Tuple;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Tuple converted from a Kafka record that carries the record, so a failed streamer item leads back to it.
 */
public interface SinkRecordTuple extends Tuple {
    /** @return Source record. */
    SinkRecord record();

    /**
     * @param tuple Tuple that every other call goes to.
     * @param record Source record.
     * @return Tuple carrying the record.
     */
    static SinkRecordTuple of(Tuple tuple, SinkRecord record) {
        return (SinkRecordTuple)Proxy.newProxyInstance(SinkRecordTuple.class.getClassLoader(),
            new Class<?>[] {SinkRecordTuple.class}, (proxy, method, args) -> {
                if (method.getName().equals("record"))
                    return record;

                try {
                    return method.invoke(tuple, args);
                }
                catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }
}
