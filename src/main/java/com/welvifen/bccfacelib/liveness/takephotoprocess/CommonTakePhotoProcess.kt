package com.welvifen.bccfacelib.liveness.takephotoprocess

import android.content.Context
import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.liveness.FaceAnalysisContext
import kotlin.math.hypot

/**
 * Approves a face that fits the frame and whose centre has moved little for a second.
 * Subclasses add their pose rules in [poseInstruction].
 */
open class CommonTakePhotoProcess(context: Context) : AbstractTakePhotoProcess(context) {
    private var steadySince: Long? = null
    private var lastCentreX = 0f
    private var lastCentreY = 0f

    override fun reset() {
        steadySince = null
    }

    override fun process(faceAnalysisContext: FaceAnalysisContext): Boolean {
        val placement = faceAnalysisContext.placementInstruction()
        delegate?.onFaceIsCorrectlyPlaced(placement == null)
        val pose = placement ?: poseInstruction(faceAnalysisContext)
        delegate?.onFaceInCorrectPosition(pose == null)
        val instruction = pose ?: steadyInstruction(faceAnalysisContext)
        if (pose != null) steadySince = null
        instruction?.let { delegate?.onSetInstruction(it) }
        return instruction == null
    }

    /** What the pose still lacks, or null when it is good. */
    protected open fun poseInstruction(faceAnalysisContext: FaceAnalysisContext): FeedbackInstruction? = null

    /** HOLD_STEADY until the face centre has stayed within MAX_MOVE of the frame width for STEADY_MS. */
    private fun steadyInstruction(faceAnalysisContext: FaceAnalysisContext): FeedbackInstruction? {
        val box = faceAnalysisContext.face.boundingBox
        val now = System.currentTimeMillis()
        val moved = hypot(box.exactCenterX() - lastCentreX, box.exactCenterY() - lastCentreY) >
            faceAnalysisContext.frameRect.width() * MAX_MOVE
        lastCentreX = box.exactCenterX()
        lastCentreY = box.exactCenterY()
        val since = steadySince?.takeUnless { moved } ?: now
        steadySince = since
        return if (now - since >= STEADY_MS) null else FeedbackInstruction.HOLD_STEADY
    }

    private companion object {
        const val MAX_MOVE = 0.05f
        const val STEADY_MS = 1_000L
    }
}
