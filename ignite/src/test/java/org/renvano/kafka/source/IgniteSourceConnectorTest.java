/*
 * Runs IgniteSourceConnector end to end against the TestGrid server node. start() builds task
 * configs and starts each task with a proxied task context. poll() loops until enough records
 * arrive and copies each record's source offset into stored, as a worker commit would. Tasks
 * started later read those offsets back through the proxy, which is what the restart,
 * FULL_SNAPSHOT, BACKLOG and initial-load cases rely on. stopAll() runs after each test and also
 * mid-test to stop the tasks before a restart.
 */
package org.renvano.kafka.source;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.renvano.kafka.TestGrid;
import org.renvano.kafka.stubs.BacklogWriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The source job as Kafka Connect runs it: connector, task configs, tasks, client node, server node.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class IgniteSourceConnectorTest {
    /** Offsets the worker has committed, by source partition. */
    private final Map<Map<String, String>, Map<String, Object>> stored = new HashMap<>();

    /** Task context of the worker, whose offset reader answers the stored offsets. */
    private final SourceTaskContext ctx = (SourceTaskContext)Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {SourceTaskContext.class, OffsetStorageReader.class}, (proxy, method, args) -> {
            // The proxy implements both interfaces, so offsetStorageReader() hands back the proxy
            // itself. Any other call is answered as a lookup with a collection of partitions as
            // its first argument.
            if (method.getName().equals("offsetStorageReader"))
                return proxy;

            // Every partition asked for gets an entry; one that was never stored maps to null.
            Map<Object, Object> res = new HashMap<>();

            ((Collection<?>)args[0]).forEach(p -> res.put(p, stored.get(p)));

            return res;
        });

    /** Tasks started. */
    private final List<IgniteSourceTask> tasks = new ArrayList<>();

    /** @return Tasks of the connector over the caches, with the client XML and these settings. */
    private List<IgniteSourceTask> start(int maxTasks, String caches, String... kv) {
        // The props name the client XML as igniteCfg, and building them starts the server node.
        Map<String, String> props = TestGrid.props(kv);
        IgniteSourceConnector connector = new IgniteSourceConnector();

        props.put("caches", caches);
        // A short poll interval lets the busy loop in poll() turn over quickly.
        props.put("pollInterval", "50");
        connector.start(props);

        // One task is started per config; with maxTasks 2 and two caches, the tests expect task 0
        // to own src_a and task 1 to own src_b.
        List<IgniteSourceTask> res = connector.taskConfigs(maxTasks).stream().map(cfg -> {
            IgniteSourceTask task = new IgniteSourceTask();

            // initialize() must come before start() so the task can read stored offsets while it
            // starts.
            task.initialize(ctx);
            task.start(cfg);

            return task;
        }).collect(Collectors.toList());

        tasks.addAll(res);

        return res;
    }

    /** @return At least n records, their offsets stored as the worker commits them. */
    @SuppressWarnings("unchecked")
    private List<SourceRecord> poll(IgniteSourceTask task, int n) throws Exception {
        List<SourceRecord> res = new ArrayList<>();

        // The loop may return more than n records if one batch overshoots. It has no timeout of
        // its own, so a hang is ended by the class-level 60-second @Timeout.
        while (res.size() < n) {
            for (SourceRecord rec : task.poll()) {
                res.add(rec);
                // A later record overwrites an earlier one for the same partition, so stored holds
                // the last offset of each cache.
                stored.put((Map<String, String>)rec.sourcePartition(), (Map<String, Object>)rec.sourceOffset());
            }
        }

        return res;
    }

    /** @return Key to value of the records, structs as their name field. */
    private static Map<Object, Object> values(List<SourceRecord> recs) {
        Map<Object, Object> res = new HashMap<>();

        // Records with the same key overwrite each other, and tombstones map to null.
        recs.forEach(r -> res.put(r.key(), r.value() instanceof Struct ? ((Struct)r.value()).get("name") : r.value()));

        return res;
    }

    /** Stops the tasks started. */
    @AfterEach void stopAll() {
        tasks.forEach(IgniteSourceTask::stop);
        // Clearing the list keeps a later stopAll() in the same test from stopping these tasks
        // again.
        tasks.clear();
    }

    /** @return Cache on the server with binary persons under the keys. */
    private static IgniteCache<Object, Object> persons(String name, int... keys) {
        Ignite srv = TestGrid.server();
        IgniteCache<Object, Object> cache = TestGrid.cache(name);

        // Each key k gets a "Human" binary object with name "p"+k and age k, so key 4 yields name
        // "p4" and age 4.
        for (int k : keys)
            cache.put(k, srv.binary().builder("Human").setField("name", "p" + k).setField("age", k).build());

        return cache;
    }

    /** Existing entries of two caches first, then changes, with mapped topics, schemas and tombstones. */
    @Test void sendsCachesToTopics() throws Exception {
        IgniteCache<Object, Object> a = persons("src_a", 1, 2);

        persons("src_b", 3);

        List<IgniteSourceTask> two = start(2, "src_a,src_b", "shallLoadInitialData", "true",
            "cacheToTopicMapper", Prefix.class.getName());

        assertEquals(Map.of(1, "p1", 2, "p2"), values(poll(two.get(0), 2)));
        assertEquals(Map.of(3, "p3"), values(poll(two.get(1), 1)));

        // The put and the removal may arrive in either order, so the next lines pick the records
        // out by key.
        persons("src_a", 4);
        a.remove(1);

        List<SourceRecord> recs = poll(two.get(0), 2);
        SourceRecord put = recs.get(0).key().equals(4) ? recs.get(0) : recs.get(1);
        SourceRecord removal = recs.get(0) == put ? recs.get(1) : recs.get(0);

        // Topic "kafka_src_a" comes from Prefix, and the schema name comes from the binary type.
        assertEquals(List.of("kafka_src_a", "Human", 4, 1), List.of(put.topic(), put.valueSchema().name(),
            ((Struct)put.value()).get("age"), removal.key()));
        assertNull(removal.value());
        assertNull(removal.valueSchema());
    }

    /** Schemaless maps; a type that gains a field; validation under each error policy; enums. */
    @Test void recordValues() throws Exception {
        persons("plain", 1);

        SourceRecord plain = poll(start(1, "plain", "isSchemaless", "true", "shallLoadInitialData", "true").get(0), 1).get(0);

        // Schemaless mode sends the binary object as a plain field map.
        assertEquals(Map.of("name", "p1", "age", 1), plain.value());
        assertNull(plain.valueSchema());

        IgniteCache<Object, Object> evolve = TestGrid.cache("evolve");
        IgniteSourceTask task = start(1, "evolve").get(0);
        Ignite srv = TestGrid.server();

        evolve.put(1, srv.binary().builder("Evolve").setField("a", 1).build());
        poll(task, 1);
        // The second put adds field b, and the test expects the record's struct to carry it.
        evolve.put(1, srv.binary().builder("Evolve").setField("a", 2).setField("b", "new").build());

        assertEquals("new", ((Struct)poll(task, 1).get(0).value()).get("b"));

        IgniteCache<Object, Object> checked = TestGrid.cache("checked");

        // With a fixed schema, the value 5 fixes INT32. The entry "x" then fails validation and is
        // skipped under the default error policy, so only 5 and 7 arrive.
        task = start(1, "checked", "isSchemaDynamic", "false", "isEntriesValidationEnabled", "true").get(0);
        checked.put(1, 5);
        checked.put(1, "x");
        checked.put(1, 7);

        assertEquals(List.of(5, 7), poll(task, 2).stream().map(SourceRecord::value).collect(Collectors.toList()));

        // This task finds the stored offset of "checked" from the previous task, so it only sees
        // the two changes below.
        IgniteSourceTask stopping = start(1, "checked", "isSchemaDynamic", "false", "isEntriesValidationEnabled", "true",
            "errorHandlingPolicy", "STOP_TASK").get(0);

        checked.put(2, 1);
        checked.put(2, "x");

        // It asks for three records because only two changes exist, so the loop keeps polling
        // until the failing "x" throws.
        assertThrows(ConnectException.class, () -> poll(stopping, 3));

        // A plain Java enum value is sent under the default NAME policy as "GREEN".
        TestGrid.server().getOrCreateCache("colors").put(1, Color.GREEN);

        assertEquals("GREEN", poll(start(1, "colors", "shallLoadInitialData", "true").get(0), 1).get(0).value());
        // Clearing stored makes the next task treat its start as a first start, so it loads the
        // existing entry again.
        stored.clear();
        // Under ORDINAL, GREEN is sent as its ordinal, 1.
        assertEquals(1, poll(start(1, "colors", "shallLoadInitialData", "true", "enumPolicy", "ORDINAL").get(0), 1).get(0).value());
    }

    /** Expirations are sent only when processExpired is set. */
    @Test void expirations() throws Exception {
        // Entries written through this view expire 300 ms after creation.
        IgniteCache<Object, Object> cache = TestGrid.cache("exp")
            .withExpiryPolicy(new CreatedExpiryPolicy(new Duration(TimeUnit.MILLISECONDS, 300)));
        IgniteSourceTask sending = start(1, "exp", "shallProcessExpired", "true").get(0);
        IgniteSourceTask ignoring = start(1, "exp").get(0);

        cache.put(1, "a");

        // The sending task gets the put and then a tombstone for the expired key 1.
        List<SourceRecord> recs = poll(sending, 2);

        assertEquals(List.of("a", 1), List.of(recs.get(0).value(), recs.get(1).key()));
        assertNull(recs.get(1).value());

        TestGrid.cache("exp").put(2, "marker");

        // The ignoring task gets key 1 and then the marker, with no expiry record between them.
        assertEquals(List.of(1, 2), poll(ignoring, 2).stream().map(SourceRecord::key).collect(Collectors.toList()));
    }

    /** Restarts with stored offsets under NONE, FULL_SNAPSHOT and BACKLOG. */
    @Test void restarts() throws Exception {
        IgniteCache<Object, Object> cache = TestGrid.cache("rs");

        cache.put(1, "a");
        cache.put(2, "b");
        // The first start has no stored offset, so keys 1 and 2 are loaded with offsets 0 and 1.
        poll(start(1, "rs", "shallLoadInitialData", "true").get(0), 2);
        stopAll();

        // shallLoadInitialData is ignored now that an offset is stored, so only the new key 3
        // arrives, with the next offset, 2.
        IgniteSourceTask task = start(1, "rs", "shallLoadInitialData", "true").get(0);

        cache.put(3, "c");

        List<SourceRecord> recs = poll(task, 1);
        assertEquals(List.of(3, 2L), List.of(recs.get(0).key(), recs.get(0).sourceOffset().get("offset")));
        stopAll();

        // FULL_SNAPSHOT reloads all three existing entries despite the stored offset.
        assertEquals(Map.of(1, "a", 2, "b", 3, "c"), values(poll(start(1, "rs", "failoverPolicy", "FULL_SNAPSHOT").get(0), 3)));
        stopAll();

        try (BacklogWriter writer = new BacklogWriter(TestGrid.server(), "backlog", "bl")) {
            IgniteCache<Object, Object> bl = TestGrid.cache("bl");

            bl.put(1, "a");
            bl.put(2, "b");

            assertEquals(Map.of(1, "a", 2, "b"), values(poll(start(1, "bl", "failoverPolicy", "BACKLOG").get(0), 2)));
            stopAll();

            // These changes happen while no task runs, and the BACKLOG restart must deliver them
            // in order: the put of 3, then a tombstone for 1.
            bl.put(3, "c");
            bl.remove(1);

            recs = poll(start(1, "bl", "failoverPolicy", "BACKLOG").get(0), 2);

            assertEquals(List.of(3, 1), List.of(recs.get(0).key(), recs.get(1).key()));
            assertNull(recs.get(1).value());
            stopAll();
        }
    }

    /** Enum of the tests. */
    enum Color {
        /** */
        RED,

        /** */
        GREEN
    }

    /** Prefixes topics with "kafka_". */
    public static class Prefix implements CacheToTopicMapper {
        /** {@inheritDoc} */
        @Override public String map(String cacheName) {
            // This name is given as cacheToTopicMapper, so the topic for src_a becomes
            // kafka_src_a.
            return "kafka_" + cacheName;
        }
    }
}
