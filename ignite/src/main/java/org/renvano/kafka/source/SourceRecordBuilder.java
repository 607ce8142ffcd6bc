/*
 * Turns Ignite cache entries into Kafka Connect source records for one cache: binary objects,
 * enums, primitives, dates, decimals, arrays, collections and maps. The chained setters fill the
 * fields, and then build() is called for each entry. build() derives the key and value schemas
 * through the recursive schema(), which uses struct() for binary objects and, when one is set,
 * resolvedSchemasCache. It then converts each value with value() so it matches its schema,
 * optionally validates it, and tags the record with the cache's partition and the entry's offset.
 * Without a dynamic schema, the first derived schemas are kept in keySchema and valSchema and
 * reused.
 */
package org.renvano.kafka.source;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ignite.binary.BinaryObject;
import org.apache.kafka.connect.data.ConnectSchema;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.source.SourceRecord;
import org.renvano.kafka.schema.cache.ResolvedSchemasCache;

/**
 * Turns the cache entries of one cache into source records; set up through its chained setters.
 */
public class SourceRecordBuilder {
    /** Schema types of binary field type names, for null fields. */
    private static final Map<String, Schema.Type> FIELD_TYPES = Map.of("byte", Schema.Type.INT8, "short", Schema.Type.INT16,
        "int", Schema.Type.INT32, "long", Schema.Type.INT64, "float", Schema.Type.FLOAT32, "double", Schema.Type.FLOAT64,
        "boolean", Schema.Type.BOOLEAN, "byte[]", Schema.Type.BYTES);

    /** */
    private String cacheName;

    /** */
    private String topic;

    /** */
    private boolean schemaless;

    /** */
    private boolean dynamicSchema;

    /** */
    private boolean validateEntries;

    /** */
    private ResolvedSchemasCache resolvedSchemasCache;

    /** */
    private NullabilityPolicy nullabilityPolicy = NullabilityPolicy.OPTIONAL;

    /** */
    private SourceEnumSchemaMapper enumPolicy = SourceEnumSchemaMapper.NAME;

    /** Key schema kept without a dynamic schema. */
    private Schema keySchema;

    /** Value schema kept without a dynamic schema. */
    private Schema valSchema;

    /** @return New builder. */
    public static SourceRecordBuilder newContextBuilder() {
        return new SourceRecordBuilder();
    }

    /** @return This builder. */
    public SourceRecordBuilder cacheName(String cacheName) {
        this.cacheName = cacheName;

        return this;
    }

    /** @return This builder. */
    public SourceRecordBuilder topic(String topic) {
        this.topic = topic;

        return this;
    }

    /** @return This builder. */
    public SourceRecordBuilder schemaless(boolean schemaless) {
        this.schemaless = schemaless;

        return this;
    }

    /** @return This builder. */
    public SourceRecordBuilder dynamicSchema(boolean dynamicSchema) {
        this.dynamicSchema = dynamicSchema;

        return this;
    }

    /** @return This builder. */
    public SourceRecordBuilder validateEntries(boolean validateEntries) {
        this.validateEntries = validateEntries;

        return this;
    }

    /** @return This builder. */
    public SourceRecordBuilder resolvedSchemasCache(ResolvedSchemasCache resolvedSchemasCache) {
        // This cache is consulted only for non-enum binary objects; when it is null, struct
        // schemas are rebuilt on every call.
        this.resolvedSchemasCache = resolvedSchemasCache;

        return this;
    }

    /** @return This builder. */
    public SourceRecordBuilder nullabilityPolicy(NullabilityPolicy nullabilityPolicy) {
        this.nullabilityPolicy = nullabilityPolicy;

        return this;
    }

    /** @return This builder. */
    public SourceRecordBuilder enumPolicy(SourceEnumSchemaMapper enumPolicy) {
        this.enumPolicy = enumPolicy;

        return this;
    }

    /** @return The builder, set up. */
    public SourceRecordBuilder toRecordBuilder() {
        // Returns the same instance, so a setter called later still changes the records built
        // afterwards.
        return this;
    }

    /** @return Cache name. */
    public String cacheName() {
        return cacheName;
    }

    /** @return Record of the entry: the cache as source partition, a removal as a tombstone. */
    public SourceRecord build(CacheEntryOffset e) {
        Object key = e.entry().getKey();
        Object val = e.entry().getValue();
        // The cache name is the source partition, and the entry's sequence number is its offset
        // under Offsets.OFFSET.
        Map<String, ?> part = Offsets.kafkaPartition(cacheName);
        Map<String, ?> off = Map.of(Offsets.OFFSET, e.offset());

        // In schemaless mode, value() turns binary objects into field maps and leaves a null value
        // as null, which makes a tombstone.
        if (schemaless)
            return new SourceRecord(part, off, topic, null, value(key, null), null, value(val, null));

        // With a fixed schema, the first key's schema is reused: if the first key is 1, every
        // later key is sent under optional INT32.
        Schema ks = dynamicSchema || keySchema == null ? (keySchema = schema(key, null)) : keySchema;
        // A null value (a removal or expiry) gets a null schema and leaves valSchema untouched.
        // The next non-null value then reuses the kept schema, or sets it if none is kept yet.
        Schema vs = val == null ? null : dynamicSchema || valSchema == null ? (valSchema = schema(val, null)) : valSchema;
        Object k = value(key, ks);
        Object v = value(val, vs);

        // validateValue throws when a value does not fit its schema, and the exception leaves
        // build(). For example, a kept INT32 value schema with the value "x" fails.
        if (validateEntries) {
            ConnectSchema.validateValue(ks, k);

            // A tombstone has no value schema, so there is nothing to check.
            if (vs != null)
                ConnectSchema.validateValue(vs, v);
        }

        return new SourceRecord(part, off, topic, null, ks, k, vs, v);
    }

