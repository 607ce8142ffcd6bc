package org.renvano.kafka.schema.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.ignite.binary.BinaryObject;
import org.apache.kafka.connect.data.Schema;

/**
 * Schemas derived from binary objects, kept by binary type and its version (the number of fields it has had).
 */
public class ResolvedSchemasCache {
    /** Schema by type id and field count. */
    private final Map<List<Integer>, Schema> schemas = new ConcurrentHashMap<>();

    /** @return Schema kept for the object's type version, derived and kept if there is none. */
    public Schema resolve(BinaryObject obj, Function<BinaryObject, Schema> derive) {
        return schemas.computeIfAbsent(List.of(obj.type().typeId(), obj.type().fieldNames().size()), k -> derive.apply(obj));
    }
}
