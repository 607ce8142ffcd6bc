package org.renvano.kafka.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.cache.event.EventType;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicSequence;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.ContinuousQuery;
import org.apache.ignite.cache.query.QueryCursor;
import org.renvano.kafka.CacheEntry;

/**
 * Stand-in for the cluster side of the BACKLOG failover policy, not part of the connectors: on a server
 * node, appends each change of the named caches to the backlog cache as a CacheEntry (a null value for a
 * removal or expiration) under increasing Long keys, in the order the node sees the changes.
 */
public class BacklogWriter implements AutoCloseable {
    /** Continuous queries. */
    private final List<QueryCursor<?>> cursors = new ArrayList<>();

    /** Writes the backlog in order, off the listener threads. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    /** Starts writing the changes of the caches to the backlog cache. */
    public BacklogWriter(Ignite ignite, String backlogCacheName, String... cacheNames) {
        IgniteCache<Long, CacheEntry> backlog = ignite.<Long, CacheEntry>getOrCreateCache(backlogCacheName).withKeepBinary();
        IgniteAtomicSequence seq = ignite.atomicSequence(backlogCacheName + "-seq", 0, true);

        for (String name : cacheNames) {
            ContinuousQuery<Object, Object> qry = new ContinuousQuery<>();

            qry.setIncludeExpired(true);
            qry.setLocalListener(evts -> evts.forEach(e -> {
                Object val = e.getEventType() == EventType.REMOVED || e.getEventType() == EventType.EXPIRED ? null : e.getValue();

                writer.execute(() -> backlog.put(seq.incrementAndGet(), new CacheEntry(name, e.getKey(), val)));
            }));

            cursors.add(ignite.getOrCreateCache(name).withKeepBinary().query(qry));
        }
    }

    /** {@inheritDoc} */
    @Override public void close() {
        cursors.forEach(QueryCursor::close);
        writer.shutdown();
    }
}
