/*
 * Turns Ignite table row events into Kafka Connect source records, mapping each Ignite column type
 * to a Kafka schema and a value converter. toSourceRecord picks the row image, gets a Kafka
 * key/value schema pair for the row's Ignite schema, then walks the tuple columns to fill the key
 * and value structs. Schemas are built once per Ignite schema and reused through a caller-owned
 * cache map. Column mapping is fixed by the two static type maps and overridden for temporal types
 * by the configured modes.
 */
package org.renvano.kafka.source;

import static org.apache.kafka.connect.data.Schema.BOOLEAN_SCHEMA;
import static org.apache.kafka.connect.data.Schema.BYTES_SCHEMA;
import static org.apache.kafka.connect.data.Schema.FLOAT32_SCHEMA;
import static org.apache.kafka.connect.data.Schema.FLOAT64_SCHEMA;
import static org.apache.kafka.connect.data.Schema.INT16_SCHEMA;
import static org.apache.kafka.connect.data.Schema.INT32_SCHEMA;
import static org.apache.kafka.connect.data.Schema.INT64_SCHEMA;
import static org.apache.kafka.connect.data.Schema.INT8_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_BOOLEAN_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_BYTES_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_FLOAT32_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_FLOAT64_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_INT16_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_INT32_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_INT64_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_INT8_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_STRING_SCHEMA;
import static org.apache.kafka.connect.data.Schema.STRING_SCHEMA;
import static org.renvano.kafka.source.OffsetUtils.kafkaSourcePartition;
import static org.renvano.kafka.source.OffsetUtils.watermarkToOffset;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.ignite.internal.client.table.ClientColumn;
import org.apache.ignite.internal.client.table.ClientSchema;
import org.apache.ignite.internal.client.table.ClientTuple;
import org.apache.ignite.sql.ColumnType;
import org.apache.ignite.table.TableRowEvent;
import org.apache.ignite.table.TableRowEventType;
import org.apache.ignite.table.Tuple;
import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.source.SourceRecord;
import org.renvano.kafka.util.TopicTableNameConverter;

/** Ignite-to-Kafka tuple records converter. Handles schemas and values. */
final class SourceRecordConverter {

    // Empty struct for tombstone record values.
    private static final Struct EMPTY_STRUCT = new Struct(SchemaBuilder.struct().build());

