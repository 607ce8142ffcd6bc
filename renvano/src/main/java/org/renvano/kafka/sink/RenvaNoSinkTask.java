/*
 * Streams Kafka sink records into Ignite tables, keeping one data streamer per target table, whose
 * name is derived from the record's topic. put() gets or recreates the streamer for each record,
 * fetches the table's latest schema and converts the record to a streamer item. That item is
 * either a tuple with PUT or REMOVE, or a key/payload pair for a custom receiver. put() then
 * submits the item to the streamer's publisher. The streamer and table maps are shared state:
 * streamers are flushed and dropped after each put in ON_PUT mode, or when flush is called with
 * offsets for their topic, and are recreated on next use. Conversion, submit and flush failures go
 * through the configured error policy, which logs and skips, reports the record, or fails the
 * task.
 */
package org.renvano.kafka.sink;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.client.IgniteClientConnectionException;
import org.apache.ignite.deployment.DeploymentUnit;
import org.apache.ignite.internal.client.table.ClientSchema;
import org.apache.ignite.internal.client.table.ClientTable;
import org.apache.ignite.table.DataStreamerException;
import org.apache.ignite.table.DataStreamerItem;
import org.apache.ignite.table.DataStreamerOperationType;
import org.apache.ignite.table.DataStreamerOptions;
import org.apache.ignite.table.DataStreamerReceiverDescriptor;
import org.apache.ignite.table.Table;
import org.apache.ignite.table.Tuple;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.sink.ErrantRecordReporter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.renvano.kafka.RenvaNoKafkaConnectVersion;
import org.renvano.kafka.util.TopicTableNameConverter;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sink task that streams Kafka records into the Ignite/RenvaNo cluster via the thin client streamer.
 */
public final class RenvaNoSinkTask extends SinkTask {
    private static final Logger log = LoggerFactory.getLogger(RenvaNoSinkTask.class);

    /**
     * Maps a topic to a table name using the configured regex pair; every streamer and table
     * lookup is keyed by its result.
     */
    private TopicTableNameConverter topicTableNameConverter;

    /**
     * Null before start and after closeClient, which clears it before closing the client.
     */
    @Nullable
    private IgniteClient igniteClient;

    /** Table name to streamer map. */
    private final Map<String, Streamer> tableToStreamer = new HashMap<>();

    /** Table name to cached table map. */
    private final Map<String, Table> cachedTables = new HashMap<>();

    /**
     * Passed to SinkRecordConverter.convert for every record, in both the tuple and the receiver
     * mode.
     */
    private SinkRecordConvertOptions convertOptions;

    /**
     * ON_PUT makes put flush and drop every streamer at the end of each non-empty batch.
     */
    private FlushMode flushMode;

    /**
     * Given to context.timeout before each RetriableException, so the framework waits this long
     * before redelivering the batch.
     */
    private int retryBackoff;

    /**
     * Built once in start and shared by every streamer createStreamer opens.
     */
    private DataStreamerOptions dataStreamerOptions;

    private ErrorHandlingPolicy errorPolicy;

    /**
     * Null when the runtime lacks the method, or when the context supplies none; the
     * DEAD_LETTER_QUEUE policy then throws ConnectException instead of reporting.
     */
    @Nullable
    private ErrantRecordReporter errantRecordReporter;

    /**
     * A non-null value switches conversion and streamer creation to receiver mode.
     */
    @Nullable
    private String receiverClassName;

    private List<DeploymentUnit> receiverDeploymentUnits;

    /** {@inheritDoc} */
    @Override public String version() {
        return RenvaNoKafkaConnectVersion.getVersion();
    }

