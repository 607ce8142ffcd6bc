package org.renvano.kafka.sink;

import java.util.Map;

import org.renvano.kafka.IgniteConnectUtils;
import org.slf4j.LoggerFactory;

/**
 * Makes topic to cache mappers.
 */
public final class TopicToCacheMapperFactory {
    /** */
    private static final TopicToCacheMapperFactory INSTANCE = new TopicToCacheMapperFactory();

    /** @return The factory. */
    public static TopicToCacheMapperFactory factorySingleton() {
        return INSTANCE;
    }

    /**
     * @param clsName Mapper class, or null to name the cache as the topic.
     * @param settings Connector settings given to a Configurable mapper.
     * @return Mapper.
     */
    public TopicToCacheMapper newMapper(String clsName, Map<String, String> settings) {
        TopicToCacheMapper mapper = IgniteConnectUtils.newConfigured(clsName, settings, LoggerFactory.getLogger(getClass()));

        return mapper == null ? topic -> topic : mapper;
    }
}
