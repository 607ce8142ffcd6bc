package org.renvano.kafka;

import java.io.InputStream;
import java.util.Properties;

/**
 * Version of the connector, filtered into a resource at build time.
 */
public final class RenvaNoKafkaConnectVersion {
    /** */
    private RenvaNoKafkaConnectVersion() {
    }

    /** @return Module version, or "unknown". */
    public static String getVersion() {
        try (InputStream in = RenvaNoKafkaConnectVersion.class.getResourceAsStream("/renvano-kafka-connect.properties")) {
            Properties props = new Properties();

            props.load(in);

            return props.getProperty("version");
        }
        catch (Exception e) {
            return "unknown";
        }
    }
}
