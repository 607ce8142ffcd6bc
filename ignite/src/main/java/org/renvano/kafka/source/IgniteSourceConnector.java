/*
 * Validates the settings on start and splits the configured caches among the tasks. Each task
 * config copies the settings, with caches naming only that task's share. The smaller of maxTasks
 * and the cache count sets the task count, so no share is empty.
 */
package org.renvano.kafka.source;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.renvano.kafka.Version;

/**
 * Source connector that sends cache changes to Kafka topics; Kafka Connect starts it from {@code plugin.path}.
 */
public class IgniteSourceConnector extends SourceConnector {
    /** Settings. */
    private Map<String, String> props;

    /** {@inheritDoc} */
    @Override public void start(Map<String, String> props) {
        new IgniteSourceTaskConfig(props);

        this.props = props;
    }

    /** {@inheritDoc} */
    @Override public Class<? extends Task> taskClass() {
        return IgniteSourceTask.class;
    }

    /** {@inheritDoc} */
    @Override public List<Map<String, String>> taskConfigs(int maxTasks) {
        List<String> caches = new IgniteSourceTaskConfig(props).caches();

        // Contiguous groups of near-equal size: caches a,b,c,d,e with maxTasks 2 give a,b,c and
        // d,e.
        return ConnectorUtils.groupPartitions(caches, Math.min(maxTasks, caches.size())).stream().map(share -> {
            // A fresh copy per task, so replacing caches leaves props and the other tasks' maps
            // unchanged.
            Map<String, String> taskProps = new HashMap<>(props);

            taskProps.put("caches", String.join(",", share));

            return taskProps;
        }).collect(Collectors.toList());
    }

    /** {@inheritDoc} */
    @Override public void stop() {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public ConfigDef config() {
        return IgniteSourceTaskConfig.CONFIG_DEF;
    }

    /** {@inheritDoc} */
    @Override public String version() {
        return Version.getVersion();
    }
}
