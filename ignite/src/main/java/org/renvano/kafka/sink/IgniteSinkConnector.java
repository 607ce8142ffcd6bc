/*
 * Checks the settings against the sink definition when Connect starts the connector, keeps them,
 * and gives every one of the maxTasks task configs that same map, so the tasks differ only in the
 * topic partitions Connect assigns them.
 */
package org.renvano.kafka.sink;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.renvano.kafka.Version;

/**
 * Sink connector that writes Kafka topics into caches; Kafka Connect starts it from {@code plugin.path}.
 */
public class IgniteSinkConnector extends SinkConnector {
    /** Settings. */
    private Map<String, String> props;

    /** {@inheritDoc} */
    @Override public void start(Map<String, String> props) {
        // Built only for its check: a missing igniteCfg or a mistyped value throws here and fails
        // the start.
        new IgniteSinkConnectorConfig(props);

        this.props = props;
    }

    /** {@inheritDoc} */
    @Override public Class<? extends Task> taskClass() {
        return IgniteSinkTask.class;
    }

    /** {@inheritDoc} */
    @Override public List<Map<String, String>> taskConfigs(int maxTasks) {
        // With maxTasks 3 the list holds the one map three times.
        return Collections.nCopies(maxTasks, props);
    }

    /** {@inheritDoc} */
    @Override public void stop() {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public ConfigDef config() {
        return IgniteSinkConnectorConfig.CONFIG_DEF;
    }

    /** {@inheritDoc} */
    @Override public String version() {
        return Version.getVersion();
    }
}
