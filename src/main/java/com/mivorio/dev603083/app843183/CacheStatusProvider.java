/*
 * Lets the episode lists ask a cache for the state and progress of each uri, and lets callers hear
 * about state changes.
 */
package com.mivorio.dev603083.app843183;

/**
 * Tells the episode lists the cache state and saved progress of a uri.
 */
public interface CacheStatusProvider {

    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);

    interface CacheStatusListener {
        void setStatus(String uri, CacheItem.CacheState status);
    }
}
