/*
 * Unit tests of SinkRecordConverter against the schema of table CONV, fetched from the test
 * cluster once and shared by both tests. One test checks per-type conversion, from struct fields
 * with Kafka logical types and from strings. The other checks nested-struct, unmapped-field and
 * dropped-field handling and a tombstone.
 */
package org.renvano.kafka.sink;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.ignite.internal.client.table.ClientSchema;
import org.apache.ignite.internal.client.table.ClientTable;
import org.apache.ignite.table.Tuple;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Conversion rules against a real table's schema.
 */
class SinkRecordConverterTest {
    /** Schema of table CONV. */
    private static ClientSchema schema;

    /** */
    @BeforeAll static void createTable() throws Exception {
        // addr_city gives a flattened addr.city field a target. dtt is a plain TIMESTAMP and ts is
        // WITH LOCAL TIME ZONE; the assertions expect a LocalDateTime and an Instant respectively,
        // covering both Date branches.
        TestCluster.table("conv", "CREATE TABLE IF NOT EXISTS conv (id INT PRIMARY KEY, b TINYINT, l BIGINT, f REAL, "
            + "dec DECIMAL(10, 2), u UUID, dt DATE, tm TIME, dtt TIMESTAMP, ts TIMESTAMP WITH LOCAL TIME ZONE, addr_city VARCHAR)");
        schema = ((ClientTable)TestCluster.client().tables().table("conv")).getLatestSchema().join();
    }

    /** @return Options. */
    private static SinkRecordConvertOptions opts(NestedStructMode nested, UnmappedFieldPolicy unmapped, String... dropValue) {
        // No key fields are dropped here, and the separator "_" matches the addr_city column.
        return new SinkRecordConvertOptions(nested, "_", List.of(), List.of(dropValue), unmapped);
    }

    /** @return Converted schemaless record. */
    private static Tuple convert(Object key, Object val, SinkRecordConvertOptions opts) {
        return SinkRecordConverter.convert(new SinkRecord("t", 0, null, key, null, val, 0), schema, opts);
    }

    /** Struct fields with Kafka logical types, and strings, to each column's type. */
    @Test void convertsToColumnTypes() {
        // id is INT64 while the column is INT, so 3L passes the range check and narrows to 3. b 7
        // becomes byte 7, and f 1.5 becomes 1.5f.
        Schema s = SchemaBuilder.struct().field("id", Schema.INT64_SCHEMA).field("b", Schema.INT32_SCHEMA)
            .field("f", Schema.FLOAT64_SCHEMA).field("dec", Decimal.schema(2)).field("dt", org.apache.kafka.connect.data.Date.SCHEMA)
            .field("tm", Time.SCHEMA).field("dtt", Timestamp.SCHEMA).field("ts", Timestamp.SCHEMA).build();
        // One day plus twelve hours after the epoch, which is 1970-01-02T12:00 in UTC.
        Date noon = new Date(86_400_000L + 43_200_000L);
        Struct val = new Struct(s).put("id", 3L).put("b", 7).put("f", 1.5).put("dec", new BigDecimal("2.50"))
            .put("dt", new Date(86_400_000L)).put("tm", new Date(43_200_000L)).put("dtt", noon).put("ts", noon);

        Tuple t = SinkRecordConverter.convert(new SinkRecord("t", 0, null, null, s, val, 0), schema,
            opts(NestedStructMode.REJECT, UnmappedFieldPolicy.FAIL));

        // Columns are read by their upper-case schema names. In UTC the date gives 1970-01-02, the
        // time gives noon, and dtt gives 1970-01-02T12:00.
        assertEquals(List.of(3, (byte)7, 1.5f, new BigDecimal("2.50"), LocalDate.of(1970, 1, 2), LocalTime.NOON,
            LocalDateTime.of(1970, 1, 2, 12, 0), noon.toInstant()), List.of(t.value("ID"), t.value("B"), t.value("F"),
            t.value("DEC"), t.value("DT"), t.value("TM"), t.value("DTT"), t.value("TS")));
        // The tuple is the SinkRecordTuple proxy, so the cast recovers the source record.
        assertEquals(((SinkRecordTuple)t).record().value(), val);

        UUID u = UUID.randomUUID();
        // A schemaless map of strings: UUID, decimal, date and instant are parsed from text, and
        // key 4 fills the single key column ID.
        t = convert(4, Map.of("u", u.toString(), "dec", "1.25", "dt", "2024-02-29", "ts", "2024-01-01T00:00:00Z"),
            opts(NestedStructMode.REJECT, UnmappedFieldPolicy.FAIL));

        assertEquals(List.of(4, u, new BigDecimal("1.25"), LocalDate.of(2024, 2, 29), Instant.parse("2024-01-01T00:00:00Z")),
            List.of(t.value("ID"), t.value("U"), t.value("DEC"), t.value("DT"), t.value("TS")));

        SinkRecordConvertOptions o = opts(NestedStructMode.REJECT, UnmappedFieldPolicy.FAIL);

        // 300 exceeds INT8's 127, and a string cannot fill a BIGINT, so each fails with
        // DataException.
        assertThrows(DataException.class, () -> convert(5, Map.of("b", 300), o));
        assertThrows(DataException.class, () -> convert(5, Map.of("l", "12"), o));
    }

    /** Nested structs, unmapped and dropped fields, and a tombstone. */
    @Test void appliesOptions() {
        // addr is nested and extra has no column, so each option decides whether this value
        // converts.
        Map<String, Object> val = Map.of("id", 1, "l", 9L, "addr", Map.of("city", "Oslo"), "extra", "x");

        // REJECT fails on addr even with unmapped fields ignored. FLATTEN gets past addr, but FAIL
        // then stops at extra.
        assertThrows(DataException.class, () -> convert(null, val, opts(NestedStructMode.REJECT, UnmappedFieldPolicy.IGNORE)));
        assertThrows(DataException.class, () -> convert(null, val, opts(NestedStructMode.FLATTEN, UnmappedFieldPolicy.FAIL)));

        // With l dropped and extra ignored, only ID and ADDR_CITY remain.
        Tuple t = convert(null, val, opts(NestedStructMode.FLATTEN, UnmappedFieldPolicy.IGNORE, "l"));

        // Comparing as maps keeps the check independent of the order of the two columns.
        assertEquals(Map.of("ID", 1, "ADDR_CITY", "Oslo"), Map.of(t.columnName(0), t.value(0), t.columnName(1), t.value(1)));
        assertEquals(2, t.columnCount());

        // A tombstone with map key id 1 yields only the key column.
        t = convert(Map.of("id", 1), null, opts(NestedStructMode.REJECT, UnmappedFieldPolicy.FAIL));

        assertEquals(1, t.columnCount());
    }
}
