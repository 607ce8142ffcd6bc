package org.renvano.kafka.source;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Source partitions, one per cache, and the offsets stored for them.
 */
public class Offsets {
    /** Source partition key. */
    static final String CACHE = "cache";

    /** Offset key. */
    static final String OFFSET = "offset";

    /** Stored offset by cache. */
    private final Map<String, Long> offsets = new HashMap<>();

    /** @param stored What the offset reader returned for {@link #kafkaPartitions}. */
    public Offsets(Map<Map<String, String>, Map<String, Object>> stored) {
        stored.forEach((part, off) -> {
            if (off != null && off.get(OFFSET) != null)
                offsets.put(part.get(CACHE), ((Number)off.get(OFFSET)).longValue());
        });
    }

    /** @return Source partition of each cache. */
    public static List<Map<String, String>> kafkaPartitions(List<String> cacheNames) {
        return cacheNames.stream().map(Offsets::kafkaPartition).collect(Collectors.toList());
    }

    /** @return Source partition of the cache. */
    static Map<String, String> kafkaPartition(String cacheName) {
        return Map.of(CACHE, cacheName);
    }

    /** @return Stored offset of the cache, or null. */
    public Long offset(String cacheName) {
        return offsets.get(cacheName);
    }
}
