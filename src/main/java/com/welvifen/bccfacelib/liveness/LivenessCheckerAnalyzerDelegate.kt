package com.welvifen.bccfacelib.liveness

import android.graphics.RectF
import com.google.mlkit.vision.face.Face
import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.liveness.livenesschecks.AbstractLivenessCheck
import com.welvifen.bccfacelib.view.FrameSize

/**
 * What CameraImageAnalyzer and the take-photo processes tell the camera screen.
 */
interface LivenessCheckerAnalyzerDelegate {
    fun onSetInstruction(fbInstruction: FeedbackInstruction)
    fun onSetProgress(progress: Float)
    fun onSetFramePosition(frameSize: FrameSize)
    fun onBeginSingleLivenessCheck(check: AbstractLivenessCheck)
    fun onEndSingleLivenessCheck()
    fun onEndAllLivenessChecks()
    fun onFaceDetected(face: Face)
    fun onFaceLost()
    fun onFaceIsCorrectlyPlaced(isCorrect: Boolean)
    fun onFaceInCorrectPosition(isGood: Boolean)
    fun onCanTakePicture()
    /** The face frame in the coordinates of the view that shows the preview. */
    fun getFrameRect(): RectF
    fun onAnalyzerFinished()
    fun showToast(message: String)
    fun showErrorMessage(message: String)
}
