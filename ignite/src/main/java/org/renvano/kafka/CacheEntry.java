package org.renvano.kafka;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Cache, key and value of an entry; a null value is a removal.
 */
public class CacheEntry {
    /** */
    private final String cache;

    /** */
    private final Object key;

    /** */
    private final Object val;

    /** Value null for a removal. */
    public CacheEntry(String cache, Object key, Object val) {
        this.cache = cache;
        this.key = key;
        this.val = val;
    }

    /** @return Cache name. */
    public String getCache() {
        return cache;
    }

    /** @return Key. */
    public Object getKey() {
        return key;
    }

    /** @return Value, null for a removal. */
    public Object getValue() {
        return val;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "CacheEntry [cache=" + cache + (S.includeSensitive() ? ", key=" + key + ", val=" + val : "") + ']';
    }
}
