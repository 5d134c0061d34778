/*
 * Hands out increasing int ids from one shared atomic counter. The seed keeps only the low 32 bits
 * of the clock, and incrementAndGet wraps around on overflow.
 */
package com.ixlerel.dev863890.app957254;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call. They start from the clock, so a code is
 * not handed out again after the app restarts while the system still holds an earlier
 * PendingIntent.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return lastId.incrementAndGet();
    }
}
