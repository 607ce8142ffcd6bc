package org.renvano.kafka.sink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite.IgniteServer;
import org.apache.ignite.InitParameters;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.table.RecordView;
import org.apache.ignite.table.Tuple;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.metrics.PluginMetrics;
import org.apache.kafka.connect.sink.ErrantRecordReporter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;

/**
 * One embedded node on loopback for the whole test JVM, and the task context a worker would hand in.
 */
final class TestCluster implements SinkTaskContext {
    /** Client address of the node. */
    static final String ADDRESS = "127.0.0.1:10811";

    /** Client. */
    private static IgniteClient client;

    /** Records given to the errant record reporter. */
    final List<SinkRecord> reported = new ArrayList<>();

    /** @return Client of the started node. */
    static synchronized IgniteClient client() throws Exception {
        if (client == null) {
            Path dir = Files.createTempDirectory("renvano-node");
            Path cfg = Files.writeString(dir.resolve("ignite-config.conf"), "ignite { network { port: 3355, "
                + "nodeFinder.netClusterNodes: [\"127.0.0.1:3355\"] }, clientConnector.port: 10811, rest.port: 10311 }");
            IgniteServer node = IgniteServer.start("node", cfg, dir.resolve("work"));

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

    /** @return Task of the connector, started with its first task config. */
    static RenvaNoSinkTask startTask(SinkTaskContext ctx, Map<String, String> props) throws Exception {
        RenvaNoSinkConnector connector = new RenvaNoSinkConnector();

        connector.start(props);

        RenvaNoSinkTask task = (RenvaNoSinkTask)connector.taskClass().getDeclaredConstructor().newInstance();

        task.initialize(ctx);
        task.start(connector.taskConfigs(1).get(0));

        return task;
    }

    /** {@inheritDoc} */
    @Override public ErrantRecordReporter errantRecordReporter() {
        return (rec, err) -> {
            reported.add(rec);

            return CompletableFuture.completedFuture(null);
        };
    }

    /** {@inheritDoc} */
    @Override public Map<String, String> configs() {
        return Map.of();
    }

    /** {@inheritDoc} */
    @Override public void offset(Map<TopicPartition, Long> offsets) {
    }

    /** {@inheritDoc} */
    @Override public void offset(TopicPartition tp, long offset) {
    }

    /** {@inheritDoc} */
    @Override public void timeout(long timeoutMs) {
    }

    /** {@inheritDoc} */
    @Override public Set<TopicPartition> assignment() {
        return Set.of();
    }

    /** {@inheritDoc} */
    @Override public void pause(TopicPartition... partitions) {
    }

    /** {@inheritDoc} */
    @Override public void resume(TopicPartition... partitions) {
    }

    /** {@inheritDoc} */
    @Override public void requestCommit() {
    }

    /** {@inheritDoc} */
    @Override public PluginMetrics pluginMetrics() {
        return null;
    }
}
