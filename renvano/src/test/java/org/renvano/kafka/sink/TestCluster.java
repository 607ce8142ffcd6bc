/*
 * Starts one embedded node per test JVM and shares one client to it, through which tests create
 * tables by running DDL. startTask builds a sink task the way a worker would: it starts the
 * connector with the given settings, creates the task from the connector's task class, initializes
 * it with a proxied context and starts it with the connector's first task config. Records the task
 * reports as errant are added to the caller's list.
 */
package org.renvano.kafka.sink;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite.IgniteServer;
import org.apache.ignite.InitParameters;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.table.RecordView;
import org.apache.ignite.table.Tuple;
import org.apache.kafka.connect.sink.ErrantRecordReporter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;

/**
 * One embedded node on loopback for the whole test JVM, and the task context a worker would hand in.
 */
final class TestCluster {
    /** Client address of the node. */
    static final String ADDRESS = "127.0.0.1:10811";

    /** Client. */
    private static IgniteClient client;

    /** @return Client of the started node. */
    static synchronized IgniteClient client() throws Exception {
        // The synchronized null check means only the first call starts and initializes the node;
        // later calls return the same client, so the client port in the config must match ADDRESS.
        if (client == null) {
            Path dir = Files.createTempDirectory("renvano-node");
            Path cfg = Files.writeString(dir.resolve("ignite-config.conf"), "ignite { network { port: 3355, "
                + "nodeFinder.netClusterNodes: [\"127.0.0.1:3355\"] }, clientConnector.port: 10811, rest.port: 10311 }");
            IgniteServer node = IgniteServer.start("node", cfg, dir.resolve("work"));

            // The node is initialized as its own metastorage node, which is needed before the
            // client can use tables.
            node.initCluster(InitParameters.builder().metaStorageNodes(node).clusterName("test").build());
            client = IgniteClient.builder().addresses(ADDRESS).build();
        }

        return client;
    }

    /** @return Record view of the table, after running the DDL. */
    static RecordView<Tuple> table(String name, String ddl) throws Exception {
        client().sql().executeScript(ddl);

        return client().tables().table(name).recordView();
    }

    /** @return Started task with these settings; reported records go to the list. */
    static RenvaNoSinkTask startTask(List<SinkRecord> reported, String... kv) throws Exception {
        Map<String, String> props = new HashMap<>(Map.of("addresses", ADDRESS));

        // kv holds alternating keys and values, so ("a","1","b","2") sets a=1 and b=2; a key given
        // here replaces the default addresses.
        for (int i = 0; i < kv.length; i += 2)
            props.put(kv[i], kv[i + 1]);

        ErrantRecordReporter reporter = (rec, err) -> {
            reported.add(rec);

            // The future is already complete, so the task never waits on reporting.
            return CompletableFuture.completedFuture(null);
        };

        RenvaNoSinkConnector connector = new RenvaNoSinkConnector();

        connector.start(props);

        RenvaNoSinkTask task = (RenvaNoSinkTask)connector.taskClass().getDeclaredConstructor().newInstance();

        // The proxy answers only errantRecordReporter; every other context method returns null.
        task.initialize((SinkTaskContext)Proxy.newProxyInstance(TestCluster.class.getClassLoader(),
            new Class<?>[] {SinkTaskContext.class}, (proxy, method, args) -> method.getName().equals("errantRecordReporter") ? reporter : null));
        task.start(connector.taskConfigs(1).get(0));

        return task;
    }
}
