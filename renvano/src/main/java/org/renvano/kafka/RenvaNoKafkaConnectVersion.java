package org.renvano.kafka;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version of the connector, filtered into a resource at build time.
 */
public final class RenvaNoKafkaConnectVersion {
    /** Version. */
    private static final String VERSION = load();

    /** */
    private RenvaNoKafkaConnectVersion() {
    }

    /** @return Module version. */
    public static String getVersion() {
        return VERSION;
    }

    /** @return Version from the resource, or "unknown". */
    private static String load() {
        try (InputStream in = RenvaNoKafkaConnectVersion.class.getResourceAsStream("/renvano-kafka-connect.properties")) {
            Properties props = new Properties();

            if (in != null)
                props.load(in);

            return props.getProperty("version", "unknown");
        }
        catch (IOException e) {
            return "unknown";
        }
    }
}
