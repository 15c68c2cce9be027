/*
 * Hands out request codes from one process-wide counter. incrementAndGet gives concurrent callers
 * distinct values.
 */
package com.mivorio.dev531981.app502656;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each PendingIntent gets a code of its own, so that one that
 * differs from an earlier one only in its extras does not reuse the earlier one's extras.
 */
public final class RequestCodes {

    /**
     * Starts at 0, so the first code is 1.
     */
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * @return a request code that no earlier call returned.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
