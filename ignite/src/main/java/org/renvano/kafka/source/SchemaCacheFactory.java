package org.renvano.kafka.source;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renvano.kafka.schema.cache.ResolvedSchemasCache;

/**
 * Schema caches shared by the tasks of a worker that derive schemas alike.
 */
public final class SchemaCacheFactory {
    /** Cache by the settings that shape derived schemas. */
    private static final Map<String, ResolvedSchemasCache> CACHES = new ConcurrentHashMap<>();

    /** */
    private SchemaCacheFactory() {
    }

    /** @return Cache shared by tasks with the same nullability and enum policies. */
    public static ResolvedSchemasCache getCache(IgniteSourceTaskConfig cfg) {
        return CACHES.computeIfAbsent(cfg.nullabilityPolicy() + "/" + cfg.enumPolicy(), k -> new ResolvedSchemasCache());
    }
}
