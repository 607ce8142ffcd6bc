package org.renvano.kafka.sink;

import java.util.List;

/**
 * Options of {@link SinkRecordConverter#convert}, as the settings of the same names say.
 */
public record SinkRecordConvertOptions(
    NestedStructMode nestedStructMode,
    String nestedStructConcatSeparator,
    List<String> dropKeyFields,
    List<String> dropValueFields,
    UnmappedFieldPolicy unmappedFieldPolicy
) {
}
