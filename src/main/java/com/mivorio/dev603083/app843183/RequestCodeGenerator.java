/*
 * Process-wide counter that starts at 0, so the codes begin again with each process.
 */
package com.mivorio.dev603083.app843183;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so intents that differ only
 * in their extras are not merged.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // The atomic increment gives concurrent callers distinct codes; the first call returns 1.
        return lastCode.incrementAndGet();
    }
}
