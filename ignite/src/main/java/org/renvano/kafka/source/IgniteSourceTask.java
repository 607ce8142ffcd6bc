/*
 * Moves entries from Ignite caches into Kafka Connect source records. start connects the shared
 * source grid, rejects a task with no caches, and builds a SourceRecordBuilder per cache, keyed by
 * cache name, plus a retriever seeded with stored offsets. The BACKLOG failover policy selects a
 * backlog-cache retriever, and any other policy selects a query-based one. poll repeatedly takes
 * entries from the retriever, converts them with the builder for each entry's cache, commits the
 * retriever, and returns once it has records, sleeping between empty rounds. stop closes the
 * retriever and the grid, which also ends poll's loop.
 */
package org.renvano.kafka.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ignite.internal.util.GridStringBuilder;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.renvano.kafka.DataGrid;
import org.renvano.kafka.IgniteConnectUtils;
import org.renvano.kafka.LogFormat;
import org.renvano.kafka.SystemEvent;
import org.renvano.kafka.Version;
import org.renvano.kafka.schema.cache.ResolvedSchemasCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apache Ignite source task implementation.
 *
 * <p>Kafka Connect workers use this task to move the data from configured Ignite caches to Kafka topics.
 * <p>{@code SourceTask} instances use the connector configuration to figure out Ignite nodes to connect to.
 */
public class IgniteSourceTask extends SourceTask {
    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(IgniteSourceTask.class);

    /** Source task started flag. */
    private volatile boolean isStarted;

    /** */
    private IgniteSourceTaskConfig cfg;

    /** Cache name to SourceRecord builder mapping. */
    private Map<String, SourceRecordBuilder> recordBuilders;

    /** Cache entries retriever. */
    private QueueingCacheEntryRetriever cacheEntryRetriever;

    /** */
    private CacheToTopicMapper cacheToTopicMapper;

    /** */
    private ResolvedSchemasCache resolvedSchemasCache;

    /** */
    private SourceErrorHandlingPolicy errorHandlingPolicy;

    /** {@inheritDoc} */
    public String version() {
        return Version.getVersion();
    }

    /** {@inheritDoc} */
    public void start(Map<String, String> cfgMap) {
        // A repeat start call is ignored and keeps the earlier configuration.
        if (isStarted)
            return;

        cfg = new IgniteSourceTaskConfig(cfgMap);

        // The grid is connected before the cache check below, so even a rejected start leaves stop
        // something to close.
        DataGrid.SOURCE.init(cfg.igniteCfg());

        // Set here, so stop() closes the grid if a later step throws.
        isStarted = true;

        List<String> cacheNames = cfg.caches();

        // A task with no assigned caches is rejected.
        if (cacheNames.isEmpty())
            throw new ConnectException("IgniteSourceTask must be assigned at least one cache.");

        cacheToTopicMapper = CacheToTopicMapperFactory
            .factorySingleton()
            .newMapper(cfg.cacheToTopicMapper(), cfgMap);

        // With the schema cache disabled the field stays null, and that null is what every builder
        // receives.
        if (cfg.isSchemaCacheEnabled())
            resolvedSchemasCache = SchemaCacheFactory.getCache(cfg);

        errorHandlingPolicy = cfg.errorHandlingPolicy();

        if (errorHandlingPolicy == SourceErrorHandlingPolicy.STOP_TASK)
            log.warn("You have source connector error handling policy set to " + SourceErrorHandlingPolicy.STOP_TASK +
                ". Source tasks will be stopped on error during source cache entries processing. You can find more details about it at " +
                "https://docs.vendor.example/extensions/kafka/kc-architecture#error-handling");

        // Collectors.toMap throws on duplicate keys, so a cache name listed twice fails start
        // here.
        recordBuilders = cacheNames
            .stream()
            .map(cacheName -> SourceRecordBuilder
                .newContextBuilder()
                .cacheName(cacheName)
                .topic(cacheToTopicMapper.map(cacheName))
                .schemaless(cfg.isSchemaless())
                .dynamicSchema(cfg.isSchemaDynamic())
                .validateEntries(cfg.isEntriesValidationEnabled())
                .resolvedSchemasCache(resolvedSchemasCache)
                .nullabilityPolicy(cfg.nullabilityPolicy())
                .enumPolicy(SourceEnumSchemaMapper.from(cfg))
                .toRecordBuilder()
            )
            .collect(Collectors.toMap(SourceRecordBuilder::cacheName, rb -> rb));

        // Stored offsets are read for the Kafka partitions derived from the cache names, so the
        // retriever can resume where earlier tasks stopped.
        Offsets offs = new Offsets(context.offsetStorageReader().offsets(Offsets.kafkaPartitions(cacheNames)));

        // Only the query-based retriever gets the cache lookup, the initial-load, removal and
        // expiry switches and the entry filter.
        cacheEntryRetriever =
            cfg.failoverPolicy() == FailoverPolicy.BACKLOG ?
                new BacklogRetriever(cacheNames, cfg.backlogCacheName(), cfg.batchSize(), offs) :
                new QueueingQueryRetriever(
                    cacheNames, DataGrid.SOURCE::cache,
                    cfg.failoverPolicy(),
                    cfg.shallLoadInitialData(),
                    cfg.shallProcessRemovals(),
                    cfg.shallProcessExpired(),
                    cfg.batchSize(),
                    offs,
                    IgniteConnectUtils.createFilter(cfg.cacheFilter(), log)
                );

        log.info(LogFormat.message(SystemEvent.SOURCE_TASK_STARTED, "Source task started, caches=" + cfg.caches()));
    }

