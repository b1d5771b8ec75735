package com.salesforce.security;

/**
 * A single-value enum usable as a singleton cache key.
 */
public enum DummySingletonCacheKey {
    /**
     * This is the only value, used as the key of a cache holding one entry.
     */
    INSTANCE
}
