/*
 * Polls a condition while pumping Robolectric's main looper, for tests that wait on work finishing
 * off the main thread; until is the only entry point.
 */
package com.briterio.run;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** How the tests of the app's jobs wait for its background work: the main looper runs on while they wait. */
public final class AppWait {
    private AppWait() {
    }

    /** Idles the main looper every 50 ms until the condition holds, for at most timeoutMs; fails when it never held. */
    public static void until(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before each 50 ms sleep, and only the sleeps count toward the
        // timeout, so a timeout of 10000 allows at most 200 rounds.
        for (long waited = 0; waited < timeoutMs && !condition.getAsBoolean(); waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; the final assertion then decides
                // the outcome.
                Thread.currentThread().interrupt();
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that became true during the last idle
        // still passes.
        assertTrue(condition.getAsBoolean());
    }
}
