package org.renvano.kafka.source;

import org.renvano.kafka.CacheEntry;

/**
 * A cache entry and its offset in the cache's source partition.
 *
 * @param entry Entry.
 * @param offset Offset.
 */
public record CacheEntryOffset(CacheEntry entry, long offset) {
}
