/*
 * Gives each caller a distinct int from one shared counter, starting at 1.
 */
package com.telretra.wahiliaudiobible;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two intents that differ only in their
 * extras are not taken for the same one.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // The atomic increment keeps codes distinct across threads; past Integer.MAX_VALUE they
        // wrap to negative values.
        return lastCode.incrementAndGet();
    }
}
