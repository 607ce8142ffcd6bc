/*
 * Turns a Kafka SinkRecord into an Ignite Tuple shaped for one table. convert gathers key and
 * value fields into one ordered map, resolves each name to a column and coerces each value to that
 * column's Java type. It then wraps the tuple so the source record travels with it.
 * convertForReceiver instead packs the whole record, turning structs, maps and lists into nested
 * tuples through payload. Unmapped names, rejected nested structs, type mismatches and
 * out-of-range integers surface as DataException to the caller.
 */
package org.renvano.kafka.sink;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.ignite.internal.client.table.ClientColumn;
import org.apache.ignite.internal.client.table.ClientSchema;
import org.apache.ignite.lang.util.IgniteNameUtils;
import org.apache.ignite.table.Tuple;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Converts Kafka records into tuples of a table's columns.
 */
public final class SinkRecordConverter {
    /** */
    private SinkRecordConverter() {
    }

    /**
     * @param record Record.
     * @param schema Table schema.
     * @param opts Options.
     * @return Tuple of the table's columns from the record key and value; key columns only for a tombstone.
     */
    public static Tuple convert(SinkRecord record, ClientSchema schema, SinkRecordConvertOptions opts) {
        // Insertion order is kept, with key fields first. A value field with the same name as a
        // key field overwrites that value but keeps the key's position.
        Map<String, Object> fields = new LinkedHashMap<>();

        if (record.key() instanceof Struct || record.key() instanceof Map)
            collect(record.key(), "", opts.dropKeyFields(), opts, fields);
        else if (record.key() != null) {
            // A primitive key carries no field name, so it is stored under the table's single key
            // column. With zero or several key columns there is no single target, hence the check
            // below.
            ClientColumn[] keyCols = Arrays.stream(schema.columns()).filter(ClientColumn::key).toArray(ClientColumn[]::new);

            if (keyCols.length != 1)
                throw new DataException("A primitive record key needs a table with one key column");

            fields.put(keyCols[0].name(), record.key());
        }

        // A null value is a tombstone: only the key's fields are collected, and only key columns
        // reach the tuple.
        boolean tombstone = record.value() == null;

        if (!tombstone)
            collect(record.value(), "", opts.dropValueFields(), opts, fields);

        Tuple tuple = Tuple.create();

        for (Map.Entry<String, Object> e : fields.entrySet()) {
            // The name is tried as given, then upper-cased with the root locale, so field "id"
            // finds column ID as the tests expect.
            ClientColumn col = schema.columnSafe(e.getKey());

            if (col == null)
                col = schema.columnSafe(e.getKey().toUpperCase(Locale.ROOT));

            if (col == null) {
                if (opts.unmappedFieldPolicy() == UnmappedFieldPolicy.IGNORE)
                    continue;

                throw new DataException("Field '" + e.getKey() + "' has no column in the table");
            }

            // In a tombstone, a key struct's fields that map to non-key columns are skipped rather
            // than written.
            if (!tombstone || col.key())
                tuple.set(IgniteNameUtils.quoteIfNeeded(col.name()), convertValue(e.getValue(), col));
        }

        // The proxy carries the record, so a streamer item that fails later can be traced back to
        // its Kafka record.
        return SinkRecordTuple.of(tuple, record);
    }

    /**
     * @param record Record.
     * @return The whole record as a receiver payload: topic, partition, offset, timestamp, key and value.
     */
    public static Tuple convertForReceiver(SinkRecord record) {
        return Tuple.create()
            .set("topic", record.topic())
            .set("partition", record.kafkaPartition())
            .set("offset", record.kafkaOffset())
            .set("timestamp", record.timestamp())
            .set("key", payload(record.key()))
            .set("value", payload(record.value()));
    }

    /** @return Value fit for a payload tuple: structs, maps and lists as nested tuples. */
    private static Object payload(Object v) {
        // A list becomes a map keyed 0, 1, 2, and fields then stringifies those keys. A list of
        // two items therefore becomes a tuple with columns "0" and "1".
        if (v instanceof List) {
            Map<Object, Object> items = new LinkedHashMap<>();

            for (Object item : (List<?>)v)
                items.put(items.size(), item);

            v = items;
        }

        if (v instanceof Struct || v instanceof Map) {
            Tuple tuple = Tuple.create();

            // Values are converted recursively and names quoted when needed. That is why the test
            // receiver reads a lower-case field as "\"name\"".
            fields(v).forEach((name, val) -> tuple.set(IgniteNameUtils.quoteIfNeeded(name), payload(val)));

            return tuple;
        }

        if (v instanceof ByteBuffer)
            return bytes((ByteBuffer)v);

        // Kafka's Date, Time and Timestamp logical types arrive as java.util.Date; here they
        // become an Instant.
        return v instanceof Date ? ((Date)v).toInstant() : v;
    }

    /** @return Fields of a struct or map by name. */
    private static Map<String, Object> fields(Object obj) {
        Map<String, Object> res = new LinkedHashMap<>();

        // Struct fields come in schema order. Map keys pass through String.valueOf, so key 0
        // becomes "0". Any other type, such as a list, is rejected.
        if (obj instanceof Struct) {
            for (Field f : ((Struct)obj).schema().fields())
                res.put(f.name(), ((Struct)obj).get(f));
        }
        else if (obj instanceof Map)
            ((Map<?, ?>)obj).forEach((k, v) -> res.put(String.valueOf(k), v));
        else
            throw new DataException("Expected a Struct or a Map, got " + obj.getClass().getName());

        return res;
    }

