package org.renvano.kafka.source;

import org.apache.kafka.connect.data.Schema;

/**
 * How enum values are sent.
 */
public enum SourceEnumSchemaMapper {
    /** As their names. */
    NAME(Schema.OPTIONAL_STRING_SCHEMA),

    /** As their ordinals. */
    ORDINAL(Schema.OPTIONAL_INT32_SCHEMA);

    /** Schema of the values. */
    final Schema schema;

    /** @param schema Schema of the values. */
    SourceEnumSchemaMapper(Schema schema) {
        this.schema = schema;
    }

    /** @return Mapper of the settings. */
    public static SourceEnumSchemaMapper from(IgniteSourceTaskConfig cfg) {
        return valueOf(cfg.enumPolicy());
    }

    /** @return The enum's value as sent. */
    Object map(String name, int ordinal) {
        return this == NAME ? name : ordinal;
    }
}