    /** @return Schema derived from the value, or for a null one from its binary field type name. */
    private Schema schema(Object v, String typeName) {
        // b is used only by the builder branches; the enum and binary-object branches return
        // early.
        SchemaBuilder b;

        // Enums are tested before plain binary objects, so binary enums get the fixed enum schema
        // rather than a struct.
        if (v instanceof BinaryObject && ((BinaryObject)v).type().isEnum() || v instanceof Enum)
            return enumPolicy.schema;
        else if (v instanceof BinaryObject)
            return resolvedSchemasCache == null ? struct((BinaryObject)v) : resolvedSchemasCache.resolve((BinaryObject)v, this::struct);
        else if (v instanceof Boolean || v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long
            || v instanceof Float || v instanceof Double || v instanceof byte[])
            b = SchemaBuilder.type(ConnectSchema.schemaType(v.getClass()));
        else if (v instanceof Date || v == null && ("Date".equals(typeName) || "Timestamp".equals(typeName)))
            b = Timestamp.builder();
        else if (v instanceof BigDecimal)
            b = Decimal.builder(((BigDecimal)v).scale());
        else if (v instanceof Object[] || v instanceof Collection) {
            // Arrays are wrapped as lists so they share the collection rule.
            Collection<?> items = v instanceof Object[] ? Arrays.asList((Object[])v) : (Collection<?>)v;

            // The element schema comes from the first non-null item, and every item is later
            // converted against it.
            b = SchemaBuilder.array(schema(items.stream().filter(i -> i != null).findFirst().orElse(null), null));
        }
        else if (v instanceof Map) {
            Map.Entry<?, ?> first = ((Map<?, ?>)v).entrySet().stream().findFirst().orElse(null);

            // The key and value schemas are taken from the map's first entry only.
            b = SchemaBuilder.map(schema(first == null ? "" : first.getKey(), null), schema(first == null ? null : first.getValue(), null));
        }
        else
            b = SchemaBuilder.type(v == null ? FIELD_TYPES.getOrDefault(typeName, Schema.Type.STRING) : Schema.Type.STRING);

        // Under OPTIONAL, every builder-made schema accepts null, so null fields and values pass
        // validation.
        return (nullabilityPolicy == NullabilityPolicy.OPTIONAL ? b.optional() : b).build();
    }

    /** @return Struct schema named after the binary type, with a field for each field of the type. */
    private Schema struct(BinaryObject obj) {
        // The struct is named after the binary type name, so a "Human" object yields a schema
        // named "Human".
        SchemaBuilder b = SchemaBuilder.struct().name(obj.type().typeName());

        // A field whose value is null is typed by its declared type name. For example, "int"
        // becomes INT32, "Date" or "Timestamp" becomes Timestamp, and an unlisted name becomes
        // STRING.
        for (String f : obj.type().fieldNames())
            b.field(f, schema(obj.field(f), obj.type().fieldTypeName(f)));

        return (nullabilityPolicy == NullabilityPolicy.OPTIONAL ? b.optional() : b).build();
    }

    /** @return The value as Connect data of the schema: binary objects as structs, or as maps without a schema. */
    private Object value(Object v, Schema s) {
        // Binary enums become their name or ordinal before the struct branch below can take them.
        if (v instanceof BinaryObject && ((BinaryObject)v).type().isEnum())
            return enumPolicy.map(((BinaryObject)v).enumName(), ((BinaryObject)v).enumOrdinal());

        if (v instanceof BinaryObject) {
            BinaryObject obj = (BinaryObject)v;

            // Without a schema, fields go into an insertion-ordered map in the order the type
            // lists them.
            if (s == null) {
                Map<String, Object> res = new LinkedHashMap<>();

                obj.type().fieldNames().forEach(f -> res.put(f, value(obj.field(f), null)));

                return res;
            }

            Struct res = new Struct(s);

            // Fields are iterated from the schema, not the object, so an object field that the
            // schema lacks is left out.
            for (Field f : s.fields())
                res.put(f, value(obj.field(f.name()), f.schema()));

            return res;
        }

        if (v instanceof Enum)
            return enumPolicy.map(((Enum<?>)v).name(), ((Enum<?>)v).ordinal());

        if (v instanceof Object[])
            v = Arrays.asList((Object[])v);

        // Each item is converted against the array schema's element schema, or with no schema in
        // schemaless mode.
        if (v instanceof Collection)
            return ((Collection<?>)v).stream().map(i -> value(i, s == null ? null : s.valueSchema())).collect(Collectors.toList());

        if (v instanceof Map) {
            // The LinkedHashMap keeps the source map's iteration order, and keys and values are
            // converted with the map schema's key and value schemas.
            Map<Object, Object> res = new LinkedHashMap<>();

            ((Map<?, ?>)v).forEach((k, x) -> res.put(value(k, s == null ? null : s.keySchema()), value(x, s == null ? null : s.valueSchema())));

            return res;
        }

        // Numbers (BigDecimal included), booleans, byte arrays and dates pass through unchanged.
        // Anything else becomes its toString(), which matches the STRING schema fallback.
        return v == null || v instanceof Number || v instanceof Boolean || v instanceof byte[] || v instanceof Date ? v : v.toString();
    }
}
