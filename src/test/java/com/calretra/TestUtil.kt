package com.calretra

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs what is queued on the main looper (task listeners, posted work). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds, for work that a background thread finishes. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (done()) return
        // The deadline is checked only after done(), so a condition that first holds at the last
        // moment still passes. A timeout throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
