package org.renvano.kafka.source;

import java.util.Map;

import org.renvano.kafka.IgniteConnectUtils;
import org.slf4j.LoggerFactory;

/**
 * Makes cache to topic mappers.
 */
public final class CacheToTopicMapperFactory {
    /** */
    private static final CacheToTopicMapperFactory INSTANCE = new CacheToTopicMapperFactory();

    /** @return The factory. */
    public static CacheToTopicMapperFactory factorySingleton() {
        return INSTANCE;
    }

    /**
     * @param clsName Mapper class, or null to name the topic as the cache.
     * @param settings Connector settings given to a Configurable mapper.
     * @return Mapper.
     */
    public CacheToTopicMapper newMapper(String clsName, Map<String, String> settings) {
        CacheToTopicMapper mapper = IgniteConnectUtils.newConfigured(clsName, settings, LoggerFactory.getLogger(getClass()));

        return mapper == null ? cacheName -> cacheName : mapper;
    }
}
