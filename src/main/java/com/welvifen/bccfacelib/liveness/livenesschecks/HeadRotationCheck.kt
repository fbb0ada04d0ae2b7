package com.welvifen.bccfacelib.liveness.livenesschecks

import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.liveness.FaceAnalysisContext
import com.welvifen.bccfacelib.navigation.BCCFaceSettings
import kotlin.random.Random

/**
 * Passes once the head has turned BCCFaceSettings.RotateAngle degrees to the user's left or right.
 * A positive headEulerAngleY is the user's left, as ML Kit documents for the upright image.
 */
open class HeadRotationCheck(internal var toLeft: Boolean) : AbstractLivenessCheck() {
    private var finished = false

    override fun reset() {
        finished = false
    }

    override fun check(faceAnalysisContext: FaceAnalysisContext) {
        if (finished) return
        delegate?.onSetInstruction(
            if (toLeft) FeedbackInstruction.ROTATE_LEFT else FeedbackInstruction.ROTATE_RIGHT
        )
        val angleY = faceAnalysisContext.face.headEulerAngleY
        val angle = if (toLeft) angleY else -angleY
        delegate?.onSetProgress((angle / BCCFaceSettings.RotateAngle).coerceIn(0f, 1f))
        if (angle >= BCCFaceSettings.RotateAngle) {
            finished = true
            delegate?.onCheckFinished()
        }
    }
}

/** Picks the side at random on each reset. */
class RandomHeadRotationCheck : HeadRotationCheck(Random.nextBoolean()) {
    override fun reset() {
        super.reset()
        toLeft = Random.nextBoolean()
    }
}
