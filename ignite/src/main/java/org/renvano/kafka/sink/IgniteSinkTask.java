/*
 * Moves Kafka Connect sink records into Ignite caches, writing through one data streamer per
 * cache. start builds the config, record parser and optional entry filter, connects the shared
 * sink grid, then sets up topic-to-cache mapping and the error policy. put parses each record,
 * filters it, adds or removes its key through a streamer created on first use, then flushes every
 * streamer; flush repeats that flush on offset commit. The dataStreamers map is the state shared
 * by put, flush and stop, and it is cleared through the failure callback whenever a write path
 * fails.
 */
package org.renvano.kafka.sink;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.IllegalWorkerStateException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.renvano.kafka.CacheEntry;
import org.renvano.kafka.DataGrid;
import org.renvano.kafka.IgniteConnectUtils;
import org.renvano.kafka.LogFormat;
import org.renvano.kafka.SystemEvent;
import org.renvano.kafka.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ignite sink task.
 * <p>Kafka workers use this task to move the data from configured Kafka topics to Ignite caches.
 * <p>{@code SinkTask} instances use the connector configuration to figure out Ignite nodes to connect to.
 */
public final class IgniteSinkTask extends SinkTask {
    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(IgniteSinkTask.class);

    /** {@code true} if Ignite sink task was started. */
    private volatile boolean isStarted;

    /** */
    private IgniteSinkConnectorConfig cfg;

    /** Mapping of cache names to data streamers (created lazily on first use of a cache). */
    private final Map<String, IgniteDataStreamer<Object, Object>> dataStreamers = new HashMap<>();

    /** Parses Sink record. */
    private SinkRecordParser recordParser;

    /** */
    private Predicate<CacheEntry> filter;

    /** */
    private TopicToCacheMapper topicToCacheMapper;

    /** */
    private SinkErrorHandlingPolicy errorHandlingPolicy;

    /** {@inheritDoc} */
    public String version() {
        return Version.getVersion();
    }

    /** {@inheritDoc} */
    public void start(Map<String, String> cfgMap) {
        // A second start call returns at once, so the first configuration and grid connection stay
        // in use.
        if (isStarted)
            return;

        cfg = new IgniteSinkConnectorConfig(cfgMap);
        recordParser = new SinkRecordParser(cfg.keyPolicy(), cfg.keyFields());
        filter = IgniteConnectUtils.createFilter(cfg.cacheFilter(), log);

        // The sink grid is connected before anything can ask it for a cache or streamer;
        // getDataStreamer relies on this.
        DataGrid.SINK.init(cfg.igniteCfg());

        // Set here, so stop() closes the grid if a later step throws.
        isStarted = true;

        // The mapper gets the raw cfgMap as well as the mapper setting, so settings read by that
        // mapper reach it.
        topicToCacheMapper = TopicToCacheMapperFactory
            .factorySingleton()
            .newMapper(cfg.topicToCacheMapper(), cfgMap);

        errorHandlingPolicy = cfg.errorHandlingPolicy();

        // This is only a warning; the policy itself takes effect in processRecordBatch's catch
        // block.
        if (errorHandlingPolicy == SinkErrorHandlingPolicy.STOP_TASK)
            log.warn("You have sink connector error handling policy set to " + SinkErrorHandlingPolicy.STOP_TASK +
                ". Sink tasks will be stopped on error during sink record processing. You can find more details about it at " +
                "https://docs.vendor.example/extensions/kafka/kc-architecture#error-handling");

        log.info(LogFormat.message(SystemEvent.SINK_TASK_STARTED, "Sink task started"));
    }

    /** {@inheritDoc} */
    public void put(Collection<SinkRecord> col) {
        try {
            // The trace guards skip building the messages when trace logging is off.
            if (log.isTraceEnabled())
                log.trace("Processing " + col.size() + " incoming Sink records.");

            processRecordBatch(col);

            if (log.isTraceEnabled())
                log.trace("Processed batch of " + col.size() + " Sink records, flushing.");

            // Flushing after the whole batch means a put that returns normally has pushed this
            // batch's entries out of the streamer buffers.
            flushDataStreamers();

            if (log.isTraceEnabled())
                log.trace("Successfully written batch of " + col.size() + " records.");
        }
        catch (IllegalWorkerStateException iwse) {
            // Rethrown unchanged so a STOP_TASK stop from processRecordBatch is not routed through
            // handleFailure.
            throw iwse;
        }
        catch (Exception ex) {
            // Any other failure goes to handleFailure, whose returned exception is thrown; the
            // callback empties dataStreamers, so the next put creates fresh streamers through
            // getDataStreamer.
            throw DataGrid.SINK.handleFailure(log, ex, dataStreamers::clear);
        }
    }

