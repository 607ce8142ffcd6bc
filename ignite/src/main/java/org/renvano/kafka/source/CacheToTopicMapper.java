package org.renvano.kafka.source;

/**
 * Names the topic of a cache. An implementation that is Kafka's {@code Configurable} gets the connector settings.
 */
public interface CacheToTopicMapper {
    /** @return Topic of the cache. */
    String map(String cacheName);
}
