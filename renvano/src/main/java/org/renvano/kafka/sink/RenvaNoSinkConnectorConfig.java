/*
 * Declares the connector's settings and reads them back as typed values. AbstractConfig parses the
 * raw map against CONFIG_DEF and fills in defaults. Each getter then reads one key and turns it
 * into the form the task needs: an enum, a client builder, a list or deployment units. The
 * streamer defaults are taken from DataStreamerOptions.DEFAULT, so an unset streamer setting
 * matches the client's own default.
 */
package org.renvano.kafka.sink;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.deployment.DeploymentUnit;
import org.apache.ignite.table.DataStreamerOptions;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of the RenvaNo sink connector; each key is its getter's name.
 */
public final class RenvaNoSinkConnectorConfig extends AbstractConfig {
    /** Streamer defaults. */
    private static final DataStreamerOptions DFLT = DataStreamerOptions.DEFAULT;

    /** Settings. */
    public static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define("addresses", Type.LIST, Importance.HIGH, "Cluster client addresses, host:port")
        .define("topicToTableNameRegexPair", Type.LIST, List.of(), Importance.MEDIUM,
            "Regex and replacement from topic to table name")
        .define("flushMode", Type.STRING, FlushMode.ON_COMMIT.name(), Importance.MEDIUM, "ON_PUT or ON_COMMIT")
        .define("errorHandlingPolicy", Type.STRING, ErrorHandlingPolicy.STOP_TASK.name(),
            Importance.MEDIUM, "STOP_TASK, LOG_ONLY or DEAD_LETTER_QUEUE")
        .define("unmappedFieldPolicy", Type.STRING, UnmappedFieldPolicy.FAIL.name(),
            Importance.MEDIUM, "FAIL or IGNORE")
        .define("nestedStructMode", Type.STRING, NestedStructMode.REJECT.name(),
            Importance.MEDIUM, "REJECT or FLATTEN")
        .define("nestedStructConcatSeparator", Type.STRING, "_", Importance.LOW, "Flattened name separator")
        .define("dropKeyFields", Type.LIST, List.of(), Importance.LOW, "Key fields to drop")
        .define("dropValueFields", Type.LIST, List.of(), Importance.LOW, "Value fields to drop")
        .define("retryBackoff", Type.INT, 3000, Importance.LOW, "Retry backoff, ms")
        .define("igniteStreamerPageSize", Type.INT, DFLT.pageSize(), Importance.LOW, "Streamer page size")
        .define("igniteStreamerRetryLimit", Type.INT, DFLT.retryLimit(), Importance.LOW, "Streamer retry limit")
        .define("igniteStreamerAutoFlushInterval", Type.INT, DFLT.autoFlushInterval(), Importance.LOW,
            "Streamer flush interval, ms")
        .define("igniteStreamerParallelOps", Type.INT, DFLT.perPartitionParallelOperations(), Importance.LOW,
            "Streamer parallel operations")
        .define("igniteStreamerReceiverClassName", Type.STRING, null, Importance.LOW,
            "Receiver class")
        .define("igniteStreamerReceiverDeploymentUnits", Type.LIST, List.of(), Importance.LOW,
            "Receiver units, name:version");

    /**
     * @param props Settings.
     */
    public RenvaNoSinkConnectorConfig(Map<String, String> props) {
        // Parsing and defaulting happen here. A key declared without a default, such as addresses,
        // must be present or AbstractConfig throws ConfigException.
        super(CONFIG_DEF, props);
    }

    /** @return Client builder with the configured addresses. */
    public IgniteClient.Builder clientBuilder() {
        // LIST values are split on commas, so "a:10800,b:10800" yields two addresses, passed to
        // the builder as an array.
        return IgniteClient.builder().addresses(getList("addresses").toArray(String[]::new));
    }

    /** @return Regex and replacement, or an empty list. */
    public List<String> topicToTableNameRegexPair() {
        // The list comes from one comma-separated string, so "^kafka_(.*)$,$1" gives the regex and
        // its replacement. An empty list makes TopicTableNameConverter keep topic names unchanged.
        return getList("topicToTableNameRegexPair");
    }

    /** @return Flush mode. */
    public FlushMode flushMode() {
        // The name must match an enum constant exactly, case included. CONFIG_DEF declares no
        // validator for it, so an unknown name passes the constructor and fails here with
        // IllegalArgumentException when first read.
        return FlushMode.valueOf(getString("flushMode"));
    }

    /** @return Error handling policy. */
    public ErrorHandlingPolicy errorHandlingPolicy() {
        return ErrorHandlingPolicy.valueOf(getString("errorHandlingPolicy"));
    }

    /** @return Unmapped field policy. */
    public UnmappedFieldPolicy unmappedFieldPolicy() {
        return UnmappedFieldPolicy.valueOf(getString("unmappedFieldPolicy"));
    }

    /** @return Nested struct mode. */
    public NestedStructMode nestedStructMode() {
        return NestedStructMode.valueOf(getString("nestedStructMode"));
    }

    /** @return Separator of flattened field names. */
    public String nestedStructConcatSeparator() {
        return getString("nestedStructConcatSeparator");
    }

    /** @return Key fields to drop. */
    public List<String> dropKeyFields() {
        return getList("dropKeyFields");
    }

    /** @return Value fields to drop. */
    public List<String> dropValueFields() {
        return getList("dropValueFields");
    }

    /** @return Retry backoff, ms. */
    public int retryBackoff() {
        return getInt("retryBackoff");
    }

    /** @return Streamer page size. */
    public int igniteStreamerPageSize() {
        return getInt("igniteStreamerPageSize");
    }

    /** @return Streamer retry limit. */
    public int igniteStreamerRetryLimit() {
        return getInt("igniteStreamerRetryLimit");
    }

    /** @return Streamer auto flush interval, ms. */
    public int igniteStreamerAutoFlushInterval() {
        return getInt("igniteStreamerAutoFlushInterval");
    }

    /** @return Streamer parallel operations per partition. */
    public int igniteStreamerParallelOps() {
        return getInt("igniteStreamerParallelOps");
    }

    /** @return Receiver class name, or null. */
    @Nullable
    public String igniteStreamerReceiverClassName() {
        // The declared default is null, which stands for no receiver class configured.
        return getString("igniteStreamerReceiverClassName");
    }

    /** @return Receiver deployment units. */
    public List<DeploymentUnit> igniteStreamerReceiverDeploymentUnits() {
        // Each entry is split at its first colon only. "unit:1.0.0" gives name unit and version
        // 1.0.0, while a bare "unit" gets version "latest".
        return getList("igniteStreamerReceiverDeploymentUnits").stream()
            .map(u -> u.split(":", 2))
            .map(u -> new DeploymentUnit(u[0], u.length > 1 ? u[1] : "latest"))
            .collect(Collectors.toList());
    }
}
