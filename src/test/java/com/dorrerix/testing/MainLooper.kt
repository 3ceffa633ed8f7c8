package com.dorrerix.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper until [condition] holds: each pass runs what is due, or first moves the
 * clock on by [step] when one is given. Fails with [timedOut]'s text after [timeoutMs].
 */
fun pumpMainLooperUntil(
    timeoutMs: Long = 10_000,
    step: Duration? = null,
    timedOut: () -> String = { "timed out" },
    condition: () -> Boolean,
) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline, timedOut)
        shadowOf(Looper.getMainLooper()).let { if (step == null) it.idle() else it.idleFor(step) }
        Thread.sleep(10)
    }
}
