/*
 * Polls a condition in up to 500 rounds of a 10 ms sleep, running the main looper's queued tasks
 * after each sleep so results posted from background threads take effect, then fails the test if
 * the condition never held.
 */
package id.weltato.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits, up to five seconds, for what a background thread posts to the main thread. */
final class MainLooper {
    private MainLooper() {
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checked once before any sleep, so a condition that already holds returns at once.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }
}
