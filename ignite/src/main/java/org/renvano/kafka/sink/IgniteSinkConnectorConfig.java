package org.renvano.kafka.sink;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Settings of the Ignite sink connector; each key is its getter's name.
 */
public class IgniteSinkConnectorConfig extends AbstractConfig {
    /** Settings. */
    public static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define("igniteCfg", Type.STRING, Importance.HIGH, "Client node Spring XML")
        .define("topicToCacheMapper", Type.STRING, null, Importance.MEDIUM, "TopicToCacheMapper class")
        .define("cacheFilter", Type.STRING, null, Importance.MEDIUM, "Predicate<CacheEntry> class")
        .define("streamReceiver", Type.STRING, null, Importance.LOW, "StreamReceiver class")
        .define("shallProcessUpdates", Type.BOOLEAN, true, Importance.MEDIUM, "Overwrite existing values")
        .define("keyPolicy", Type.STRING, SinkRecordParser.KeyPolicy.RECORD_KEY.name(),
            Importance.MEDIUM, "RECORD_KEY or VALUE_FIELDS")
        .define("keyFields", Type.LIST, List.of(), Importance.MEDIUM, "Key fields of the value")
        .define("errorHandlingPolicy", Type.STRING, SinkErrorHandlingPolicy.LOG_ONLY.name(),
            Importance.MEDIUM, "LOG_ONLY or STOP_TASK");

    /** @param props Settings. */
    public IgniteSinkConnectorConfig(Map<String, String> props) {
        super(CONFIG_DEF, props);
    }

    /** @return Path of the Spring XML. */
    public String igniteCfg() {
        return getString("igniteCfg");
    }

    /** @return Mapper class, or null. */
    public String topicToCacheMapper() {
        return getString("topicToCacheMapper");
    }

    /** @return Filter class, or null. */
    public String cacheFilter() {
        return getString("cacheFilter");
    }

    /** @return Stream receiver class, or null. */
    public String streamReceiver() {
        return getString("streamReceiver");
    }

    /** @return Whether the streamers overwrite existing values. */
    public boolean shallProcessUpdates() {
        return getBoolean("shallProcessUpdates");
    }

    /** @return Key policy. */
    public SinkRecordParser.KeyPolicy keyPolicy() {
        return SinkRecordParser.KeyPolicy.valueOf(getString("keyPolicy"));
    }

    /** @return Key fields. */
    public List<String> keyFields() {
        return getList("keyFields");
    }

    /** @return Error handling policy. */
    public SinkErrorHandlingPolicy errorHandlingPolicy() {
        return SinkErrorHandlingPolicy.valueOf(getString("errorHandlingPolicy"));
    }
}
