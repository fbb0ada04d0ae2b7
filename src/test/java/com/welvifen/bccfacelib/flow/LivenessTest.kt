/*
 * Feeds frames to the camera screen to check that losing the face mid-sequence restarts the
 * liveness checks. A held smile leads to a rotate instruction, five faceless frames drop it, and a
 * returning face gets the smile instruction again with one restart counted.
 */
package com.welvifen.bccfacelib.flow

import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.analytics.BCCFaceAnalytics
import com.welvifen.bccfacelib.stubs.StandInCamera
import org.junit.Assert.*
import org.junit.Test

class LivenessTest : Host() {
    @Test fun lostFaceRestartsTheChecks() {
        host().initializeCapture()
        val cam = cam()
        // The window is made visible so views that follow window visibility run.
        StandInCamera.showWindow(cam.get())
        val smileText = app.getString(R.string.lib_smile_for_a_second)
        val rotate = listOf(R.string.lib_rotate_left, R.string.lib_rotate_right).map(app::getString)
        // feedUntil stops feeding once done() holds, so the wait is capped near 300 × 20 ms, about
        // six seconds.
        fun feedUntil(done: () -> Boolean) = repeat(300) { if (!done()) { feed(cam); Thread.sleep(20) } }
        person = true
        smile = 1f
        feedUntil { label(cam) in rotate }
        person = false
        smile = 0f
        repeat(5) { feed(cam) }
        person = true
        feedUntil { label(cam) == smileText }
        assertEquals(smileText, label(cam))
        assertEquals(1, BCCFaceAnalytics.getReturnAnalytics().numberOfRestarts)
    }
}
