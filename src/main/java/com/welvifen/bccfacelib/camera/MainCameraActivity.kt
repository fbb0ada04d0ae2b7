/*
 * Runs a face capture screen: CameraX preview, still capture and frame analysis are bound to the
 * activity's lifecycle, and analysis frames go to a CameraImageAnalyzer on one background
 * executor. The analyzer reports back through the delegate callbacks (instructions, progress, face
 * found or lost, checks begun and ended). Those callbacks drive the instruction label, speech
 * feedback, the mask fades and a check icon whose animation end moves on to the next liveness
 * check. When a picture may be taken, the still is captured, the photos are saved on a worker
 * thread, the passive liveness result is generated and the screen finishes with RESULT_OK. Its
 * settings come from the companion object's mutable fields, which must be set before the activity
 * is built, because the photo process and analyzer read them during construction.
 */
package com.welvifen.bccfacelib.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.analytics.BCCFaceAnalytics
import com.welvifen.bccfacelib.camera.util.MainCameraViewModel
import com.welvifen.bccfacelib.capture.CameraImageCapturer
import com.welvifen.bccfacelib.capture.ImageCaptureDelegate
import com.welvifen.bccfacelib.databinding.ActivityMainCameraBinding
import com.welvifen.bccfacelib.faceApi.BCCFaceReturnData
import com.welvifen.bccfacelib.faceApi.enums.ImageCompressionFormat
import com.welvifen.bccfacelib.feedback.FeedbackManager
import com.welvifen.bccfacelib.liveness.CameraImageAnalyzer
import com.welvifen.bccfacelib.liveness.LivenessCheckerAnalyzerDelegate
import com.welvifen.bccfacelib.liveness.livenesschecks.AbstractLivenessCheck
import com.welvifen.bccfacelib.liveness.takephotoprocess.AbstractTakePhotoProcess
import com.welvifen.bccfacelib.liveness.takephotoprocess.CommonTakePhotoProcess
import com.welvifen.bccfacelib.liveness.takephotoprocess.ICAOTakePhotoProcess
import com.welvifen.bccfacelib.livenessdataprotector.IntegrityValidationData
import com.welvifen.bccfacelib.navigation.BCCFaceAPI
import com.welvifen.bccfacelib.navigation.BCCFaceSettings
import com.welvifen.bccfacelib.navigation.SpeechSettings
import com.welvifen.bccfacelib.usecases.GeneratePassiveResultInput
import com.welvifen.bccfacelib.usecases.GeneratePassiveResultUseCaseImp
import com.welvifen.bccfacelib.util.BCCGenericObserver
import com.welvifen.bccfacelib.util.CommonAnimationListener
import com.welvifen.bccfacelib.util.Function
import com.welvifen.bccfacelib.util.OnActionListener
import com.welvifen.bccfacelib.view.FrameSize
import com.welvifen.bccfacelib.view.fadeIn
import com.welvifen.bccfacelib.view.fadeOut
import com.google.mlkit.vision.face.Face
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * One activity serves as analyzer delegate, capture delegate and action listener, so all three
 * kinds of event arrive here.
 */