    // Mapping from Ignite column types to Kafka column schemas.
    private static final Map<ColumnType, KafkaColumnSchema> COLUMN_TYPE_MAP = new EnumMap<>(ColumnType.class);
    /**
     * Same mapping as COLUMN_TYPE_MAP but with optional Kafka schemas, chosen when the Ignite
     * column is nullable; both maps are filled only in the static block below and only read
     * afterwards.
     */
    private static final Map<ColumnType, KafkaColumnSchema> COLUMN_TYPE_MAP_NULLABLE = new EnumMap<>(ColumnType.class);
    /**
     * String fallback used for unmapped column types and for any temporal column whose configured
     * mode is STRING.
     */
    private static final KafkaColumnSchema STRING_COLUMN_SCHEMA = new KafkaColumnSchema(STRING_SCHEMA,
            SourceValueConverter.TO_STRING);
    private static final KafkaColumnSchema STRING_COLUMN_SCHEMA_NULLABLE = new KafkaColumnSchema(OPTIONAL_STRING_SCHEMA,
            SourceValueConverter.TO_STRING);
    /**
     * Epoch milliseconds as a plain int64; Instant.toEpochMilli throws ArithmeticException if the
     * instant is too far from the epoch to fit in a long.
     */
    private static final KafkaColumnSchema TIMESTAMP_INT64_COLUMN_SCHEMA = new KafkaColumnSchema(INT64_SCHEMA,
            columnValue -> ((Instant) columnValue).toEpochMilli());
    private static final KafkaColumnSchema TIMESTAMP_INT64_COLUMN_SCHEMA_NULLABLE = new KafkaColumnSchema(OPTIONAL_INT64_SCHEMA,
            columnValue -> ((Instant) columnValue).toEpochMilli());
    /**
     * Kafka logical Timestamp for Ignite TIMESTAMP columns; the value is truncated to whole
     * milliseconds by the converter.
     */
    private static final KafkaColumnSchema TIMESTAMP_KAFKA_COLUMN_SCHEMA = new KafkaColumnSchema(Timestamp.SCHEMA,
            SourceRecordConverter::convertInstantToKafkaTimestamp);
    private static final KafkaColumnSchema TIMESTAMP_KAFKA_COLUMN_SCHEMA_NULLABLE = new KafkaColumnSchema(Timestamp.builder().optional().build(),
            SourceRecordConverter::convertInstantToKafkaTimestamp);
    private static final KafkaColumnSchema TIME_KAFKA_COLUMN_SCHEMA = new KafkaColumnSchema(Time.SCHEMA,
            SourceRecordConverter::convertLocalTimeToKafkaTime);
    private static final KafkaColumnSchema TIME_KAFKA_COLUMN_SCHEMA_NULLABLE = new KafkaColumnSchema(Time.builder().optional().build(),
            SourceRecordConverter::convertLocalTimeToKafkaTime);
    private static final KafkaColumnSchema DATE_KAFKA_COLUMN_SCHEMA = new KafkaColumnSchema(Date.SCHEMA,
            SourceRecordConverter::convertLocalDateToKafkaDate);
    private static final KafkaColumnSchema DATE_KAFKA_COLUMN_SCHEMA_NULLABLE = new KafkaColumnSchema(Date.builder().optional().build(),
            SourceRecordConverter::convertLocalDateToKafkaDate);
    /**
     * Ignite DATETIME columns also map to the Kafka Timestamp logical type, reading the local
     * date-time as if it were UTC.
     */
    private static final KafkaColumnSchema DATETIME_KAFKA_COLUMN_SCHEMA = new KafkaColumnSchema(Timestamp.SCHEMA,
            SourceRecordConverter::convertLocalDateTimeToKafkaTimestamp);
    private static final KafkaColumnSchema DATETIME_KAFKA_COLUMN_SCHEMA_NULLABLE = new KafkaColumnSchema(Timestamp.builder().optional().build(),
            SourceRecordConverter::convertLocalDateTimeToKafkaTimestamp);
    /**
     * Matches every character that is not an ASCII letter, digit or underscore, so getSchemaName
     * can replace it.
     */
    private static final Pattern SCHEMA_NAME_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");

