package org.renvano.kafka.sink;

/**
 * Names the cache of a topic. An implementation that is Kafka's {@code Configurable} gets the connector settings.
 */
public interface TopicToCacheMapper {
    /** @return Cache name of the topic. */
    String map(String topic);
}