class MainCameraActivity : AppCompatActivity(),
    LivenessCheckerAnalyzerDelegate,
    ImageCaptureDelegate,
    OnActionListener {
    /**
     * Turns analyzer events into the text to show; onSetInstruction asks it for the next
     * instruction after every event.
     */
    private var userFeedbackController: UserFeedbackController = UserFeedbackController(this)
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var binding: ActivityMainCameraBinding
    private var camera: Camera? = null
    private var imageCapturer: ImageCapture? = null
    /**
     * Set only in onDestroy; onFaceLost and onFaceDetected check it so that late analyzer events
     * neither restart analysis nor animate masks on a destroyed screen.
     */
    private var didActivityFinished: Boolean = false
    private var feedbackManager: FeedbackManager? = null
    /**
     * Filled asynchronously by fetchAdvertisingInfo, so it may still be null when the passive
     * result is built; an empty string is passed then.
     */
    private var deviceAdvertisementId: String? = null

    /**
     * Chosen once, at construction, from settings.useICAO; changing settings afterwards does not
     * affect this instance.
     */
    private val takePhotoProcess: AbstractTakePhotoProcess =
        getCorrectPhotoProcess(this)
    /**
     * The analyzer gets takePicture as its way to obtain a bitmap of the current camera frame.
     */
    internal val cameraImageAnalyzer = CameraImageAnalyzer(
        this, takePhotoProcess, settings.livenessList
    ) { callback -> takePicture(callback) }
    private val cameraImageCapturer = CameraImageCapturer(this)
    private val mainCameraVM: MainCameraViewModel = MainCameraViewModel()

    /**
     * Records which mask is the target, so that showPreviewMask and hidePreviewMask start fades
     * only on a real change.
     */
    private var isMaskVisible = false
    private var currentMaskAnimation: ViewPropertyAnimator? = null

    private var imageAnalyzer: ImageAnalysis? = null

    /**
     * Together with startInstructionTimer, measures how long the previous instruction lasted; the
     * time is reported to analytics when the next instruction arrives.
     */
    private var lastInstruction: String? = null
    private var startInstructionTimer: Long? = null

    private var preview: Preview? = null
    private var lensFacing: Int = CameraSelector.LENS_FACING_FRONT
    /**
     * Becomes true only after binding succeeds; until then takePicture hands back null at once.
     */
    private var finishedCameraSetup = false

    /**
     * Updated by the FeedbackManager callback; while true, onSetInstruction drops incoming
     * instructions entirely, so the label does not change in the middle of an utterance.
     */
    private var isSpeaking = false
    /**
     * Set once the passive result callback has run, just before the screen finishes.
     */
    internal var didCallDelegate = false

    private data class CapturedImages(val original: Bitmap?, val cropped: Bitmap?)
    /**
     * Holds both bitmaps between the capture and the save thread; both stay null until
     * onFinishedTakePictureProcess runs.
     */
    private var capturedImages: CapturedImages = CapturedImages(null, null)

    /**
     * Returning to the screen after it was stopped starts capture over: reset() clears analyzer
     * state and the progress bar, then initializeActivity binds the camera again.
     */
    override fun onRestart() {
        super.onRestart()

        reset()
        initializeActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ID arrives later through the callback; onCreate does not wait for it.
        LivenessDeviceInfo.fetchAdvertisingInfo(applicationContext) { deviceAdvertisementId = it }

        binding = ActivityMainCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Clears return data from any earlier run before this capture starts.
        BCCFaceAPI.getReturnValues().clearReturnData(this)
        BCCFaceAPI.setActionListener(this)

        // One thread, so analysis frames and capture callbacks never run at the same time.
        cameraExecutor = Executors.newSingleThreadExecutor()

        setupSpeechSettings()
        setupFlipCameraButton()
        setupFlashButton()
        setupAnimations()
        // Starts with the undetected mask opaque and the detected mask transparent, which matches
        // isMaskVisible being false.
        resetPreviewMaskState()

        // The camera starts only once CAMERA permission is held; otherwise
        // onRequestPermissionsResult continues.
        requestPermissions()
    }

    /**
     * Visibility depends on both the enable flag and the current lens, so it is computed again
     * after every flip.
     */
    private fun setFlashButtonVisibility(flashButton: ImageButton) {
        flashButton.visibility =
            mainCameraVM.getFlashButtonVisibility(enableFlashButton, lensFacing)
    }

    private fun setupFlipCameraButton() {
        val flipCameraButton = findViewById<ImageButton>(R.id.flipCameraButton)
        flipCameraButton.visibility =
            if (enableFlipCameraButton) View.VISIBLE else View.GONE

        flipCameraButton.setOnClickListener {
            flipCamera()
        }
    }

    private fun setupFlashButton() {
        val flashButton = findViewById<ImageButton>(R.id.flashlightButton)
        setFlashButtonVisibility(flashButton)

        flashButton.setOnClickListener {
            toggleFlash(flashButton)
        }
    }

    /**
     * Runs during property initialisation, before onCreate, so it can read only the companion
     * settings.
     */
    private fun getCorrectPhotoProcess(context: Context): AbstractTakePhotoProcess =
        if (settings.useICAO) {
            ICAOTakePhotoProcess(context)
        } else {
            CommonTakePhotoProcess(context)
        }

    private fun restartAnalysis() = cameraImageAnalyzer.start()

    private fun requestPermissions() {
        if (allPermissionsGranted()) {
            initializeActivity()
        } else {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
            )
        }
    }

    /**
     * The manager is created even when speechSettings is null; only the mute button depends on
     * speech settings being present.
     */
    private fun setupSpeechSettings() {
        feedbackManager = FeedbackManager(speechSettings, this) { speaking ->
            isSpeaking = speaking
        }
        if (speechSettings == null) return

        val muteButton = findViewById<ImageButton>(R.id.mute_button).apply {
            visibility = View.VISIBLE
            setImageResource(
                if (feedbackManager!!.isMuted) R.drawable.volume_cross
                else R.drawable.volume_high
            )
        }

        // Toggles first, then reads isMuted again, so the icon always shows the manager's new
        // state.
        muteButton.setOnClickListener {
            feedbackManager?.changeMuteStatus()
            muteButton.setImageResource(
                if (feedbackManager!!.isMuted) R.drawable.volume_cross
                else R.drawable.volume_high
            )
        }
    }

    /**
     * Start shows the icon; end hides it and advances the checks; cancel hides it without
     * advancing. reset() cancels the animation, so a restart after the face is lost does not skip
     * a check.
     */
    private fun setupAnimations() {
        binding.livenessCheckIcon.addAnimatorListener(
            CommonAnimationListener(
                onStart = { binding.livenessCheckIcon.visibility = View.VISIBLE },
                onEnd = { onAnimationCompleteCallback() },
                onCancel = { binding.livenessCheckIcon.visibility = View.GONE })
        )
    }

    private fun initializeActivity() {
        setupClickListeners()

        // Read from the configured direction each time, so after onRestart a lens chosen with the
        // flip button reverts to the configured one.
        lensFacing = initCameraFaceDirection
        startCamera()
        cameraImageAnalyzer.start()
    }

    private fun setupClickListeners() {
        // Finishing here sets no result, so the caller gets the platform default, RESULT_CANCELED.
        binding.menuLeftIcon.setOnClickListener { finish() }
        binding.menuRightIcon.setOnClickListener {
            helpClickCallback?.apply(this)
        }
    }

    /**
     * Each call builds new use cases and starts analytics again, including on every flip; the
     * listener runs on the main executor, so binding and view changes happen on the UI thread.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            setupAnalyzer()
            setupPreview()
            setupImageCapture()

            val cameraSelector =
                CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build()

            bindCameraClasses(cameraProvider, cameraSelector)
            // Refreshes flash visibility once the camera for the new lens is bound.
            setupFlashButton()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun setupImageCapture() {
        // Asks for a 480 by 640 portrait image at rotation 0, with capture tuned for quality over
        // latency.
        imageCapturer =
            ImageCapture.Builder()
                .setTargetRotation(Surface.ROTATION_0)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setTargetResolution(Size(480, 640))
                .build()
    }

    private fun setupAnalyzer() {
        BCCFaceAnalytics.startAnalytics()

        // Default analysis settings; every frame goes to cameraImageAnalyzer on cameraExecutor.
        imageAnalyzer = ImageAnalysis.Builder()
            .build()
            .also { analysis ->
                analysis.setAnalyzer(cameraExecutor, cameraImageAnalyzer)
            }
    }

    private fun setupPreview() {
        preview =
            Preview.Builder()
                .build()
    }

    private fun bindCameraClasses(cameraProvider: ProcessCameraProvider, cameraSelector: CameraSelector) {
        try {
            // Removes the previous lens's use cases first, since the same use case types are bound
            // again for the new selector.
            cameraProvider.unbindAll()

            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageCapturer, imageAnalyzer
            )
            // The surface is attached after binding; onCanTakePicture detaches it to freeze the
            // preview.
            preview?.setSurfaceProvider(binding.cameraView.surfaceProvider)
            finishedCameraSetup = true
        } catch (e: Exception) {
            Log.e(TAG, "Use case binding failed", e)
            // Without a bound camera the capture cannot go on, so the screen closes and the
            // capture ends as aborted.
            Toast.makeText(this, "Camera could not be started.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Turns the torch off only when the view model says so for the current lens, then switches
     * lens and rebinds. Flash visibility uses the new lens at once, before the asynchronous bind
     * has finished.
     */
    private fun flipCamera() {
        val flashButton = findViewById<ImageButton>(R.id.flashlightButton)

        if (mainCameraVM.shouldTurnOffFlashWhenFlippingCamera(lensFacing)) {
            turnOffFlashlight(flashButton)
        }

        lensFacing = mainCameraVM.switchCamera(lensFacing)
        startCamera()

        setFlashButtonVisibility(flashButton)
    }

    private fun turnOnFlashlight(flashButton: ImageButton) {
        camera?.cameraControl?.enableTorch(true)
        flashButton.setImageResource(R.drawable.flashlight_on)
    }

    private fun turnOffFlashlight(flashButton: ImageButton) {
        camera?.cameraControl?.enableTorch(false)
        flashButton.setImageResource(R.drawable.flashlight_off)
    }

    /**
     * Does nothing until a camera is bound. The torch state read from the LiveData tells the view
     * model whether the torch is on now, and it decides which way to switch.
     */
    private fun toggleFlash(flashButton: ImageButton) {
        val cameraControl = camera?.cameraControl
        val cameraInfo = camera?.cameraInfo

        if (cameraControl != null && cameraInfo != null) {
            val torchState = cameraInfo.torchState.value == TorchState.ON
            if (mainCameraVM.shouldTurnOnFlash(torchState)) {
                turnOnFlashlight(flashButton)
            } else {
                turnOffFlashlight(flashButton)
            }
        }
    }

    private fun allPermissionsGranted(): Boolean {
        for (permission in REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(baseContext, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }

        return true
    }

    /**
     * Back press marks the process aborted and records its total time; closing with the left menu
     * icon does not.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        BCCFaceAnalytics.setProcessStatusAborted()
        BCCFaceAnalytics.setProcessTotalTime()
    }

    /**
     * shutdown lets queued analysis or capture work finish but accepts no new tasks; the analyzer
     * is paused first.
     */
    override fun onDestroy() {
        super.onDestroy()

        didActivityFinished = true
        cameraImageAnalyzer.pause()
        cameraExecutor.shutdown()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause: stop audio")
        // Stops any speech in progress when the screen leaves the foreground.
        feedbackManager?.stop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this screen's own request is handled; if it is denied, the user sees a toast and
        // the screen closes.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                initializeActivity()
            } else {
                Toast.makeText(
                    this,
                    "Permissions not granted by the user.",
                    Toast.LENGTH_SHORT
                )
                    .show()
                finish()
            }
        }
    }

    /**
     * Each event reports the time since the previous event under the previous instruction.
     * Example: A shown at t=1000, A again at t=1800, B at t=2500 reports A for 800 ms and then A
     * for 700 ms, because the timer restarts on every event and not only on a change.
     */
    override fun onSetInstruction(fbInstruction: FeedbackInstruction) {
        if (isSpeaking) return

        if (startInstructionTimer != null && lastInstruction != null) {
            val now = System.currentTimeMillis()
            val interval = (now - startInstructionTimer!!)
            this.lastInstruction?.let { BCCFaceAnalytics.setAnalyticsInstructionTimes(this, it, interval) }
        }
        this.startInstructionTimer = System.currentTimeMillis()

        userFeedbackController.onInstruction(fbInstruction)
        val next = userFeedbackController.getNextInstruction()
        // The label changes and speech plays only when the text changes, so repeated events do not
        // repeat speech.
        if (next != lastInstruction) {
            val tvInterpretedMessage =
                HtmlCompat.fromHtml(next, HtmlCompat.FROM_HTML_MODE_LEGACY)
            binding.instructionLabel.text = tvInterpretedMessage
            feedbackManager?.handle(tvInterpretedMessage.toString())
        }
        lastInstruction = next
    }

    /**
     * Progress is a fraction scaled to whole percent, for example 0.42 becomes 42; zero or below
     * hides the bar.
     */
    override fun onSetProgress(progress: Float) {
        Log.d(
            TAG,
            "UI onSetProgress=$progress state=${cameraImageAnalyzer.currentState}"
        )
        binding.progressBar.visibility =
            if (progress <= 0) View.GONE else View.VISIBLE
        binding.progressBar.progress = (progress * 100).toInt()
    }

    /**
     * Assigns only when the size differs, so frames with an unchanged position leave the view
     * alone.
     */
    override fun onSetFramePosition(frameSize: FrameSize) {
        if (binding.faceDetectedMask.frameSize != frameSize) {
            binding.faceDetectedMask.frameSize = frameSize
        }
    }

    override fun onEndSingleLivenessCheck() {
        Log.e(TAG, "onDidPassLivenessCheck")
        // Lottie plays only a shown view, so the icon is shown before its animation starts.
        binding.livenessCheckIcon.visibility = View.VISIBLE
        binding.livenessCheckIcon.playAnimation()
    }

    override fun onEndAllLivenessChecks() {
        Log.e(TAG, "onDidFinishLiveness")
    }

    override fun onBeginSingleLivenessCheck(check: AbstractLivenessCheck) {
        userFeedbackController.onChangeLivenessCheck(check)
    }

    /**
     * Counts a restart, then on the UI thread resets and restarts analysis from the first check
     * and fades back to the undetected mask, unless the screen is already destroyed.
     */
    override fun onFaceLost() {
        userFeedbackController.onFaceLost()

        BCCFaceAnalytics.countNumberOfRestarts()

        runOnUiThread {
            reset()
            cameraImageAnalyzer.pause()
            if (!didActivityFinished) {
                cameraImageAnalyzer.start()
                hidePreviewMask()
            }
        }
    }

    override fun onFaceDetected(face: Face) {
        if (!didActivityFinished) {
            showPreviewMask()
            userFeedbackController.onFaceDetected()
        }
    }

    override fun onFaceIsCorrectlyPlaced(isCorrect: Boolean) {
        Log.e(TAG, "onFaceIsCorrectlyPlaced")
    }

    /**
     * The callback always gets a result: null before setup or on a capture error, otherwise the
     * bitmap, delivered on cameraExecutor.
     */
    internal fun takePicture(callback: (Bitmap?) -> Unit) {
        if (!finishedCameraSetup) {
            callback(null)
            return
        }

        imageCapturer!!.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val bitmap = image.toBitmap()
                    // Closing the proxy after conversion releases its buffer; the bitmap is used
                    // after that.
                    image.close()
                    callback(bitmap)
                }

                override fun onError(exception: ImageCaptureException) {
                    callback(null)
                }
            },
        )
    }

    private fun resetPreviewMaskState() {
        binding.faceDetectedMask.alpha = 0f
        binding.faceUndetectedMask.alpha = 1f
    }

    /**
     * Cancels any running mask fade, then fades the detected mask out and the undetected mask in
     * over 300 ms; if fadeOut returns null, neither fade starts.
     */
    private fun hidePreviewMask() {
        if (isMaskVisible) {
            isMaskVisible = false
            currentMaskAnimation?.cancel()

            currentMaskAnimation = binding.faceDetectedMask
                .fadeOut(300L)
                ?.also { animator ->
                    animator.start()

                    binding.faceUndetectedMask
                        .fadeIn(300L)
                        ?.start()
                }
            currentMaskAnimation?.start()
        }
    }

    /**
     * The reverse of hidePreviewMask, over a slower 500 ms.
     */
    private fun showPreviewMask() {
        if (!isMaskVisible) {
            isMaskVisible = true
            currentMaskAnimation?.cancel()

            currentMaskAnimation = binding.faceUndetectedMask
                .fadeOut(500L)
                ?.also { animator ->
                    animator.start()

                    binding.faceDetectedMask
                        .fadeIn(500L)
                        ?.start()
                }
            currentMaskAnimation?.start()
        }
    }

    /**
     * Cancelling the icon animation hides the icon without advancing; onSetProgress(0f) hides the
     * progress bar before the analyzer starts over.
     */
    private fun reset() {
        binding.livenessCheckIcon.cancelAnimation()

        cameraImageAnalyzer.reset()
        onSetProgress(0f)
        cameraImageAnalyzer.start()
    }

    override fun onImageCaptured(original: Bitmap, cropped: Bitmap) {
        onFinishedTakePictureProcess(original, cropped)
    }

    /**
     * The still goes to cameraImageCapturer, built with this activity as its delegate; analysis is
     * paused and the preview detached, so the screen freezes on the last frame.
     */
    override fun onCanTakePicture() {
        // Take picture
        imageCapturer!!.takePicture(
            cameraExecutor,
            cameraImageCapturer,
        )

        cameraImageAnalyzer.pause()
        preview!!.setSurfaceProvider(null)

        // Flash animation
        binding.flashImageView.let { flashImageView ->
            flashImageView.alpha = 1f
            // The white overlay fades over one second; PROCESSING_PHOTO follows it, after
            // PHOTO_TAKEN was set at once, and either one is dropped if speech is still playing.
            flashImageView
                .animate()
                .alpha(0f)
                .setDuration(1_000)
                .setListener(
                    CommonAnimationListener(
                        onEnd = {
                            onSetInstruction(FeedbackInstruction.PROCESSING_PHOTO)
                        })
                )
        }

        onSetInstruction(FeedbackInstruction.PHOTO_TAKEN)
        onSetProgress(0f)
    }

    private fun onFinishedTakePictureProcess(original: Bitmap, cropped: Bitmap) {
        capturedImages = CapturedImages(original, cropped)

        savePhotosAndFinishActivity()
    }

    /**
     * Reached from a finished capture or from onAnalyzerFinished; in the second case the original
     * may still be null. Saving, analytics and result generation run off the UI thread, and only
     * the final setResult and finish go back to it.
     */
    private fun savePhotosAndFinishActivity() {
        Log.d(TAG, "Finishing activity, isSpeaking: $isSpeaking")

        cameraImageAnalyzer.pause()

        thread {
            BCCFaceAPI.getReturnValues().saveOriginalPhoto(capturedImages.original)

            capturedImages.cropped?.let { cropped ->
                BCCFaceAPI.getReturnValues().saveCroppedPhoto(cropped)
            }

            BCCFaceAnalytics.setProcessStatusSuccessful()
            BCCFaceAnalytics.setProcessTotalTime()
            // The generated bytes are ignored here; the screen finishes with RESULT_OK whatever
            // the use case returns.
            getPassiveLivenessPhotos { _ ->
                didCallDelegate = true
                runOnUiThread { setResult(RESULT_OK); finish() }
            }
        }
    }

    private fun getPassiveLivenessPhotos(callback: (ByteArray?) -> Unit) {
        // Combines the analyzer's extra frames, integrity data, device ID and settings; the
        // compression format comes from the companion object.
        val input = GeneratePassiveResultInput(
            this.cameraImageAnalyzer.getAdditionalBitmaps(),
            integrityValidationData,
            this,
            deviceAdvertisementId ?: "",
            settings,
        )

        val useCase = GeneratePassiveResultUseCaseImp(imageCompressionFormat)

        useCase.execute(input) { result -> callback(result) }
    }

    override fun showErrorMessage(message: String) {
        // Unused
    }

    override fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Gives the analyzer side the on-screen rectangle of the detected-face mask.
     */
    override fun getFrameRect(): RectF = binding.faceDetectedMask.positionRect

    override fun onAnalyzerFinished() {
        savePhotosAndFinishActivity()
    }

    /**
     * Called when the check icon animation ends; once the analyzer has finished, the next check is
     * not requested.
     */
    internal fun onAnimationCompleteCallback() {
        binding.livenessCheckIcon.visibility = View.GONE
        if (!cameraImageAnalyzer.hasFinished()) {
            cameraImageAnalyzer.nextLivenessCheck()
        }
    }

    /**
     * Process-wide configuration shared by every instance; values stay in place from one capture
     * to the next.
     */
    companion object {
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
        private val TAG = "[MainCameraActivity]"

        internal val onFinishCapture = BCCGenericObserver<BCCFaceReturnData>()

        var settings: BCCFaceSettings = BCCFaceSettings()

        var shouldReportResult = true

        var enableFlipCameraButton = true

        var enableFlashButton = true

        var imageCompressionFormat: ImageCompressionFormat = ImageCompressionFormat.JPEG

        var helpClickCallback: Function<Context>? = null

        var initCameraFaceDirection = CameraSelector.LENS_FACING_FRONT

        var integrityValidationData: IntegrityValidationData? = null

        var speechSettings: SpeechSettings? = null

    }

    /**
     * Runs a posted action with this activity as its Context; a null action is ignored.
     */
    override fun onAction(action: Function<Context>?) {
        action?.apply(this)
    }

    override fun onFaceInCorrectPosition(isGood: Boolean) {
        // Unused
    }
}