    static {
        // Types Kafka can carry directly keep their Java value unchanged through IDENTITY; each
        // type has a required and an optional entry so the choice depends only on column
        // nullability.
        COLUMN_TYPE_MAP.put(ColumnType.BOOLEAN, new KafkaColumnSchema(BOOLEAN_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.BOOLEAN, new KafkaColumnSchema(OPTIONAL_BOOLEAN_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP.put(ColumnType.INT8, new KafkaColumnSchema(INT8_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.INT8, new KafkaColumnSchema(OPTIONAL_INT8_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP.put(ColumnType.INT16, new KafkaColumnSchema(INT16_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.INT16, new KafkaColumnSchema(OPTIONAL_INT16_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP.put(ColumnType.INT32, new KafkaColumnSchema(INT32_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.INT32, new KafkaColumnSchema(OPTIONAL_INT32_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP.put(ColumnType.INT64, new KafkaColumnSchema(INT64_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.INT64, new KafkaColumnSchema(OPTIONAL_INT64_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP.put(ColumnType.FLOAT, new KafkaColumnSchema(FLOAT32_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.FLOAT, new KafkaColumnSchema(OPTIONAL_FLOAT32_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP.put(ColumnType.DOUBLE, new KafkaColumnSchema(FLOAT64_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.DOUBLE, new KafkaColumnSchema(OPTIONAL_FLOAT64_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP.put(ColumnType.BYTE_ARRAY, new KafkaColumnSchema(BYTES_SCHEMA, SourceValueConverter.IDENTITY));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.BYTE_ARRAY, new KafkaColumnSchema(OPTIONAL_BYTES_SCHEMA, SourceValueConverter.IDENTITY));
        // DECIMAL values are sent as their string form, so no precision is lost to a float type.
        COLUMN_TYPE_MAP.put(ColumnType.DECIMAL, new KafkaColumnSchema(STRING_SCHEMA, SourceValueConverter.TO_STRING));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.DECIMAL, new KafkaColumnSchema(OPTIONAL_STRING_SCHEMA, SourceValueConverter.TO_STRING));

        // Default temporal encodings, used when the configured mode for the type is not one the
        // switch in igniteColumnTypeToKafkaType handles: DATE, TIME and DATETIME become int32
        // arrays of their fields.
        COLUMN_TYPE_MAP.put(ColumnType.DATE, new KafkaColumnSchema(arraySchema(false, INT32_SCHEMA),
                SourceRecordConverter::convertLocalDateToArray));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.DATE, new KafkaColumnSchema(arraySchema(true, INT32_SCHEMA),
                SourceRecordConverter::convertLocalDateToArray));
        COLUMN_TYPE_MAP.put(ColumnType.TIME, new KafkaColumnSchema(arraySchema(false, INT32_SCHEMA),
                SourceRecordConverter::convertLocalTimeToArray));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.TIME, new KafkaColumnSchema(arraySchema(true, INT32_SCHEMA),
                SourceRecordConverter::convertLocalTimeToArray));
        // Default TIMESTAMP encoding is a double of epoch seconds with the fraction after the
        // point.
        COLUMN_TYPE_MAP.put(ColumnType.TIMESTAMP, new KafkaColumnSchema(FLOAT64_SCHEMA,
                SourceRecordConverter::convertInstantToDouble));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.TIMESTAMP, new KafkaColumnSchema(OPTIONAL_FLOAT64_SCHEMA,
                SourceRecordConverter::convertInstantToDouble));
        COLUMN_TYPE_MAP.put(ColumnType.DATETIME, new KafkaColumnSchema(arraySchema(false, INT32_SCHEMA),
                SourceRecordConverter::convertLocalDateTimeToArray));
        COLUMN_TYPE_MAP_NULLABLE.put(ColumnType.DATETIME, new KafkaColumnSchema(arraySchema(true, INT32_SCHEMA),
                SourceRecordConverter::convertLocalDateTimeToArray));
    }

    /**
     * Builds one SourceRecord for an event; schemaCache is read and written here, so the caller
     * owns it and must keep it across calls for reuse to happen.
     */
    static SourceRecord toSourceRecord(
            SourceEvent event,
            TopicTableNameConverter tableTopicNameConverter,
            Map<ClientSchema, KafkaSchema> schemaCache,
            int schemaCacheMaxSize,
            SourceRecordConverterConfig config
    ) {
        // Partition is keyed by table name and offset by the event watermark, so Connect tracks
        // progress per table.
        Map<String, Object> sourcePartition = kafkaSourcePartition(event.tableName());
        Map<String, Object> sourceOffset = watermarkToOffset(event.watermark());
        String topic = tableTopicNameConverter.convert(event.tableName());

        TableRowEvent<Tuple> row = event.row();

        // A removal carries the row only as its old entry, so that image is used to obtain the key
        // columns; inserts and updates use the new entry.
        boolean remove = row.type() == TableRowEventType.REMOVED;
        ClientTuple igniteValue = (ClientTuple) (remove ? row.oldEntry() : row.entry());
        // The cast and this assert rely on the client API always delivering ClientTuple rows with
        // the image that matches the event type.
        assert igniteValue != null : "Unexpected null value for event type: " + row.type();

        KafkaSchema kafkaSchema = igniteSchemaToKafkaSchemaCached(igniteValue.schema(), event.tableName(), schemaCache, schemaCacheMaxSize, config);

        Map.Entry<Struct, Struct> kafkaKeyValue = igniteTupleToKafkaStruct(igniteValue, kafkaSchema, remove);

        // For a removal both value schema and value are null, which Kafka treats as a tombstone
        // for the key.
        return new SourceRecord(
                sourcePartition,
                sourceOffset,
                topic,
                kafkaSchema.keySchema(),
                kafkaKeyValue.getKey(),
                remove ? null : kafkaSchema.valueSchema(),
                remove ? null : kafkaKeyValue.getValue()
        );
    }

    /** Generates Kafka schema name for the given table and key/value flag. */
    static String getSchemaName(String tableName, boolean isKey) {
        // Example: table "my-table.v2" gives "my_table_v2" and then "my_table_v2_KEY" or
        // "my_table_v2_VAL".
        String cleanTableName = SCHEMA_NAME_PATTERN.matcher(tableName).replaceAll("_");
        return cleanTableName + (isKey ? "_KEY" : "_VAL");
    }

    /** Constructs Kafka tuple schema and instantiates its parser. Uses and fills the given cache. */
    private static KafkaSchema igniteSchemaToKafkaSchemaCached(
            ClientSchema schema,
            String tableName,
            Map<ClientSchema, KafkaSchema> schemaCache,
            int schemaCacheMaxSize,
            SourceRecordConverterConfig config
    ) {
        // The whole cache is dropped once it holds more than the limit, not one entry; with a
        // limit of 2 it grows to 3 entries, then the next call clears it before inserting.
        if (schemaCache.size() > schemaCacheMaxSize) schemaCache.clear();
        // Keyed only by the Ignite schema object, so the table name and config used are those of
        // the first call that built the entry.
        return schemaCache.computeIfAbsent(schema, s -> igniteSchemaToKafkaSchema(s, tableName, config));
    }

    /** Constructs Kafka tuple schema and instantiates its parser. */
    private static KafkaSchema igniteSchemaToKafkaSchema(ClientSchema schema, String tableName, SourceRecordConverterConfig config) {
        // Key and value schemas share the Ignite schema version, so a column change yields new
        // Kafka schema versions for both.
        SchemaBuilder keySchema = new SchemaBuilder(Schema.Type.STRUCT)
                .name(getSchemaName(tableName, true))
                .version(schema.version());
        SchemaBuilder valSchema = new SchemaBuilder(Schema.Type.STRUCT)
                .name(getSchemaName(tableName, false))
                .version(schema.version());

        ClientColumn[] columns = schema.columns();
        // Converters are added in column order for key and value columns alike, so index i here
        // matches column i of a tuple with this schema, which is the index
        // igniteTupleToKafkaStruct passes to convert.
        List<SourceValueConverter> converters = new ArrayList<>();
        for (ClientColumn column : columns) {
            KafkaColumnSchema columnSchema = igniteColumnTypeToKafkaType(column, config);
            // The column's key flag decides which struct gets the field; field names are the
            // Ignite column names unchanged.
            SchemaBuilder targetSchema = column.key() ? keySchema : valSchema;
            targetSchema.field(column.name(), columnSchema.schema());
            converters.add(columnSchema.converter());
        }

        return new KafkaSchema(keySchema.build(), valSchema.build(), converters);
    }

    /** Converts Ignite tuple column schema to Kafka schema hint. */
    private static KafkaColumnSchema igniteColumnTypeToKafkaType(ClientColumn column, SourceRecordConverterConfig config) {
        // Temporal types first consult their configured mode; a mode not listed in the switch
        // breaks out and falls through to the static maps below.
        if (column.type() == ColumnType.TIMESTAMP) {
            switch (config.timestampMode()) {
                case INT64: return column.nullable() ? TIMESTAMP_INT64_COLUMN_SCHEMA_NULLABLE : TIMESTAMP_INT64_COLUMN_SCHEMA;
                case STRING: return column.nullable() ? STRING_COLUMN_SCHEMA_NULLABLE : STRING_COLUMN_SCHEMA;
                case KAFKA_TIMESTAMP: return column.nullable() ? TIMESTAMP_KAFKA_COLUMN_SCHEMA_NULLABLE : TIMESTAMP_KAFKA_COLUMN_SCHEMA;
                default: break;
            }
        } else if (column.type() == ColumnType.TIME) {
            switch (config.timeMode()) {
                case KAFKA_TIME: return column.nullable() ? TIME_KAFKA_COLUMN_SCHEMA_NULLABLE : TIME_KAFKA_COLUMN_SCHEMA;
                case STRING: return column.nullable() ? STRING_COLUMN_SCHEMA_NULLABLE : STRING_COLUMN_SCHEMA;
                default: break;
            }
        } else if (column.type() == ColumnType.DATE) {
            switch (config.dateMode()) {
                case STRING: return column.nullable() ? STRING_COLUMN_SCHEMA_NULLABLE : STRING_COLUMN_SCHEMA;
                case KAFKA_DATE: return column.nullable() ? DATE_KAFKA_COLUMN_SCHEMA_NULLABLE : DATE_KAFKA_COLUMN_SCHEMA;
                default: break;
            }
        } else if (column.type() == ColumnType.DATETIME) {
            switch (config.dateTimeMode()) {
                case STRING: return column.nullable() ? STRING_COLUMN_SCHEMA_NULLABLE : STRING_COLUMN_SCHEMA;
                case KAFKA_TIMESTAMP: return column.nullable() ? DATETIME_KAFKA_COLUMN_SCHEMA_NULLABLE : DATETIME_KAFKA_COLUMN_SCHEMA;
                default: break;
            }
        }

        // Nullability selects the optional or required variant, so a nullable column accepts null
        // in the struct and a non-null one does not.
        Map<ColumnType, KafkaColumnSchema> columnTypeMap = column.nullable() ? COLUMN_TYPE_MAP_NULLABLE : COLUMN_TYPE_MAP;
        KafkaColumnSchema columnSchema = columnTypeMap.get(column.type());
        // Any column type absent from both maps ends up as its string form.
        if (columnSchema != null) return columnSchema;

        // Fallback to string.
        return column.nullable() ? STRING_COLUMN_SCHEMA_NULLABLE : STRING_COLUMN_SCHEMA;
    }

    /** Converts Ignite tuple to Kafka struct using prepared schema and value converters. Optionally returns tombstone message. */
    private static Map.Entry<Struct, Struct> igniteTupleToKafkaStruct(ClientTuple igniteTuple, KafkaSchema kafkaSchema, boolean keyOnly) {
        // A tombstone only needs the key, so the value side reuses the shared empty struct instead
        // of building one from the value schema.
        Struct kafkaKey = new Struct(kafkaSchema.keySchema());
        Struct kafkaValue = keyOnly ? EMPTY_STRUCT : new Struct(kafkaSchema.valueSchema());

        ClientColumn[] columns = igniteTuple.schema().columns();
        // Iterates by position because the converters in kafkaSchema are indexed by column
        // position, not by name.
        for (int i = 0; i < igniteTuple.columnCount(); ++i) {
            ClientColumn column = columns[i];
            Object columnValue = igniteTuple.value(i);

            // For a removal non-key columns are skipped, so the empty value struct is never
            // written to.
            if (keyOnly && !column.key()) {
                continue;
            }

            // Nulls bypass conversion because the converters cast their argument and would fail on
            // null; the optional schema lets null be stored.
            if (columnValue != null)
                columnValue = kafkaSchema.convert(columnValue, i);

            Struct targetStruct = column.key() ? kafkaKey : kafkaValue;
            // Struct.put validates the value against the field schema, so a converter whose output
            // does not match its schema fails here.
            targetStruct.put(column.name(), columnValue);
        }

        return Map.entry(kafkaKey, kafkaValue);
    }

    /**
     * Example: epoch second 1 with 500_000_000 nanos gives 1.5; for present-day instants a double
     * cannot hold all nine nanosecond digits, so they are rounded.
     */
    private static double convertInstantToDouble(Object columnValue) {
        Instant instant = (Instant) columnValue;
        return instant.getEpochSecond() + instant.getNano() / 1_000_000_000.0;
    }

    /**
     * getNano is never negative, so this also works before the epoch: -0.5 s is second -1 plus
     * 500_000_000 nanos, giving -1000 + 500 = -500 ms.
     */
    private static Object convertInstantToKafkaTimestamp(Object columnValue) {
        Instant instant = (Instant) columnValue;
        long epochMillis = 1000L * instant.getEpochSecond();
        // Integer division truncates below a millisecond: 1_999_999 nanos add 1 ms.
        epochMillis += instant.getNano() / 1_000_000;
        return Timestamp.toLogical(Timestamp.SCHEMA, epochMillis);
    }

    private static List<Integer> convertLocalTimeToArray(Object columnValue) {
        LocalTime time = (LocalTime) columnValue;
        // Example: 13:05:07.25 becomes [13, 5, 7, 250000000].
        return List.of(time.getHour(), time.getMinute(), time.getSecond(), time.getNano());
    }

    private static Object convertLocalTimeToKafkaTime(Object columnValue) {
        LocalTime time = (LocalTime) columnValue;
        // Milliseconds of the day, truncated; the largest value 86_399_999 fits in an int.
        // Example: 00:00:01.0015 gives 1001.
        return Time.toLogical(Time.SCHEMA, (int) (time.toNanoOfDay() / 1_000_000));
    }

    private static List<Integer> convertLocalDateToArray(Object columnValue) {
        LocalDate localDate = (LocalDate) columnValue;
        // Example: 2024-02-29 becomes [2024, 2, 29].
        return List.of(localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth());
    }

    private static Object convertLocalDateToKafkaDate(Object columnValue) {
        LocalDate localDate = (LocalDate) columnValue;
        // Days since 1970-01-01, so 1970-01-02 gives 1 and earlier dates give negative numbers;
        // the int cast keeps only the low 32 bits for years far outside the int day range.
        return Date.toLogical(Date.SCHEMA, (int) localDate.toEpochDay());
    }

    private static List<Integer> convertLocalDateTimeToArray(Object columnValue) {
        LocalDateTime dateTime = (LocalDateTime) columnValue;
        // Seven fields in the order year, month, day, hour, minute, second, nano, matching the
        // int32 array schema.
        return List.of(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(),
                dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getNano());
    }

    private static Object convertLocalDateTimeToKafkaTimestamp(Object columnValue) {
        LocalDateTime dateTime = (LocalDateTime) columnValue;
        // The local value is taken as UTC with no zone conversion. Example: 1970-01-01T00:00:01.5
        // gives 1000 + 500 = 1500 ms.
        long epochMillis = 1000L * dateTime.toEpochSecond(ZoneOffset.UTC);
        epochMillis += dateTime.getNano() / 1_000_000;
        return Timestamp.toLogical(Timestamp.SCHEMA, epochMillis);
    }

    /**
     * Optionality applies to the array itself; its elements use the given schema as is, so with
     * INT32_SCHEMA they are never null.
     */
    private static Schema arraySchema(boolean optional, Schema schema) {
        SchemaBuilder arr = SchemaBuilder.array(schema);
        return optional ? arr.optional().build() : arr.build();
    }
}
