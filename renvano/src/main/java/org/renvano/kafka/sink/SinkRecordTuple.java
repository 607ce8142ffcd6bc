package org.renvano.kafka.sink;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Iterator;
import java.util.UUID;

import org.apache.ignite.table.Tuple;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Tuple converted from a Kafka record that carries the record, so a failed streamer item leads back to it.
 */
public final class SinkRecordTuple implements Tuple {
    /** Delegate. */
    private final Tuple tuple;

    /** Source record. */
    private final SinkRecord record;

    /**
     * @param tuple Delegate.
     * @param record Source record.
     */
    public SinkRecordTuple(Tuple tuple, SinkRecord record) {
        this.tuple = tuple;
        this.record = record;
    }

    /** @return Source record. */
    public SinkRecord record() {
        return record;
    }

    /** {@inheritDoc} */
    @Override public Tuple set(String name, Object val) {
        tuple.set(name, val);

        return this;
    }

    /** {@inheritDoc} */
    @Override public Iterator<Object> iterator() {
        return tuple.iterator();
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return tuple.hashCode();
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        return o instanceof SinkRecordTuple ? tuple.equals(((SinkRecordTuple)o).tuple) : tuple.equals(o);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return tuple.toString();
    }

    /** {@inheritDoc} */
    @Override public int columnCount() {
        return tuple.columnCount();
    }

    /** {@inheritDoc} */
    @Override public String columnName(int idx) {
        return tuple.columnName(idx);
    }

    /** {@inheritDoc} */
    @Override public int columnIndex(String name) {
        return tuple.columnIndex(name);
    }

    /** {@inheritDoc} */
    @Override public <T> T valueOrDefault(String name, T dflt) {
        return tuple.valueOrDefault(name, dflt);
    }

    /** {@inheritDoc} */
    @Override public <T> T value(String name) {
        return tuple.value(name);
    }

    /** {@inheritDoc} */
    @Override public <T> T value(int idx) {
        return tuple.value(idx);
    }

    /** {@inheritDoc} */
    @Override public boolean booleanValue(String name) {
        return tuple.booleanValue(name);
    }

    /** {@inheritDoc} */
    @Override public boolean booleanValue(int idx) {
        return tuple.booleanValue(idx);
    }

    /** {@inheritDoc} */
    @Override public byte byteValue(String name) {
        return tuple.byteValue(name);
    }

    /** {@inheritDoc} */
    @Override public byte byteValue(int idx) {
        return tuple.byteValue(idx);
    }

    /** {@inheritDoc} */
    @Override public short shortValue(String name) {
        return tuple.shortValue(name);
    }

    /** {@inheritDoc} */
    @Override public short shortValue(int idx) {
        return tuple.shortValue(idx);
    }

    /** {@inheritDoc} */
    @Override public int intValue(String name) {
        return tuple.intValue(name);
    }

    /** {@inheritDoc} */
    @Override public int intValue(int idx) {
        return tuple.intValue(idx);
    }

    /** {@inheritDoc} */
    @Override public long longValue(String name) {
        return tuple.longValue(name);
    }

    /** {@inheritDoc} */
    @Override public long longValue(int idx) {
        return tuple.longValue(idx);
    }

    /** {@inheritDoc} */
    @Override public float floatValue(String name) {
        return tuple.floatValue(name);
    }

    /** {@inheritDoc} */
    @Override public float floatValue(int idx) {
        return tuple.floatValue(idx);
    }

    /** {@inheritDoc} */
    @Override public double doubleValue(String name) {
        return tuple.doubleValue(name);
    }

    /** {@inheritDoc} */
    @Override public double doubleValue(int idx) {
        return tuple.doubleValue(idx);
    }

    /** {@inheritDoc} */
    @Override public BigDecimal decimalValue(String name) {
        return tuple.decimalValue(name);
    }

    /** {@inheritDoc} */
    @Override public BigDecimal decimalValue(int idx) {
        return tuple.decimalValue(idx);
    }

    /** {@inheritDoc} */
    @Override public String stringValue(String name) {
        return tuple.stringValue(name);
    }

    /** {@inheritDoc} */
    @Override public String stringValue(int idx) {
        return tuple.stringValue(idx);
    }

    /** {@inheritDoc} */
    @Override public byte[] bytesValue(String name) {
        return tuple.bytesValue(name);
    }

    /** {@inheritDoc} */
    @Override public byte[] bytesValue(int idx) {
        return tuple.bytesValue(idx);
    }

    /** {@inheritDoc} */
    @Override public UUID uuidValue(String name) {
        return tuple.uuidValue(name);
    }

    /** {@inheritDoc} */
    @Override public UUID uuidValue(int idx) {
        return tuple.uuidValue(idx);
    }

    /** {@inheritDoc} */
    @Override public LocalDate dateValue(String name) {
        return tuple.dateValue(name);
    }

    /** {@inheritDoc} */
    @Override public LocalDate dateValue(int idx) {
        return tuple.dateValue(idx);
    }

    /** {@inheritDoc} */
    @Override public LocalTime timeValue(String name) {
        return tuple.timeValue(name);
    }

    /** {@inheritDoc} */
    @Override public LocalTime timeValue(int idx) {
        return tuple.timeValue(idx);
    }

    /** {@inheritDoc} */
    @Override public LocalDateTime datetimeValue(String name) {
        return tuple.datetimeValue(name);
    }

    /** {@inheritDoc} */
    @Override public LocalDateTime datetimeValue(int idx) {
        return tuple.datetimeValue(idx);
    }

    /** {@inheritDoc} */
    @Override public Instant timestampValue(String name) {
        return tuple.timestampValue(name);
    }

    /** {@inheritDoc} */
    @Override public Instant timestampValue(int idx) {
        return tuple.timestampValue(idx);
    }
}
