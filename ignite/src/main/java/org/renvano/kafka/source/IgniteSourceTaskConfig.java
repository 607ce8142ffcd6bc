package org.renvano.kafka.source;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Settings of the Ignite source connector and its tasks; each key is its getter's name.
 */
public class IgniteSourceTaskConfig extends AbstractConfig {
    /** Settings. */
    public static final ConfigDef CONFIG_DEF = new ConfigDef()
        .define("igniteCfg", Type.STRING, Importance.HIGH, "Client node Spring XML")
        .define("caches", Type.LIST, Importance.HIGH, "Caches")
        .define("cacheToTopicMapper", Type.STRING, null, Importance.MEDIUM, "CacheToTopicMapper class")
        .define("cacheFilter", Type.STRING, null, Importance.MEDIUM, "Predicate<CacheEntry> class")
        .define("failoverPolicy", Type.STRING, "NONE", Importance.MEDIUM, "NONE, FULL_SNAPSHOT or BACKLOG")
        .define("backlogCacheName", Type.STRING, "backlog", Importance.LOW, "Backlog cache")
        .define("shallLoadInitialData", Type.BOOLEAN, false, Importance.MEDIUM, "Send existing entries")
        .define("shallProcessRemovals", Type.BOOLEAN, true, Importance.MEDIUM, "Send removals")
        .define("shallProcessExpired", Type.BOOLEAN, false, Importance.MEDIUM, "Send expirations")
        .define("isSchemaless", Type.BOOLEAN, false, Importance.MEDIUM, "No schemas")
        .define("isSchemaDynamic", Type.BOOLEAN, true, Importance.MEDIUM, "Schema per entry")
        .define("isSchemaCacheEnabled", Type.BOOLEAN, true, Importance.LOW, "Keep derived schemas")
        .define("isEntriesValidationEnabled", Type.BOOLEAN, false, Importance.LOW, "Validate values")
        .define("nullabilityPolicy", Type.STRING, "OPTIONAL", Importance.LOW, "OPTIONAL or REQUIRED")
        .define("enumPolicy", Type.STRING, "NAME", Importance.LOW,
            "NAME or ORDINAL")
        .define("errorHandlingPolicy", Type.STRING, "LOG_ONLY", Importance.MEDIUM, "LOG_ONLY or STOP_TASK")
        .define("batchSize", Type.INT, 1000, Importance.LOW, "Poll batch size")
        .define("pollInterval", Type.LONG, 500L, Importance.LOW, "Poll interval, ms");

    /** @param props Settings. */
    public IgniteSourceTaskConfig(Map<String, String> props) {
        super(CONFIG_DEF, props);
    }

    /** @return Path of the Spring XML. */
    public String igniteCfg() {
        return getString("igniteCfg");
    }

    /** @return Caches. */
    public List<String> caches() {
        return getList("caches");
    }

    /** @return Mapper class, or null. */
    public String cacheToTopicMapper() {
        return getString("cacheToTopicMapper");
    }

    /** @return Filter class, or null. */
    public String cacheFilter() {
        return getString("cacheFilter");
    }

    /** @return Failover policy. */
    public FailoverPolicy failoverPolicy() {
        return FailoverPolicy.valueOf(getString("failoverPolicy"));
    }

    /** @return Backlog cache. */
    public String backlogCacheName() {
        return getString("backlogCacheName");
    }

    /** @return Whether existing entries are sent on a first start. */
    public boolean shallLoadInitialData() {
        return getBoolean("shallLoadInitialData");
    }

    /** @return Whether removals are sent. */
    public boolean shallProcessRemovals() {
        return getBoolean("shallProcessRemovals");
    }

    /** @return Whether expirations are sent. */
    public boolean shallProcessExpired() {
        return getBoolean("shallProcessExpired");
    }

    /** @return Whether records have no schemas. */
    public boolean isSchemaless() {
        return getBoolean("isSchemaless");
    }

    /** @return Whether the schema is derived for every entry. */
    public boolean isSchemaDynamic() {
        return getBoolean("isSchemaDynamic");
    }

    /** @return Whether derived schemas are kept. */
    public boolean isSchemaCacheEnabled() {
        return getBoolean("isSchemaCacheEnabled");
    }

    /** @return Whether values are checked against their schemas. */
    public boolean isEntriesValidationEnabled() {
        return getBoolean("isEntriesValidationEnabled");
    }

    /** @return Nullability policy. */
    public NullabilityPolicy nullabilityPolicy() {
        return NullabilityPolicy.valueOf(getString("nullabilityPolicy"));
    }

    /** @return Enum policy, NAME or ORDINAL. */
    public String enumPolicy() {
        return getString("enumPolicy");
    }

    /** @return Error handling policy. */
    public SourceErrorHandlingPolicy errorHandlingPolicy() {
        return SourceErrorHandlingPolicy.valueOf(getString("errorHandlingPolicy"));
    }

    /** @return Most entries a poll returns. */
    public int batchSize() {
        return getInt("batchSize");
    }

    /** @return Milliseconds between polls that found nothing. */
    public long pollInterval() {
        return getLong("pollInterval");
    }
}
