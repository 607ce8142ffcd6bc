package org.renvano.kafka;

import java.util.Map;
import java.util.function.Predicate;

import org.apache.ignite.stream.StreamReceiver;
import org.apache.kafka.common.Configurable;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;

/**
 * Makes the user classes that the settings name.
 */
public final class IgniteConnectUtils {
    /** */
    private IgniteConnectUtils() {
    }

    /** @return Filter made from the class, or null without one. */
    public static Predicate<CacheEntry> createFilter(String clsName, Logger log) {
        return clsName == null ? null : newInstance(clsName, log);
    }

    /** @return Stream receiver made from the class. */
    public static StreamReceiver<Object, Object> createStreamReceiver(String clsName, Logger log) {
        return newInstance(clsName, log);
    }

    /** @return Instance of the class, given the settings if it is Kafka's {@code Configurable}; null without a class. */
    public static <T> T newConfigured(String clsName, Map<String, String> settings, Logger log) {
        T res = clsName == null ? null : newInstance(clsName, log);

        if (res instanceof Configurable)
            ((Configurable)res).configure(settings);

        return res;
    }

    /**
     * @param clsName Class name.
     * @param log Logger.
     * @return Instance made through the class's no-arg constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String clsName, Logger log) {
        try {
            return (T)Class.forName(clsName).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e) {
            log.error("Failed to create an instance of " + clsName, e);

            throw new ConnectException("Failed to create an instance of " + clsName, e);
        }
    }
}