    /** Puts the fields of a struct or map into the output, less the dropped ones, nested ones flattened. */
    private static void collect(Object obj, String prefix, List<String> drop, SinkRecordConvertOptions opts,
        Map<String, Object> out) {
        for (Map.Entry<String, Object> e : fields(obj).entrySet()) {
            // Nested names are joined with the separator, so city inside addr becomes addr_city
            // with "_". Drop lists match these full names: dropping addr_city removes one leaf,
            // while dropping addr skips the whole branch before it is flattened.
            String name = prefix + e.getKey();

            if (drop.contains(name))
                continue;

            if (e.getValue() instanceof Struct || e.getValue() instanceof Map) {
                // Under REJECT a nested struct or map fails the whole record, even when a matching
                // flattened column exists.
                if (opts.nestedStructMode() != NestedStructMode.FLATTEN)
                    throw new DataException("Field '" + name + "' is a nested struct, see nestedStructMode");

                collect(e.getValue(), name + opts.nestedStructConcatSeparator(), drop, opts, out);
            }
            else
                out.put(name, e.getValue());
        }
    }

    /** @return The value as the column's Java type. */
    private static Object convertValue(Object v, ClientColumn col) {
        // Null passes through for every column type; whether the column accepts null is left to
        // the table.
        if (v == null)
            return null;

        switch (col.type()) {
            case BOOLEAN:
                return as(v, Boolean.class, col);
            case INT8:
                // Integral columns accept only Byte, Short, Integer or Long, range-checked before
                // narrowing. For example, 7 becomes byte 7, while 300 into INT8 fails, and a
                // double or string is a mismatch.
                return (byte)integer(v, Byte.MIN_VALUE, Byte.MAX_VALUE, col);
            case INT16:
                return (short)integer(v, Short.MIN_VALUE, Short.MAX_VALUE, col);
            case INT32:
                return (int)integer(v, Integer.MIN_VALUE, Integer.MAX_VALUE, col);
            case INT64:
                return integer(v, Long.MIN_VALUE, Long.MAX_VALUE, col);
            case FLOAT:
                // Any Number is accepted here without a range check, so a double 1.5 becomes 1.5f.
                return as(v, Number.class, col).floatValue();
            case DOUBLE:
                return as(v, Number.class, col).doubleValue();
            case DECIMAL:
                // A number goes through toString, so a double 0.1 gives BigDecimal 0.1 rather than
                // its binary expansion. A string that does not parse throws NumberFormatException.
                return v instanceof BigDecimal ? v : new BigDecimal(v instanceof Number ? v.toString() : as(v, String.class, col));
            case UUID:
                return v instanceof UUID ? v : UUID.fromString(as(v, String.class, col));
            case STRING:
                return as(v, String.class, col);
            case BYTE_ARRAY:
                return v instanceof ByteBuffer ? bytes((ByteBuffer)v) : as(v, byte[].class, col);
            case DATE:
                // A Date is read in UTC, so new Date(86_400_000L) gives 1970-01-02 whatever the
                // JVM's zone. Any other value must be an ISO string such as 2024-02-29.
                return v instanceof Date ? utc(v).toLocalDate() : LocalDate.parse(as(v, String.class, col));
            case TIME:
                return v instanceof Date ? utc(v).toLocalTime() : LocalTime.parse(as(v, String.class, col));
            case DATETIME:
                return v instanceof Date ? utc(v) : LocalDateTime.parse(as(v, String.class, col));
            case TIMESTAMP:
                // TIMESTAMP keeps the Date's instant as it is, whereas DATETIME above is the UTC
                // wall-clock reading without a zone.
                return v instanceof Date ? ((Date)v).toInstant() : Instant.parse(as(v, String.class, col));
            default:
                return v;
        }
    }

    /** @return Integral value within the bounds. */
    private static long integer(Object v, long min, long max, ClientColumn col) {
        if (!(v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long))
            throw mismatch(v, col);

        // Every accepted type widens to long without loss, so the bounds check sees the exact
        // value.
        long l = ((Number)v).longValue();

        if (l < min || l > max)
            throw new DataException("Value " + l + " is out of range of column " + col.name() + " " + col.type());

        return l;
    }

    /** @return The value cast to the class the column needs. */
    private static <T> T as(Object v, Class<T> cls, ClientColumn col) {
        if (!cls.isInstance(v))
            throw mismatch(v, col);

        return cls.cast(v);
    }

    /** @return Type mismatch error. */
    private static DataException mismatch(Object v, ClientColumn col) {
        return new DataException("Column " + col.name() + " of type " + col.type() + " cannot take a "
            + v.getClass().getSimpleName() + " value");
    }

    /** @return Date in UTC. */
    private static LocalDateTime utc(Object date) {
        return LocalDateTime.ofInstant(((Date)date).toInstant(), ZoneOffset.UTC);
    }

    /** @return Remaining bytes of the buffer. */
    private static byte[] bytes(ByteBuffer buf) {
        // The bytes from position to limit are copied through a duplicate, leaving the caller's
        // buffer position where it was.
        byte[] res = new byte[buf.remaining()];

        buf.duplicate().get(res);

        return res;
    }
}