    /** {@inheritDoc} */
    @Override public void start(Map<String, String> map) {
        RenvaNoSinkConnectorConfig cfg = new RenvaNoSinkConnectorConfig(map);

        topicTableNameConverter = new TopicTableNameConverter(cfg::topicToTableNameRegexPair);

        igniteClient = cfg.clientBuilder().build();

        // With a receiver configured, the configured unmapped field policy is replaced by IGNORE;
        // only the key tuple comes from convert, and the payload comes from convertForReceiver.
        UnmappedFieldPolicy unmappedFieldPolicy = cfg.igniteStreamerReceiverClassName() == null ?
            cfg.unmappedFieldPolicy() : UnmappedFieldPolicy.IGNORE;

        convertOptions = new SinkRecordConvertOptions(
            cfg.nestedStructMode(),
            cfg.nestedStructConcatSeparator(),
            cfg.dropKeyFields(),
            cfg.dropValueFields(),
            unmappedFieldPolicy
        );
        flushMode = cfg.flushMode();

        retryBackoff = cfg.retryBackoff();

        dataStreamerOptions = DataStreamerOptions.builder()
            .pageSize(cfg.igniteStreamerPageSize())
            .retryLimit(cfg.igniteStreamerRetryLimit())
            .autoFlushInterval(cfg.igniteStreamerAutoFlushInterval())
            .perPartitionParallelOperations(cfg.igniteStreamerParallelOps())
            .build();

        errorPolicy = cfg.errorHandlingPolicy();

        receiverClassName = cfg.igniteStreamerReceiverClassName();
        receiverDeploymentUnits = cfg.igniteStreamerReceiverDeploymentUnits();

        // The errant record reporter may be unavailable in older Kafka Connect runtimes.
        // Fallback to the null reporter using try catch block.
        try {
            errantRecordReporter = context.errantRecordReporter();
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            errantRecordReporter = null;
        }

        // Lists the addresses of the client's connections at the moment start finishes.
        log.info("RenvaNoSinkTask started, connected to nodes: "
            + igniteClient.connections().stream().map(c -> c.address().toString()).collect(Collectors.joining(", ")));
    }

    /** {@inheritDoc} */
    @Override public void put(Collection<SinkRecord> collection) {
        // An empty batch returns before the ON_PUT flush, so buffered items stay in their
        // streamers.
        if (collection.isEmpty())
            return;

        try {
            for (SinkRecord record : collection) {
                Streamer streamer = getStreamer(record.topic());

                // Blocks on each record, so a schema change between two records in one batch is
                // picked up by the later record.
                ClientSchema schema = streamer.table.getLatestSchema().join();

                Object item = convertRecordToStreamerItem(record, schema);

                // Null means conversion failed and the error policy already logged or reported the
                // record.
                if (item == null)
                    continue;

                // True means accepted, false means the publisher buffer is full, and null means
                // the error policy skipped the record.
                Boolean submitted = trySubmit(record, streamer, item, true);

                // Retry later if the buffer is full.
                if (submitted != null && !submitted) {
                    // Items already submitted from this batch stay in their streamers; the
                    // framework redelivers the batch after the backoff.
                    context.timeout(retryBackoff);

                    throw new RetriableException("Streamer buffer is full, retry later");
                }
            }

            if (flushMode == FlushMode.ON_PUT)
                flush();
        }
        catch (IgniteClientConnectionException e) {
            // A lost connection is handled like a full buffer: back off, then ask the framework to
            // retry.
            context.timeout(retryBackoff);

            throw new RetriableException(e.getMessage());
        }
    }

    @Nullable
    private Boolean trySubmit(SinkRecord record, Streamer streamer, Object item, boolean allowRetry) {
        try {
            return streamer.submit(item);
        }
        catch (Throwable e) {
            // If the streamer failed with an exception, it is recreated and the submit is retried once.
            if (allowRetry && streamer.future.isCompletedExceptionally()) {
                log.warn("Streamer failed with exception, will retry once: {}", e.getMessage(), e);

                // We won't retry in case of the second failure.
                streamer = getStreamer(record.topic());

                return trySubmit(record, streamer, item, false);
            }

            // LOG_ONLY and a reported DEAD_LETTER_QUEUE skip the record. Any other policy, or
            // DEAD_LETTER_QUEUE without a reporter, ends the task with ConnectException.
            switch (errorPolicy) {
                case LOG_ONLY:
                    // Log the error and skip the record.
                    log.error("Failed to submit record: " + e.getMessage(), e);

                    return null;

                case DEAD_LETTER_QUEUE:
                    if (errantRecordReporter != null) {
                        errantRecordReporter.report(record, e);

                        return null;
                    }

                    throw new ConnectException(
                        "Failed to submit record, DEAD_LETTER_QUEUE error policy is configured, " +
                        "but errantRecordReporter is not available: " + e.getMessage(), e);

                default:
                    throw new ConnectException("Failed to submit record: " + e.getMessage(), e);
            }
        }
    }

