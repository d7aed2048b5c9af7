/*
 * Polls a condition every 20 ms on the calling thread until it holds, failing with an
 * AssertionError naming what was awaited after 15 seconds.
 */
package testutil;

import java.util.function.BooleanSupplier;

/** Waits for what other threads do. */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
