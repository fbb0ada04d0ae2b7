package com.welvifen.bccfacelib.liveness.livenesschecks

import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.view.FrameSize

/**
 * What LivenessCheckProcess reports while it walks through its checks.
 */
interface LivenessCheckProcessDelegate {
    /** The check that now runs, or null once all have finished. */
    fun onStartSingleLivenessCheck(check: AbstractLivenessCheck?)
    fun onSetInstruction(instruction: FeedbackInstruction)
    fun onSetProgress(progress: Float)
    fun onSetFramePosition(frameSize: FrameSize)
    fun onFinishSingleLivenessCheck()
    fun onFinishAllLivenessCheck()
}