    @Nullable
    private Object convertRecordToStreamerItem(SinkRecord record, ClientSchema schema) {
        try {
            if (receiverClassName == null) {
                Tuple rec = SinkRecordConverter.convert(record, schema, convertOptions);

                boolean delete = record.value() == null;

                DataStreamerOperationType op = delete ? DataStreamerOperationType.REMOVE : DataStreamerOperationType.PUT;

                return DataStreamerItem.of(rec, op);
            } else {
                Tuple key = SinkRecordConverter.convert(record, schema, convertOptions);

                Tuple payload = SinkRecordConverter.convertForReceiver(record);

                return new SinkRecordReceiverItem(key, payload);
            }
        }
        catch (Throwable e) {
            // Follows the same policy as a failed submit; returning null tells put to skip the
            // record.
            switch (errorPolicy) {
                case LOG_ONLY:
                    // Log the error and skip the record.
                    log.error("Failed to convert record: " + e.getMessage(), e);

                    return null;

                case DEAD_LETTER_QUEUE:
                    if (errantRecordReporter != null) {
                        errantRecordReporter.report(record, e);

                        return null;
                    }

                    throw new ConnectException("Failed to convert record, DEAD_LETTER_QUEUE error policy is configured, " +
                        "but errantRecordReporter is not available: " + e.getMessage(), e);

                default:
                    throw new ConnectException("Failed to convert record: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The first use of a table creates its streamer. A streamer whose future failed is flushed
     * through the error policy, so its failed items can be reported, and is then replaced in the
     * map.
     */
    private Streamer getStreamer(String topic) {
        String tableName = tableName(topic);

        Streamer streamer = tableToStreamer.computeIfAbsent(tableName, t -> createStreamer(tableName, topic));

        if (streamer.future.isCompletedExceptionally()) {
            streamerFlushAndClose(streamer);

            streamer = createStreamer(tableName, topic);

            tableToStreamer.put(tableName, streamer);
        }

        return streamer;
    }

    /**
     * Throws ConnectException when the table is missing, so put fails for that record's batch.
     */
    private Streamer createStreamer(String tableName, String topic) {
        assert igniteClient != null;

        Table table = table(tableName);

        if (table == null)
            throw new ConnectException("Ignite table '" + tableName + "' is not found for Kafka topic '" + topic + "'");

        if (receiverClassName == null) {
            StreamerPublisher<DataStreamerItem<Tuple>> publisher = new StreamerPublisher<>();

            CompletableFuture<Void> streamerFut = table.recordView().streamData(
                publisher,
                dataStreamerOptions
            );

            // The ClientTable cast exposes getLatestSchema, which put needs for conversion.
            return new Streamer(streamerFut, publisher, (ClientTable) table);
        }
        else {
            StreamerPublisher<SinkRecordReceiverItem> publisher = new StreamerPublisher<>();

            // The streamer uses the key function to route each item and sends the payload to the
            // receiver class.
            Function<SinkRecordReceiverItem, Tuple> keyFunc = SinkRecordReceiverItem::key;

            Function<SinkRecordReceiverItem, Tuple> payloadFunc = SinkRecordReceiverItem::payload;

            DataStreamerReceiverDescriptor<Tuple, Tuple, Void> receiver = DataStreamerReceiverDescriptor
                .<Tuple, Tuple, Void>builder(receiverClassName)
                .units(receiverDeploymentUnits)
                .build();

            // Additional arguments to pass to the receiver - Kafka topic name and target Ignite table name.
            Tuple receiverArg = Tuple.create()
                .set("topic", topic)
                .set("table", tableName);

            CompletableFuture<Void> streamerFut = table.recordView().streamData(
                publisher, receiver, keyFunc, payloadFunc, receiverArg, null, dataStreamerOptions);

            return new Streamer(streamerFut, publisher, (ClientTable) table);
        }
    }

    @Nullable
    private Table table(String tableName) {
        // Cache tables locally to avoid repeated lookups.
        Table table = cachedTables.get(tableName);

        if (table != null)
            return table;

        // A missing table is not cached, so the next lookup asks the cluster again.
        table = igniteClient.tables().table(tableName);

        if (table != null)
            cachedTables.put(tableName, table);

        return table;
    }

    /** {@inheritDoc} */
    @Override public void stop() {
        // closeClient flushes the open streamers, logging any failure, and then closes the client.
        cachedTables.clear();

        closeClient();
    }

    /** {@inheritDoc} */
    @Override public void flush(Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
        // Only streamers whose table maps from one of the given partitions' topics are flushed.
        // Removing a streamer first makes the next put for that table create a fresh one.
        super.flush(currentOffsets);

        // Flush and close the streamers of the tables mapped from the given partitions' topics.
        for (TopicPartition tp : currentOffsets.keySet()) {
            // When several partitions map to one table, the first removes and closes its streamer
            // and the rest find nothing.
            String tableName = tableName(tp.topic());

            Streamer streamer = tableToStreamer.remove(tableName);

            if (streamer != null)
                streamerFlushAndClose(streamer);
        }
    }

    /**
     * Closes every streamer and then empties the map, so each table gets a new streamer on its
     * next record.
     */
    private void flush() {
        for (Streamer streamer : tableToStreamer.values())
            streamerFlushAndClose(streamer);

        tableToStreamer.clear();
    }

    /**
     * join on a failed streamer throws, so this runs the error policy for flush failures. Under
     * LOG_ONLY the failure is logged, flushing goes on, and the failed items are not reported.
     */
    private void streamerFlushAndClose(Streamer streamer) {
        try {
            streamer.flushAndClose();
        }
        catch (Throwable t) {
            switch (errorPolicy) {
                case LOG_ONLY:
                    // Log the error and continue.
                    log.error("Failed to flush streamer: " + t.getMessage(), t);

                    break;

                case DEAD_LETTER_QUEUE:
                    if (errantRecordReporter != null) {
                        // The set is empty when no DataStreamerException is in the cause chain;
                        // then nothing is reported, yet the flush still counts as handled.
                        Set<?> failedItems = getFailedItems(t);

                        for (Object obj : failedItems) {
                            @SuppressWarnings("unchecked")
                            Tuple rec = obj instanceof SinkRecordReceiverItem ? ((SinkRecordReceiverItem) obj).key() :
                                ((DataStreamerItem<Tuple>) obj).get();

                            // Reporting needs the source record, so the key tuple must be a
                            // SinkRecordTuple. The cast throws ClassCastException, which escapes
                            // the switch.
                            SinkRecordTuple tuple = (SinkRecordTuple) rec;

                            try {
                                // get() waits for each report, so a report failure surfaces here
                                // as ConnectException before the next item is handled.
                                errantRecordReporter.report(tuple.record(), t).get();
                            }
                            catch (Throwable e) {
                                throw new ConnectException("Failed to report errant record: " + e.getMessage(), e);
                            }
                        }

                        break;
                    }

                    throw new ConnectException("Failed to flush streamer, DEAD_LETTER_QUEUE error policy is configured, " +
                        "but errantRecordReporter is not available: " + t.getMessage(), t);

                default:
                    throw new ConnectException("Failed to flush streamer: " + t.getMessage(), t);
            }
        }
    }

    private void closeClient() {
        // Streamer failures are only logged here, whatever the error policy, so shutdown still
        // reaches the client.
        for (Streamer streamer : tableToStreamer.values()) {
            try {
                streamer.flushAndClose();
            }
            catch (Throwable t) {
                log.error("Failed to flush and close streamer: " + t.getMessage(), t);
            }
        }

        IgniteClient client = igniteClient;
        // Clearing the field before closing means a second call finds null and skips the close.
        igniteClient = null;

        if (client != null) {
            try {
                client.close();
            }
            catch (Exception e) {
                // The close exception is wrapped unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    private String tableName(String topic) {
        return topicTableNameConverter.convert(topic);
    }

    /**
     * Walks the cause chain: a CompletionException wrapping a DataStreamerException yields that
     * exception's failed items, and a chain with no such exception yields an empty set.
     */
    private static Set<?> getFailedItems(Throwable t) {
        do {
            if (t instanceof DataStreamerException)
                return ((DataStreamerException)t).failedItems();

            t = t.getCause();
        }
        while (t != null);

        return Set.of();
    }

    /**
     * Ties a running streamData call to the publisher that feeds it and the table whose schema put
     * reads.
     */
    private static final class Streamer {
        /** Streamer future. */
        private final CompletableFuture<Void> future;

        /** Streamer publisher. */
        private final StreamerPublisher publisher;

        /** Ignite table for the streamer. */
        private final ClientTable table;

        private Streamer(CompletableFuture<Void> future, StreamerPublisher<?> publisher, ClientTable table) {
            this.future = future;
            this.publisher = publisher;
            this.table = table;
        }

        /**
         * The publisher's false result is what put treats as a full buffer.
         */
        private boolean submit(Object item) {
            return publisher.submit(item);
        }

        private void flushAndClose() {
            // Closing the publisher first ends the stream, so the join below can complete once
            // every submitted item has been processed. A failed stream makes join throw.
            publisher.close();

            future.join();
        }
    }
}
