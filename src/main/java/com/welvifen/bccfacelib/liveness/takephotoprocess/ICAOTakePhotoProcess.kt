/*
 * Adds ICAO pose rules on top of the common fit-and-steady approval.
 * CommonTakePhotoProcess.process asks poseInstruction only after the face fits the frame, and the
 * rules are tried in order so only one instruction is given at a time. process() stamps the start
 * time on its first call after reset, and the eyes-open timeout counts from that time.
 */
package com.welvifen.bccfacelib.liveness.takephotoprocess

import android.content.Context
import com.google.mlkit.vision.face.Face
import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.camera.MainCameraActivity
import com.welvifen.bccfacelib.liveness.FaceAnalysisContext
import kotlin.math.abs

/**
 * Adds the ICAO pose: head straight, no smile, and both eyes open; open eyes are asked only for
 * settings.stopVerifyEyesOpenTimeout seconds after the process started. An unknown probability
 * does not block the photo.
 */
class ICAOTakePhotoProcess(context: Context) : CommonTakePhotoProcess(context) {
    private var startTime: Long? = null

    override fun reset() {
        super.reset()
        startTime = null
    }

    override fun process(faceAnalysisContext: FaceAnalysisContext): Boolean {
        if (startTime == null) startTime = System.currentTimeMillis()
        return super.process(faceAnalysisContext)
    }

    override fun poseInstruction(faceAnalysisContext: FaceAnalysisContext): FeedbackInstruction? {
        val face = faceAnalysisContext.face
        // Converts the setting from seconds to milliseconds; the default of 20 gives 20,000.
        val eyesTimeoutMs = MainCameraActivity.settings.stopVerifyEyesOpenTimeout * 1000
        return when {
            // Any of the three head angles above 10 degrees takes precedence over the smile and
            // eye rules.
            maxOf(abs(face.headEulerAngleX), abs(face.headEulerAngleY), abs(face.headEulerAngleZ)) > MAX_ANGLE ->
                FeedbackInstruction.LOOK_STRAIGHT
            (face.smilingProbability ?: 0f) >= MAX_SMILE -> FeedbackInstruction.DONT_SMILE
            // startTime was set in process() before super.process reaches this rule, so the eyes
            // are only checked until the timeout runs out.
            System.currentTimeMillis() - startTime!! < eyesTimeoutMs && eyesClosed(face) ->
                FeedbackInstruction.OPEN_EYES
            else -> null
        }
    }

    private fun eyesClosed(face: Face) =
        (face.leftEyeOpenProbability ?: 1f) < MIN_EYE_OPEN || (face.rightEyeOpenProbability ?: 1f) < MIN_EYE_OPEN

    private companion object {
        const val MAX_ANGLE = 10f
        const val MAX_SMILE = 0.3f
        const val MIN_EYE_OPEN = 0.5f
    }
}
