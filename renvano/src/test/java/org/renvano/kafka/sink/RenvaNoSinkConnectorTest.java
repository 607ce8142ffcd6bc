/*
 * End-to-end tests of the sink as Kafka Connect drives it. TestCluster creates tables and starts a
 * configured task, put feeds records, and rows are read back only after commit or stop. The tests
 * cover topic-to-table renaming, schemaless maps, tombstones, a user receiver fed through the
 * streamer, and each error policy. A list passed to startTask collects the records reported under
 * DEAD_LETTER_QUEUE.
 */
package org.renvano.kafka.sink;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite.table.DataStreamerReceiver;
import org.apache.ignite.table.DataStreamerReceiverContext;
import org.apache.ignite.table.RecordView;
import org.apache.ignite.table.Tuple;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The sink job as Kafka Connect runs it: connector, task config, task, embedded node.
 */
class RenvaNoSinkConnectorTest {
    /** Person value schema. */
    private static final Schema PERSON = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA)
        .field("name", Schema.STRING_SCHEMA).build();

    /** Person table. */
    private static final String PERSON_DDL = "CREATE TABLE IF NOT EXISTS person (id INT PRIMARY KEY, name VARCHAR)";

    /** @return Person record. */
    private static SinkRecord person(String topic, int id, String name, long off) {
        // The key is the bare int id with no key schema, so the converter stores it under the
        // table's single key column, id.
        return new SinkRecord(topic, 0, null, id, PERSON, new Struct(PERSON).put("id", id).put("name", name), off);
    }

    /** Commits the topic's offset as the worker does. */
    private static void commit(RenvaNoSinkTask task, String... topics) {
        // Partition 0 and offset 1 are fixed. The tests use this call so that writes under the
        // default ON_COMMIT mode are in place before they assert.
        for (String topic : topics)
            task.flush(Map.of(new TopicPartition(topic, 0), new OffsetAndMetadata(1)));
    }

    /** Struct and schemaless records from two topics into two tables, then a tombstone. */
    @Test void writesTopicsIntoTables() throws Exception {
        RecordView<Tuple> people = TestCluster.table("person", PERSON_DDL);
        RecordView<Tuple> orders = TestCluster.table("orders",
            "CREATE TABLE IF NOT EXISTS orders (id BIGINT PRIMARY KEY, amount DECIMAL(10, 2), item VARCHAR)");

        // The pair string splits on its comma into the regex ^kafka_(.*)$ and the replacement $1.
        // Topic kafka_orders thus maps to table orders, while person, which does not match, stays
        // person.
        RenvaNoSinkTask task = TestCluster.startTask(new ArrayList<>(), "topicToTableNameRegexPair", "^kafka_(.*)$,$1");

        // A schemaless order: amount is the string "12.5", which DECIMAL accepts by parsing, and
        // id 7L fits BIGINT.
        task.put(List.of(person("person", 1, "Ann", 0), person("person", 2, "Bob", 1),
            new SinkRecord("kafka_orders", 0, null, null, null, Map.of("id", 7L, "amount", "12.5", "item", "pen"), 0)));
        commit(task, "person", "kafka_orders");

        assertEquals("Bob", people.get(null, Tuple.create().set("id", 2)).stringValue("name"));
        // compareTo ignores scale; the DECIMAL(10, 2) column returns 12.50, which equals would not
        // match against 12.5.
        assertEquals(0, new BigDecimal("12.5").compareTo(orders.get(null, Tuple.create().set("id", 7L)).decimalValue("amount")));

        // Key 2 with a null value is a tombstone. Afterwards row 2 must be gone while row 1 stays.
        task.put(List.of(new SinkRecord("person", 0, Schema.INT32_SCHEMA, 2, null, null, 2)));
        commit(task, "person");
        task.stop();

        assertNull(people.get(null, Tuple.create().set("id", 2)));
        assertEquals("Ann", people.get(null, Tuple.create().set("id", 1)).stringValue("name"));
    }

    /** Records go through the receiver; one it fails goes to the dead letter queue. */
    @Test void streamsThroughReceiver() throws Exception {
        TestCluster.table("person", PERSON_DDL);
        RecordView<Tuple> received = TestCluster.table("received",
            "CREATE TABLE IF NOT EXISTS received (id BIGINT PRIMARY KEY, topic VARCHAR, name VARCHAR(3))");

        List<SinkRecord> reported = new ArrayList<>();
        // With a receiver class set, records go to Receiver rather than straight into person.
        // ON_PUT sends each put out, and DEAD_LETTER_QUEUE collects failures into reported.
        RenvaNoSinkTask task = TestCluster.startTask(reported, "flushMode", "ON_PUT", "errorHandlingPolicy", "DEAD_LETTER_QUEUE",
            "igniteStreamerReceiverClassName", Receiver.class.getName());

        task.put(List.of(person("person", 5, "Eve", 40)));
        // "Frank" has five characters but received.name is VARCHAR(3), so the receiver's write for
        // offset 41 fails and that record is expected among the reported ones.
        task.put(List.of(person("person", 6, "Frank", 41)));
        task.stop();

        // Receiver keys rows by Kafka offset, so Eve's record at offset 40 is looked up as a long.
        Tuple row = received.get(null, Tuple.create().set("id", 40L));

        assertEquals("person/Eve", row.stringValue("topic") + "/" + row.stringValue("name"));
        assertEquals(41, reported.get(0).kafkaOffset());
    }

    /** A record whose field has the wrong type under each error policy. */
    @Test void errorPolicies() throws Exception {
        RecordView<Tuple> people = TestCluster.table("person", PERSON_DDL);
        // The first record puts integer 42 into the VARCHAR name column, a type mismatch. The
        // second record is valid.
        List<SinkRecord> batch = List.of(new SinkRecord("person", 0, null, null, null, Map.of("id", 11, "name", 42), 0),
            person("person", 12, "Kim", 1));

        // Under LOG_ONLY the bad id 11 is skipped and id 12 is still written.
        RenvaNoSinkTask task = TestCluster.startTask(new ArrayList<>(), "errorHandlingPolicy", "LOG_ONLY", "flushMode", "ON_PUT");
        task.put(batch);
        task.stop();

        assertNull(people.get(null, Tuple.create().set("id", 11)));
        assertEquals("Kim", people.get(null, Tuple.create().set("id", 12)).stringValue("name"));

        List<SinkRecord> reported = new ArrayList<>();
        // Flush mode is left at ON_COMMIT here, and only the reported list is checked: it must
        // hold exactly the bad record.
        task = TestCluster.startTask(reported, "errorHandlingPolicy", "DEAD_LETTER_QUEUE");
        task.put(batch);
        task.stop();

        assertEquals(List.of(batch.get(0)), reported);

        // No policy given means the default STOP_TASK, so put must throw ConnectException.
        RenvaNoSinkTask failing = TestCluster.startTask(new ArrayList<>());

        assertThrows(ConnectException.class, () -> failing.put(batch));
        failing.stop();
    }

    /**
     * Receiver the user deploys: writes each record's offset, topic and value name into table RECEIVED.
     */
    public static class Receiver implements DataStreamerReceiver<Tuple, Tuple, Void> {
        /** {@inheritDoc} */
        @Override public CompletableFuture<List<Void>> receive(List<Tuple> page, DataStreamerReceiverContext ctx, Tuple arg) {
            // Each page item is read the way convertForReceiver lays out a payload: offset is a
            // long, and value is a nested tuple whose lower-case field names were quoted.
            for (Tuple rec : page) {
                ctx.ignite().tables().table("received").recordView().upsert(null, Tuple.create()
                    .set("id", rec.longValue("offset"))
                    .set("topic", arg.stringValue("topic"))
                    .set("name", rec.<Tuple>value("value").stringValue("\"name\"")));
            }

            return null;
        }
    }
}
