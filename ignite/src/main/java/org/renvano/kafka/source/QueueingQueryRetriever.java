package org.renvano.kafka.source;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.cache.Cache;
import javax.cache.event.EventType;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.ContinuousQuery;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.renvano.kafka.CacheEntry;

/**
 * Queues the changes of caches from a continuous query per cache, existing entries first when asked.
 */
public class QueueingQueryRetriever extends QueueingCacheEntryRetriever {
    /** Continuous query cursors. */
    private final List<QueryCursor<Cache.Entry<Object, Object>>> cursors = new ArrayList<>();

    /** */
    private final Predicate<CacheEntry> filter;

    /**
     * Starts a continuous query per cache. Existing entries are queued first on a first start (no stored
     * offset) if loadInitialData is set, and on every restart under FULL_SNAPSHOT. Offsets of each cache
     * go on from its stored one.
     */
    public QueueingQueryRetriever(List<String> cacheNames, Function<String, IgniteCache<Object, Object>> caches,
        FailoverPolicy failoverPolicy, boolean loadInitialData, boolean processRemovals, boolean processExpired,
        int batchSize, Offsets offs, Predicate<CacheEntry> filter) {
        super(batchSize);

        this.filter = filter;

        for (String name : cacheNames) {
            Long stored = offs.offset(name);
            long[] off = {stored == null ? -1 : stored};
            ContinuousQuery<Object, Object> qry = new ContinuousQuery<>();

            qry.setIncludeExpired(processExpired);
            qry.setLocalListener(evts -> evts.forEach(e -> {
                if (e.getEventType() == EventType.CREATED || e.getEventType() == EventType.UPDATED)
                    add(name, e.getKey(), e.getValue(), off);
                else if (e.getEventType() == EventType.REMOVED ? processRemovals : processExpired)
                    add(name, e.getKey(), null, off);
            }));

            if (stored == null ? loadInitialData : failoverPolicy == FailoverPolicy.FULL_SNAPSHOT)
                qry.setInitialQuery(new ScanQuery<>());

            QueryCursor<Cache.Entry<Object, Object>> cursor = caches.apply(name).query(qry);

            cursors.add(cursor);

            for (Cache.Entry<Object, Object> e : cursor)
                add(name, e.getKey(), e.getValue(), off);
        }
    }

    /** Queues the entry with the cache's next offset unless the filter drops it. */
    private synchronized void add(String cacheName, Object key, Object val, long[] off) {
        CacheEntry entry = new CacheEntry(cacheName, key, val);

        if (filter == null || filter.test(entry))
            queue.add(new CacheEntryOffset(entry, ++off[0]));
    }

    /** {@inheritDoc} */
    @Override public void close() {
        cursors.forEach(QueryCursor::close);
    }
}
