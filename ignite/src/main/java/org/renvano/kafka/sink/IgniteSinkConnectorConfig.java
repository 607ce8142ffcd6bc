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
        .define("igniteCfg", Type.STRING, Importance.HIGH, "Path or URL of the client node's Spring XML")
        .define("topicToCacheMapper", Type.STRING, null, Importance.MEDIUM, "TopicToCacheMapper class; none names the cache as the topic")
        .define("cacheFilter", Type.STRING, null, Importance.MEDIUM, "Predicate<CacheEntry> class that keeps the entries it accepts")
        .define("streamReceiver", Type.STRING, null, Importance.LOW, "StreamReceiver class of the data streamers")
        .define("shallProcessUpdates", Type.BOOLEAN, true, Importance.MEDIUM, "Whether an existing value is overwritten")
        .define("keyPolicy", Type.STRING, SinkRecordParser.KeyPolicy.RECORD_KEY.name(),
            ConfigDef.ValidString.in("RECORD_KEY", "VALUE_FIELDS"), Importance.MEDIUM, "RECORD_KEY or VALUE_FIELDS")
        .define("keyFields", Type.LIST, List.of(), Importance.MEDIUM, "Value fields of the key under VALUE_FIELDS")
        .define("errorHandlingPolicy", Type.STRING, SinkErrorHandlingPolicy.LOG_ONLY.name(),
            ConfigDef.ValidString.in("LOG_ONLY", "STOP_TASK"), Importance.MEDIUM, "LOG_ONLY or STOP_TASK");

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
