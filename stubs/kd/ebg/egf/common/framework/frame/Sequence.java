/*
 * Stand-in for the gateway framework's sequence generator: ids unique in this process, made of the
 * clock's milliseconds and a counter.
 */
package kd.ebg.egf.common.framework.frame;

import java.util.concurrent.atomic.AtomicLong;

public class Sequence {
    private static final AtomicLong COUNTER = new AtomicLong();

    public static String genSequence() {
        return gen18Sequence();
    }

    /**
     * 13 digits of milliseconds followed by 5 of the counter.
     */
    public static String gen18Sequence() {
        return String.format("%013d%05d", System.currentTimeMillis(), COUNTER.incrementAndGet() % 100000);
    }
}
