package com.welvifen.bccfacelib.liveness.livenesschecks

import com.welvifen.bccfacelib.liveness.FaceAnalysisContext

/**
 * One liveness check. LivenessCheckProcess resets every check and sets itself as the delegate
 * before a check runs; start() is called when the process moves on to a check.
 */
abstract class AbstractLivenessCheck {
    var delegate: LivenessCheckDelegate? = null

    open fun start() {}

    abstract fun reset()

    abstract fun check(faceAnalysisContext: FaceAnalysisContext)
}
