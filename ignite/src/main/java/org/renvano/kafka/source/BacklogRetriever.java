package org.renvano.kafka.source;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.cache.Cache;

import org.apache.ignite.binary.BinaryObject;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.kafka.CacheEntry;
import org.renvano.kafka.DataGrid;

/**
 * Reads the changes of caches from the backlog cache, which the cluster fills with a CacheEntry under
 * increasing Long keys; the key is the record's offset.
 */
public class BacklogRetriever extends QueueingCacheEntryRetriever {
    /** Caches of the task and their last read offsets. */
    private final Map<String, Long> last = new HashMap<>();

    /** */
    private final String backlogCacheName;

    /** Backlog key read last. */
    private long from = Long.MAX_VALUE;

    /** A cache without a stored offset is read from the start of the backlog. */
    public BacklogRetriever(List<String> cacheNames, String backlogCacheName, int batchSize, Offsets offs) {
        super(batchSize);

        this.backlogCacheName = backlogCacheName;

        for (String name : cacheNames) {
            Long off = offs.offset(name);

            last.put(name, off == null ? Long.MIN_VALUE : off);
            from = Math.min(from, last.get(name));
        }
    }

    /** Queues the next batchSize entries of the task's caches after the read ones, in key order. */
    @Override protected void fetch() {
        TreeMap<Long, BinaryObject> next = new TreeMap<>();

        try (QueryCursor<Cache.Entry<Object, Object>> cur = DataGrid.SOURCE.cache(backlogCacheName).query(new ScanQuery<>())) {
            for (Cache.Entry<Object, Object> e : cur) {
                BinaryObject entry = (BinaryObject)e.getValue();
                Long prev = last.get(entry.<String>field("cache"));
                long key = (Long)e.getKey();

                if (prev != null && key > prev && key > from) {
                    next.put(key, entry);

                    if (next.size() > batchSize)
                        next.pollLastEntry();
                }
            }
        }

        next.forEach((key, entry) -> {
            String cacheName = entry.field("cache");

            queue.add(new CacheEntryOffset(new CacheEntry(cacheName, entry.field("key"), entry.field("val")), key));
            last.put(cacheName, key);
            from = key;
        });
    }
}
