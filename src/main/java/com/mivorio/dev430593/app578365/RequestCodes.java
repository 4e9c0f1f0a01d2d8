package com.mivorio.dev430593.app578365;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so intents that differ only in extras are
 * not merged.
 */
final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger();

    static int next() {
        return NEXT.incrementAndGet();
    }
}
