package org.renvano.kafka.sink;

import java.util.List;

/**
 * Options of {@link SinkRecordConverter#convert}.
 *
 * @param nestedStructMode Nested struct mode.
 * @param nestedStructConcatSeparator Separator of flattened field names.
 * @param dropKeyFields Key fields that are not written.
 * @param dropValueFields Value fields that are not written.
 * @param unmappedFieldPolicy Policy for fields with no column.
 */
public record SinkRecordConvertOptions(
    NestedStructMode nestedStructMode,
    String nestedStructConcatSeparator,
    List<String> dropKeyFields,
    List<String> dropValueFields,
    UnmappedFieldPolicy unmappedFieldPolicy
) {
}
