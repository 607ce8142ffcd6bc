package org.renvano.kafka.sink;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.stream.StreamReceiver;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.IllegalWorkerStateException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.jupiter.api.Test;
import org.renvano.kafka.CacheEntry;
import org.renvano.kafka.TestGrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The sink job as Kafka Connect runs it: connector, task config, task, client node, server node.
 */
class IgniteSinkConnectorTest {
    /** Person value schema. */
    private static final Schema PERSON = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA)
        .field("name", Schema.STRING_SCHEMA).build();

    /** @return Task started through the connector with the client XML and these settings. */
    private static IgniteSinkTask start(String... kv) throws Exception {
        IgniteSinkConnector connector = new IgniteSinkConnector();

        connector.start(TestGrid.props(kv));

        IgniteSinkTask task = (IgniteSinkTask)connector.taskClass().getDeclaredConstructor().newInstance();

        task.start(connector.taskConfigs(1).get(0));

        return task;
    }

    /** @return Schemaless record. */
    private static SinkRecord rec(String topic, Object key, Object val) {
        return new SinkRecord(topic, 0, null, key, null, val, 0);
    }

    /** @return Name field of the binary value under the key. */
    private static String name(String cache, Object key) {
        BinaryObject val = (BinaryObject)TestGrid.cache(cache).get(key);

        return val == null ? null : val.field("name");
    }

    /** Struct and Map values from two topics, keys from the record key and from value fields, and a removal. */
    @Test void writesTopicsIntoCaches() throws Exception {
        IgniteSinkTask task = start();
        IgniteSinkTask byFields = start("keyPolicy", "VALUE_FIELDS", "keyFields", "code");

        task.put(List.of(new SinkRecord("person", 0, null, 1, PERSON, new Struct(PERSON).put("id", 1).put("name", "Ann"), 0),
            new SinkRecord("person", 0, null, 2, PERSON, new Struct(PERSON).put("id", 2).put("name", "Bob"), 1),
            rec("city", "osl", Map.of("name", "Oslo", "geo", Map.of("lat", 59.9)))));
        byFields.put(List.of(rec("country", null, Map.of("code", "NO", "name", "Norway"))));
        task.put(List.of(rec("person", 2, null)));

        assertEquals("Ann", name("person", 1));
        assertNull(name("person", 2));
        assertEquals(59.9, TestGrid.cache("city").<String, BinaryObject>withKeepBinary().get("osl").<BinaryObject>field("geo")
            .<Double>field("lat"));
        assertEquals("city", ((BinaryObject)TestGrid.cache("city").get("osl")).type().typeName());
        assertEquals("Norway", name("country", "NO"));

        byFields.stop();
        task.stop();
    }

    /** The filter drops records, a throwing one only its record; a receiver writes instead of the cache. */
    @Test void filterAndReceiver() throws Exception {
        IgniteSinkTask task = start("cacheFilter", NoDrop.class.getName(), "streamReceiver", Receiver.class.getName());

        task.put(List.of(rec("f", 1, Map.of("name", "drop")), rec("f", 2, Map.of("name", "boom")),
            rec("f", 3, Map.of("name", "keep"))));
        task.stop();

        IgniteCache<Object, Object> cache = TestGrid.cache("f");

        assertEquals(List.of(false, false, "via receiver"), List.of(cache.containsKey(1), cache.containsKey(2), cache.get(3)));
    }

    /** Without processing updates an existing value stays. */
    @Test void keepsExistingValue() throws Exception {
        TestGrid.cache("keep").put(1, "old");

        IgniteSinkTask task = start("shallProcessUpdates", "false");

        task.put(List.of(rec("keep", 1, "new"), rec("keep", 2, "new")));
        task.stop();

        assertEquals(List.of("old", "new"), List.of(TestGrid.cache("keep").get(1), TestGrid.cache("keep").get(2)));
    }

    /** LOG_ONLY skips a record that cannot be parsed; STOP_TASK stops the task. */
    @Test void errorPolicies() throws Exception {
        List<SinkRecord> batch = List.of(rec("err", null, Map.of("name", "no id")), rec("err", null, Map.of("id", 4, "name", "Dan")));
        IgniteSinkTask task = start("keyPolicy", "VALUE_FIELDS", "keyFields", "id");

        task.put(batch);
        task.stop();

        assertEquals("Dan", name("err", 4));

        IgniteSinkTask stopping = start("keyPolicy", "VALUE_FIELDS", "keyFields", "id", "errorHandlingPolicy", "STOP_TASK");

        assertThrows(IllegalWorkerStateException.class, () -> stopping.put(batch));
        stopping.stop();
    }

    /** A lost cluster is retriable, and the task writes again through new streamers once the node is back. */
    @Test void clusterFaultIsRetriable() throws Exception {
        IgniteSinkTask task = start();

        task.put(List.of(rec("fault", 1, "a")));
        TestGrid.stopServer();

        assertThrows(RetriableException.class, () -> task.put(List.of(rec("fault", 2, "b"))));

        TestGrid.server();

        for (int i = 0; TestGrid.cache("fault").get(3) == null; i++) {
            try {
                task.put(List.of(rec("fault", 3, "c")));
            }
            catch (RetriableException e) {
                if (i == 60)
                    throw e;

                Thread.sleep(500);
            }
        }

        task.stop();
    }

    /** Drops "drop" and throws on "boom". */
    public static class NoDrop implements Predicate<CacheEntry> {
        /** {@inheritDoc} */
        @Override public boolean test(CacheEntry e) {
            String name = ((BinaryObject)e.getValue()).field("name");

            if ("boom".equals(name))
                throw new IllegalStateException("boom");

            return !"drop".equals(name);
        }
    }

    /** Writes a marker instead of the value. */
    public static class Receiver implements StreamReceiver<Object, Object> {
        /** {@inheritDoc} */
        @Override public void receive(IgniteCache<Object, Object> cache, Collection<Map.Entry<Object, Object>> entries) {
            entries.forEach(e -> cache.put(e.getKey(), "via receiver"));
        }
    }
}
