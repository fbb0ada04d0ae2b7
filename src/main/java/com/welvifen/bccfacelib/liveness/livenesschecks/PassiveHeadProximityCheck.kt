package com.welvifen.bccfacelib.liveness.livenesschecks

import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.liveness.FaceAnalysisContext
import com.welvifen.bccfacelib.view.FrameSize

/**
 * Shows each frame size in turn; once the face fits the frame, one extra picture is taken through
 * [takePicture] and the next size follows. Finishes after the last size.
 */
class PassiveHeadProximityCheck : AbstractLivenessCheck() {
    /** Set by CameraImageAnalyzer: takes an extra picture and calls back once it has returned. */
    internal var takePicture: ((onTaken: () -> Unit) -> Unit)? = null
    private var sizeIndex = 0
    private var shownSize: FrameSize? = null
    private var waitingForPicture = false

    override fun reset() {
        sizeIndex = 0
        shownSize = null
        waitingForPicture = false
    }

    override fun check(faceAnalysisContext: FaceAnalysisContext) {
        if (sizeIndex >= SIZES.size) return
        val size = SIZES[sizeIndex]
        if (size != shownSize) {
            // This frame was measured against the previous frame size; the next one meets this.
            shownSize = size
            delegate?.onSetFramePosition(size)
            return
        }
        val instruction = faceAnalysisContext.placementInstruction() ?: FeedbackInstruction.HOLD_STEADY
        delegate?.onSetInstruction(instruction)
        delegate?.onSetProgress(sizeIndex.toFloat() / SIZES.size)
        if (instruction != FeedbackInstruction.HOLD_STEADY || waitingForPicture) return
        waitingForPicture = true
        takePicture?.invoke(::onPictureTaken)
    }

    private fun onPictureTaken() {
        waitingForPicture = false
        sizeIndex++
        delegate?.onSetProgress(sizeIndex.toFloat() / SIZES.size)
        if (sizeIndex == SIZES.size) delegate?.onCheckFinished()
    }

    private companion object {
        val SIZES = listOf(FrameSize.small, FrameSize.large)
    }
}
