package com.welvifen.bccfacelib.liveness

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.face.Face
import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.camera.MainCameraActivity
import com.welvifen.bccfacelib.liveness.livenesschecks.AbstractLivenessCheck
import com.welvifen.bccfacelib.liveness.livenesschecks.LivenessCheckProcess
import com.welvifen.bccfacelib.liveness.livenesschecks.LivenessCheckProcessDelegate
import com.welvifen.bccfacelib.liveness.livenesschecks.PassiveHeadProximityCheck
import com.welvifen.bccfacelib.liveness.takephotoprocess.AbstractTakePhotoProcess
import com.welvifen.bccfacelib.view.FrameSize

/**
 * Runs the liveness checks and the take-photo process on the camera frames. With
 * settings.takePictureATheEnd the checks come first and the take-photo process then guides to the
 * shot; otherwise the take-photo process first gates the pose and the shot follows the last check
 * at once. Frames arrive on the camera executor; FaceDetector reports, and every step runs, on the
 * main looper.
 */
class CameraImageAnalyzer(
    private val delegate: LivenessCheckerAnalyzerDelegate,
    private val takePhotoProcess: AbstractTakePhotoProcess,
    livenessChecks: ArrayList<AbstractLivenessCheck>,
    private val takePicture: ((Bitmap?) -> Unit) -> Unit
) : ImageAnalysis.Analyzer, LivenessCheckProcessDelegate {

    enum class State { POSITIONING, LIVENESS_CHECKS, TAKING_PHOTO, FINISHED }

    private val takePictureAtTheEnd = MainCameraActivity.settings.takePictureATheEnd
    private val hasChecks = livenessChecks.isNotEmpty()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val additionalBitmaps = mutableListOf<Bitmap>()
    private var frameSize = FrameSize.default
    /** Counts resets, so an extra picture that returns after a reset is dropped. */
    private var round = 0
    @Volatile
    private var paused = false
    private var checkFinished = false

    var currentState = firstState()
        private set

    init {
        takePhotoProcess.delegate = delegate
        livenessChecks.filterIsInstance<PassiveHeadProximityCheck>()
            .forEach { it.takePicture = ::takeAdditionalPicture }
    }

    private val process = LivenessCheckProcess(this, livenessChecks)

    override fun analyze(imageProxy: ImageProxy) {
        if (paused) {
            imageProxy.close()
            return
        }
        val width = imageProxy.width
        val height = imageProxy.height
        FaceDetector.detect(
            imageProxy,
            { face -> onFace(face, width, height) },
            { delegate.onFaceLost() },
            { onSetInstruction(FeedbackInstruction.FACE_NOT_FOUND) }
        )
    }

    private fun onFace(face: Face, width: Int, height: Int) {
        delegate.onFaceDetected(face)
        val context = FaceAnalysisContext.create(
            face, width, height, FaceDetector.imageRotation, delegate.getFrameRect(), frameSize
        )
        when (currentState) {
            State.POSITIONING -> if (takePhotoProcess.process(context)) currentState = State.LIVENESS_CHECKS
            State.LIVENESS_CHECKS -> process.check(context)
            State.TAKING_PHOTO -> if (takePhotoProcess.process(context)) takeShot()
            State.FINISHED -> Unit
        }
    }

    fun start() {
        paused = false
    }

    fun pause() {
        paused = true
    }

    /** Restarts the checks, the take-photo process, the extra pictures and the face tracking. */
    fun reset() {
        round++
        checkFinished = false
        additionalBitmaps.clear()
        FaceDetector.currentFaceTrackingId = -1
        takePhotoProcess.reset()
        onSetFramePosition(FrameSize.default)
        currentState = firstState()
        process.reset()
    }

    fun hasFinished(): Boolean = process.hasFinished()

    /**
     * Called once the check-passed animation has ended. Cancelling the animation on a reset ends
     * it too, so only a finished check moves on. Resumes first, so a shot's pause stays.
     */
    fun nextLivenessCheck() {
        if (!checkFinished) return
        checkFinished = false
        start()
        process.nextCheck()
    }

    fun getAdditionalBitmaps(): List<Bitmap> = additionalBitmaps.toList()

    private fun firstState() = when {
        !hasChecks -> State.TAKING_PHOTO
        takePictureAtTheEnd -> State.LIVENESS_CHECKS
        else -> State.POSITIONING
    }

    private fun takeShot() {
        currentState = State.FINISHED
        delegate.onCanTakePicture()
    }

    /** The picture returns on the camera executor; it is kept and reported on the main looper. */
    private fun takeAdditionalPicture(onTaken: () -> Unit) {
        val pictureRound = round
        takePicture { bitmap ->
            mainHandler.post {
                if (pictureRound == round) {
                    bitmap?.let { additionalBitmaps.add(it) }
                    onTaken()
                }
            }
        }
    }

    override fun onStartSingleLivenessCheck(check: AbstractLivenessCheck?) {
        check?.let { delegate.onBeginSingleLivenessCheck(it) }
    }

    override fun onSetInstruction(instruction: FeedbackInstruction) = delegate.onSetInstruction(instruction)

    override fun onSetProgress(progress: Float) = delegate.onSetProgress(progress)

    override fun onSetFramePosition(frameSize: FrameSize) {
        this.frameSize = frameSize
        delegate.onSetFramePosition(frameSize)
    }

    override fun onFinishSingleLivenessCheck() {
        checkFinished = true
        pause()
        delegate.onEndSingleLivenessCheck()
    }

    override fun onFinishAllLivenessCheck() {
        delegate.onEndAllLivenessChecks()
        if (takePictureAtTheEnd) {
            onSetFramePosition(FrameSize.default)
            currentState = State.TAKING_PHOTO
        } else {
            takeShot()
        }
    }
}
