/*
 * Times how long the face keeps smiling and reports progress toward a one-second hold. The check
 * finishes once the hold is reached, and reset() clears both the timer and the finished flag so
 * the check can run again.
 */
package com.welvifen.bccfacelib.liveness.livenesschecks

import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.liveness.FaceAnalysisContext
import com.welvifen.bccfacelib.navigation.BCCFaceSettings

/**
 * Passes once a smile (smilingProbability >= threshold) has been held for a second; a frame
 * without one starts the second over.
 */
class SmileCheck : AbstractLivenessCheck() {
    private var smilingSince: Long? = null
    private var finished = false

    override fun reset() {
        smilingSince = null
        finished = false
    }

    override fun check(faceAnalysisContext: FaceAnalysisContext) {
        if (finished) return
        delegate?.onSetInstruction(FeedbackInstruction.SMILE)
        // A missing probability counts as 0, so a frame with no smile value restarts the hold.
        val probability = faceAnalysisContext.face.smilingProbability ?: 0f
        if (probability < BCCFaceSettings.smilingProbabilityThreshold) {
            smilingSince = null
            delegate?.onSetProgress(0f)
            return
        }
        val now = System.currentTimeMillis()
        // The first smiling frame stamps the start time, and later smiling frames keep it.
        val since = smilingSince ?: now.also { smilingSince = it }
        // Example: 600 ms into the hold gives 0.6, and 1,200 ms is capped at 1.
        val progress = ((now - since) / HOLD_MS.toFloat()).coerceAtMost(1f)
        delegate?.onSetProgress(progress)
        if (progress >= 1f) {
            finished = true
            delegate?.onCheckFinished()
        }
    }

    private companion object {
        const val HOLD_MS = 1_000L
    }
}
