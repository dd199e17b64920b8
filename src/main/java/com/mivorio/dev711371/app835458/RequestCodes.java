/*
 * A process-wide AtomicInteger gives each caller a distinct code, starting at 1, even across
 * threads.
 */
package com.mivorio.dev711371.app835458;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh PendingIntent request code per call. */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
