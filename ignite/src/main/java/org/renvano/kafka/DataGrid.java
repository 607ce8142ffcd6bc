package org.renvano.kafka;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteBinary;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteClientDisconnectedException;
import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterTopologyException;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.internal.IgniteClientDisconnectedCheckedException;
import org.apache.ignite.internal.IgnitionEx;
import org.apache.ignite.internal.NodeStoppingException;
import org.apache.ignite.internal.cluster.ClusterTopologyCheckedException;
import org.apache.ignite.internal.util.typedef.X;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.slf4j.Logger;

/**
 * Client node of the cluster, one per constant and JVM, shared by the tasks that use it.
 */
public enum DataGrid {
    /** Node of the sink tasks. */
    SINK,

    /** Node of the source tasks. */
    SOURCE;

    /** Node, null while no task uses it. */
    private Ignite ignite;

    /** Tasks that use the node. */
    private int users;

    /**
     * Starts the client node from the Spring XML unless a task already did.
     *
     * @param igniteCfg Path or URL of the Spring XML configuration.
     */
    public synchronized void init(String igniteCfg) {
        if (users == 0) {
            try {
                IgniteConfiguration cfg = IgnitionEx.loadConfiguration(igniteCfg).get1();

                ignite = Ignition.start(cfg.setIgniteInstanceName(name()).setClientMode(true));
            }
            catch (Exception e) {
                throw new ConnectException("Failed to start the client node from " + igniteCfg, e);
            }
        }

        users++;
    }

    /** Stops the node when the last task that uses it closes. */
    public synchronized void close() {
        if (users > 0 && --users == 0) {
            ignite.close();

            ignite = null;
        }
    }

    /** @param name Cache that is created unless it exists. */
    public void ensureCache(String name) {
        ignite.getOrCreateCache(name);
    }

    /** @return Data streamer of the cache. */
    public IgniteDataStreamer<Object, Object> dataStreamer(String cacheName) {
        return ignite.dataStreamer(cacheName);
    }

    /** @return The cache, keeping binary objects. */
    public IgniteCache<Object, Object> cache(String name) {
        IgniteCache<Object, Object> cache = ignite.cache(name);

        if (cache == null)
            throw new ConnectException("Cache '" + name + "' is not found");

        return cache.withKeepBinary();
    }

    /** @return Binary objects facade. */
    public IgniteBinary binary() {
        return ignite.binary();
    }

    /**
     * @param log Logger.
     * @param ex Failure.
     * @param onReset Run for a cluster fault, which Connect retries once the node has reconnected.
     * @return Exception to throw: retriable for a cluster fault.
     */
    public ConnectException handleFailure(Logger log, Exception ex, Runnable onReset) {
        if (isClusterFault(ex)) {
            log.warn(LogFormat.message(SystemEvent.CLUSTER_FAULT, ex));

            onReset.run();

            return new RetriableException(ex);
        }

        return ex instanceof ConnectException ? (ConnectException)ex : new ConnectException(ex);
    }

    /** Rethrows a cluster fault unchanged. */
    public static void throwIfClusterFault(Exception e) throws Exception {
        if (isClusterFault(e))
            throw e;
    }

    /** @return Whether the failure comes from a disconnected client, a lost topology or a stopping node. */
    private static boolean isClusterFault(Throwable e) {
        return X.hasCause(e, IgniteClientDisconnectedException.class, IgniteClientDisconnectedCheckedException.class,
            ClusterTopologyException.class, ClusterTopologyCheckedException.class, NodeStoppingException.class);
    }
}
