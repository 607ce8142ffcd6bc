package org.renvano.kafka.sink;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.binary.BinaryObjectBuilder;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.renvano.kafka.DataGrid;

/**
 * Turns Kafka records into cache keys and values; structs and maps become binary objects.
 */
public class SinkRecordParser {
    /** Where the cache key comes from. */
    public enum KeyPolicy {
        /** The record key. */
        RECORD_KEY,

        /** The {@code keyFields} of the record value. */
        VALUE_FIELDS
    }

    /** */
    private final KeyPolicy keyPolicy;

    /** */
    private final List<String> keyFields;

    /**
     * @param keyPolicy Key policy.
     * @param keyFields Value fields of the key under {@link KeyPolicy#VALUE_FIELDS}.
     */
    public SinkRecordParser(KeyPolicy keyPolicy, List<String> keyFields) {
        this.keyPolicy = keyPolicy;
        this.keyFields = keyFields;
    }

    /** @return Cache key: the record key, or the key fields of the value (several as a binary object). */
    public Object parseKey(SinkRecord rec) {
        if (keyPolicy == KeyPolicy.RECORD_KEY)
            return convert(rec.key(), rec.topic() + "Key");

        Map<String, Object> fields = fields(rec.value());
        Map<String, Object> key = new LinkedHashMap<>();

        for (String name : keyFields) {
            if (fields.get(name) == null)
                throw new DataException("Key field '" + name + "' is missing in the record value");

            key.put(name, fields.get(name));
        }

        return convert(key.size() == 1 ? key.values().iterator().next() : key, rec.topic() + "Key");
    }

    /** @return Cache value: structs and maps as binary objects whose type is named after the cache. */
    public Object parseValue(SinkRecord rec, String cacheName) {
        return convert(rec.value(), cacheName);
    }

    /** @return Fields of a struct or map. */
    private static Map<String, Object> fields(Object obj) {
        Map<String, Object> res = new LinkedHashMap<>();

        if (obj instanceof Struct) {
            for (Field f : ((Struct)obj).schema().fields())
                res.put(f.name(), ((Struct)obj).get(f));
        }
        else if (obj instanceof Map)
            ((Map<?, ?>)obj).forEach((k, v) -> res.put(String.valueOf(k), v));
        else
            throw new DataException("Expected a Struct or a Map, got " + (obj == null ? null : obj.getClass().getName()));

        return res;
    }

    /** @return The value with structs and maps as binary objects of the type, nested ones nested. */
    private static Object convert(Object val, String typeName) {
        if (val instanceof Struct || val instanceof Map) {
            BinaryObjectBuilder builder = DataGrid.SINK.binary().builder(typeName);

            fields(val).forEach((name, v) -> builder.setField(name, convert(v, typeName + '.' + name)));

            return builder.build();
        }

        if (val instanceof List) {
            List<Object> res = new ArrayList<>();

            for (Object item : (List<?>)val)
                res.add(convert(item, typeName));

            return res;
        }

        if (val instanceof ByteBuffer) {
            byte[] bytes = new byte[((ByteBuffer)val).remaining()];

            ((ByteBuffer)val).duplicate().get(bytes);

            return bytes;
        }

        return val;
    }
}