    /**
     * @param col List of {@code SinkRecord} to be sent into grid.
     * @throws Exception if error calling `addData`.
     */
    private void processRecordBatch(Collection<SinkRecord> col) throws Exception {
        for (SinkRecord rec : col) {
            try {
                String cacheName = getCacheName(rec.topic());

                Object key = recordParser.parseKey(rec);
                // A null record value skips value parsing and makes the record a removal of its
                // key further down.
                Object val = rec.value() == null ? null : recordParser.parseValue(rec, cacheName);

                try {
                    // With no filter every record passes; otherwise the filter sees the target
                    // cache name with the parsed key and value.
                    if (filter != null && !filter.test(new CacheEntry(cacheName, key, val)))
                        continue; // Filter out this record.
                }
                catch (Exception ex) {
                    // A filter that throws drops only this record, after logging, and bypasses the
                    // error handling policy.
                    log.error(LogFormat.message(SystemEvent.EVAL_FILTER_FAILURE, ex));

                    continue;
                }

                // The first record for a cache opens its streamer, so caches that receive no
                // records never get one.
                IgniteDataStreamer<Object, Object> dataStreamer = getDataStreamer(cacheName);

                if (val == null)
                    dataStreamer.removeData(key);
                else
                    dataStreamer.addData(key, val);
            }
            catch (Exception e) {
                // Runs before the policy switch, so anything it throws leaves the loop and reaches
                // put's handleFailure path.
                DataGrid.throwIfClusterFault(e);

                // LOG_ONLY logs with the stack trace and moves on to the next record; every other
                // policy logs the message alone and ends the batch with
                // IllegalWorkerStateException.
                switch (errorHandlingPolicy) {
                    case LOG_ONLY:
                        log.warn(formatRecordFailureMsg(rec), e); // log exception stack trace along with error message

                        break;
                    default:
                        log.warn(formatRecordFailureMsg(rec)); // log only error message, stack trace omitted

                        throw new IllegalWorkerStateException("Stopping SinkTask due to unrecoverable error", e);
                }
            }
        }
    }

    /** */
    private static String formatRecordFailureMsg(SinkRecord rec) {
        // Record metadata is always written; key and value are added below only when sensitive
        // logging is on.
        StringBuilder recStr = new StringBuilder()
            .append('[')
            .append("offset=").append(rec.kafkaOffset())
            .append(", topic=").append(rec.topic())
            .append(", partition=").append(rec.kafkaPartition())
            .append(", ts=").append(rec.timestamp())
            .append(", keySchema=").append(rec.keySchema())
            .append(", valSchema=").append(rec.valueSchema());

        // S.includeSensitive decides whether raw keys and values may appear in logs; otherwise
        // they are masked.
        if (!S.includeSensitive())
            recStr.append(", key=***, val=*** see IGNITE_SENSITIVE_DATA_LOGGING");
        else {
            recStr.append(", key=").append(rec.key());
            recStr.append(", val=").append(rec.value());
        }

        recStr.append(']');

        return LogFormat.message(SystemEvent.FAILED_TO_PROCESS_SINK_RECORD, "Failed to process sink record: " + recStr);
    }

    /** {@inheritDoc} */
    @Override public void flush(Map<TopicPartition, OffsetAndMetadata> map) {
        log.debug("Flushing on offset commit.");

        try {
            // Offset commit triggers the same flush as put, with the same failure handling.
            flushDataStreamers();
        }
        catch (Exception ex) {
            throw DataGrid.SINK.handleFailure(log, ex, dataStreamers::clear);
        }
    }

    /**
     * Flushes all {@link #dataStreamers}.
     */
    private void flushDataStreamers() {
        // A streamer whose flush throws stops the loop, so streamers later in the map stay
        // unflushed until the next call.
        for (IgniteDataStreamer<?, ?> s : dataStreamers.values())
            s.flush();
    }

    /** {@inheritDoc} */
    public void stop() {
        if (!isStarted)
            return;

        // Each close is caught on its own, so one failing streamer neither blocks the rest nor
        // skips closing the grid.
        for (IgniteDataStreamer<?, ?> s : dataStreamers.values()) {
            try {
                s.close();
            }
            catch (Exception ex) {
                log.warn(LogFormat.message(SystemEvent.CACHE_WRITE_FAILURE, ex));
            }
        }

        DataGrid.SINK.close();

        // Cleared after closing so a later start call runs in full again.
        isStarted = false;

        log.info(LogFormat.message(SystemEvent.SINK_TASK_STOPPED, "Sink task stopped"));
    }

    /** @return Cache name for given topic. */
    private String getCacheName(String topic) {
        return topicToCacheMapper.map(topic);
    }

    /**
     * Gets a data streamer for the given cache name, or creates it if it does not exist.
     */
    private IgniteDataStreamer<Object, Object> getDataStreamer(String cacheName) {
        IgniteDataStreamer<Object, Object> streamer = dataStreamers.get(cacheName);

        if (streamer == null) {
            // Overwrite of existing keys is allowed only when updates are enabled in the config.
            streamer = createDataStreamer(cacheName, cfg.shallProcessUpdates());

            dataStreamers.put(cacheName, streamer);
        }

        return streamer;
    }

    /**
     * Creates a data streamer for the given cache name.
     */
    private IgniteDataStreamer<Object, Object> createDataStreamer(String cacheName, boolean shallProcessUpdates) {
        // The cache is made to exist before a streamer is opened on it.
        DataGrid.SINK.ensureCache(cacheName);

        IgniteDataStreamer<Object, Object> streamer = DataGrid.SINK.dataStreamer(cacheName);

        streamer.allowOverwrite(shallProcessUpdates);

        // A configured stream receiver replaces the streamer's default way of applying entries to
        // the cache.
        if (cfg.streamReceiver() != null)
            streamer.receiver(IgniteConnectUtils.createStreamReceiver(cfg.streamReceiver(), log));

        return streamer;
    }
}
