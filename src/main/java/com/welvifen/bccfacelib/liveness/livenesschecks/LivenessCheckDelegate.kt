package com.welvifen.bccfacelib.liveness.livenesschecks

import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.view.FrameSize

/**
 * What a single liveness check reports; LivenessCheckProcess is the one that listens.
 */
interface LivenessCheckDelegate {
    fun onSetInstruction(instruction: FeedbackInstruction)
    fun onSetProgress(progress: Float)
    fun onSetFramePosition(frameSize: FrameSize)
    fun onCheckFinished()
}