    /** {@inheritDoc} */
    public List<SourceRecord> poll() throws InterruptedException {
        // isStarted is volatile, so a stop on another thread ends this loop at its next check.
        while (isStarted) {
            try {
                List<CacheEntryOffset> entries = cacheEntryRetriever.get();
                List<SourceRecord> records = new ArrayList<>(entries.size());

                if (!entries.isEmpty()) {
                    if (log.isTraceEnabled()) {
                        GridStringBuilder logMsg = new GridStringBuilder("Polled ").a(entries.size()).a(" cache entries");

                        // Entry contents are added to the trace line only when sensitive logging
                        // is enabled.
                        if (S.includeSensitive())
                            logMsg.a(" ").a(entries);

                        log.trace(logMsg.toString());
                    }

                    for (CacheEntryOffset e : entries) {
                        // Each entry is routed by its cache name to the builder built for that
                        // cache in start.
                        SourceRecordBuilder recordBuilder = recordBuilders.get(e.entry().getCache());

                        try {
                            records.add(recordBuilder.build(e));
                        }
                        catch (RetriableException re) {
                            // A RetriableException skips the error policy; the outer catch hands
                            // it to handleFailure.
                            throw re;
                        }
                        catch (Exception exception) {
                            DataGrid.throwIfClusterFault(exception);

                            // LOG_ONLY drops the entry after logging the stack trace; any other
                            // policy logs the message alone and rethrows, failing the whole poll
                            // through handleFailure.
                            switch (errorHandlingPolicy) {
                                case LOG_ONLY:
                                    log.warn(formatEntryFailureMsg(e), exception); // log exception stack trace along with error message

                                    break;
                                default:
                                    log.warn(formatEntryFailureMsg(e)); // log only error message, stack trace omitted

                                    throw exception;
                            }
                        }
                    }
                }

                // Commit runs after every fully processed round, including empty ones and rounds
                // where LOG_ONLY dropped entries.
                cacheEntryRetriever.commit();

                if (!records.isEmpty())
                    return records;
            }
            catch (InterruptedException ex) {
                throw ex;
            }
            catch (Exception ex) {
                // handleFailure gets a no-op callback, since this task keeps no per-cache state to
                // reset.
                throw DataGrid.SOURCE.handleFailure(log, ex, () -> {});
            }

            // Sleeping happens only after a round that yielded no records.
            Thread.sleep(cfg.pollInterval());
        }

        // Reached only after stop, so the caller gets null rather than a list.
        return null;
    }

    /** */
    private static String formatEntryFailureMsg(CacheEntryOffset e) {
        return LogFormat.message(SystemEvent.FAILED_TO_PROCESS_SOURCE_ENTRY, "Failed to process cache entry: " + e);
    }

    /** {@inheritDoc} */
    @Override public void stop() {
        if (!isStarted)
            return;

        try {
            // A failing retriever close is ignored so the grid is still closed and the flag reset.
            cacheEntryRetriever.close();
        }
        catch (Exception ignored) {}

        DataGrid.SOURCE.close();

        isStarted = false;

        log.info(LogFormat.message(SystemEvent.SOURCE_TASK_STOPPED, "Source task stopped"));
    }
}
