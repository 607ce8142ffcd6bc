package org.renvano.kafka.util;

import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Maps a Kafka topic name to an Ignite table name through an optional regex and replacement pair.
 */
public final class TopicTableNameConverter {
    /** Pattern, or null when no pair is configured. */
    private final Pattern pattern;

    /** Replacement. */
    private final String replacement;

    /**
     * @param regexPair Supplier of the pattern and its replacement, an empty list for none.
     */
    public TopicTableNameConverter(Supplier<List<String>> regexPair) {
        List<String> pair = regexPair.get();

        pattern = pair.isEmpty() ? null : Pattern.compile(pair.get(0));
        replacement = pair.isEmpty() ? null : pair.get(1);
    }

    /**
     * @param name Topic name.
     * @return Table name.
     */
    public String convert(String name) {
        return pattern == null ? name : pattern.matcher(name).replaceAll(replacement);
    }
}
