/*
 * Hands out request codes from one process-wide atomic counter, so concurrent callers get distinct
 * values: 1, 2, 3 and so on.
 */
package com.bellaria.laguniaspilihan;

import java.util.concurrent.atomic.AtomicInteger;

/** A new request code for each PendingIntent. */
public class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
