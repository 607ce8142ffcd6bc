package org.renvano.kafka;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/**
 * One server node on loopback for the test JVM, joined by the connectors through the shipped client XML.
 */
public final class TestGrid {
    /** The shipped client XML. */
    public static final String CLIENT_XML = new File("config/ignite-client.xml").getAbsolutePath();

    /** Server node. */
    private static Ignite server;

    /** @return The server node, started on first use. */
    public static synchronized Ignite server() {
        if (server == null) {
            server = Ignition.start(new IgniteConfiguration().setIgniteInstanceName("server").setLocalHost("127.0.0.1")
                .setClientConnectorConfiguration(null).setDiscoverySpi(new TcpDiscoverySpi()
                    .setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(List.of("127.0.0.1:47500..47509")))));
        }

        return server;
    }

    /** Stops the server node; the next {@link #server()} starts a new one. */
    public static synchronized void stopServer() {
        server.close();
        server = null;
    }

    /** @return Settings with the client XML and the key-value pairs, the server started. */
    public static Map<String, String> props(String... kv) {
        server();

        Map<String, String> res = new HashMap<>(Map.of("igniteCfg", CLIENT_XML));

        for (int i = 0; i < kv.length; i += 2)
            res.put(kv[i], kv[i + 1]);

        return res;
    }

    /** @return Binary view of the cache, created unless it exists. */
    public static IgniteCache<Object, Object> cache(String name) {
        return server().getOrCreateCache(name).withKeepBinary();
    }
}
