package com.welvifen.bccfacelib.faceApi

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.camera.core.CameraSelector
import com.welvifen.bccfacelib.analytics.BCCFaceReturnAnalytics
import com.welvifen.bccfacelib.camera.MainCameraActivity
import com.welvifen.bccfacelib.capture.BCCFaceCaptureManager
import com.welvifen.bccfacelib.faceApi.enums.HeadRotationCheck
import com.welvifen.bccfacelib.faceApi.enums.ImageCompressionFormat
import com.welvifen.bccfacelib.liveness.livenesschecks.AbstractLivenessCheckFactory
import com.welvifen.bccfacelib.livenessdataprotector.IntegrityValidationData
import com.welvifen.bccfacelib.navigation.BCCFaceAPI
import com.welvifen.bccfacelib.navigation.BCCFaceSettings
import com.welvifen.bccfacelib.navigation.LivenessTypes
import com.welvifen.bccfacelib.navigation.SpeechSettings
import java.util.Locale

/**
 * Class used internally to create and setup the capture.
 * The FaceConstructor class is used by BCCFaceBuilder.
 */
internal class FaceConstructor (
    var showPhotoReview: Boolean = false,
    var showInstructionScreen: Boolean = false,
    var stopVerifyEyesOpenTimeout: Long = 20,
    var useICAO: Boolean = false,
    var smilingProbabilityThreshold: Float = 0.8f,
    var rotateAngle: Float = 20f,
    var livenessList: MutableList<LivenessTypes> = mutableListOf(LivenessTypes.SMILE),
    var rotationChecks: List<HeadRotationCheck> = mutableListOf(HeadRotationCheck.randomRotation),
    var language: BCCFaceAPI.BCCLanguages? = null,
    var speechSettings: SpeechSettings? = SpeechSettings(),
    var activityResults: FaceCaptureActivityResults? = null,
    var enableFlipCameraButton: Boolean = false,
    var enableFlashButton: Boolean = false,
    var initCameraFaceDirection: Int = CameraSelector.LENS_FACING_FRONT,
    var imageCompressionFormat: ImageCompressionFormat = ImageCompressionFormat.JPEG,
    var integrityValidationData: IntegrityValidationData? = null
): BCCFaceDelegate {

    /**
     * Manager that runs the capture flow
     */
    private var captureManager: BCCFaceCaptureManager? = null

    /**
     * Initialize and setup the main camera activity by using intent settings
     */
    fun createFaceCapture(context: Context, delegate: BCCFaceDelegate?) {
        // Update viewer language
        language?.let {
            setLocale(context, it.locale)
        }

        // These are shared static fields, so each new capture overwrites the values of any earlier
        // one. They are set before start() so they are in place when the capture begins.
        MainCameraActivity.settings = generateFaceSettings()
        MainCameraActivity.speechSettings = speechSettings
        MainCameraActivity.enableFlipCameraButton = enableFlipCameraButton
        MainCameraActivity.enableFlashButton = enableFlashButton
        MainCameraActivity.initCameraFaceDirection = initCameraFaceDirection
        MainCameraActivity.imageCompressionFormat = imageCompressionFormat
        MainCameraActivity.integrityValidationData = integrityValidationData

        Log.d("[FaceConstructor]", "show:$showPhotoReview " )
        // Without a delegate, this object receives the callbacks, and its no-op methods discard
        // the results.
        this.captureManager = BCCFaceCaptureManager(
            context,
            delegate ?: this,
            showInstructionScreen,
            showPhotoReview,
            activityResults,
            integrityValidationData
        )
        this.captureManager?.start()
    }

    /**
     * Create a face verify settings object for the specification to the main camera activity
     *
     * @return  BCCFaceSettings
     */
    private fun generateFaceSettings() : BCCFaceSettings {
        val settings = BCCFaceSettings()
        settings.showPhotoReview = showPhotoReview
        settings.stopVerifyEyesOpenTimeout = stopVerifyEyesOpenTimeout
        settings.useICAO = useICAO

        // These two values are static on BCCFaceSettings rather than per instance, so they apply
        // to every settings object, not only the one built here.
        BCCFaceSettings.smilingProbabilityThreshold = smilingProbabilityThreshold
        BCCFaceSettings.RotateAngle = rotateAngle

        // The picture is taken at the end only when passive head proximity is among the liveness
        // types.
        settings.takePictureATheEnd = livenessList.contains(
            LivenessTypes.PASSIVE_HEAD_PROXIMITY
        )

        // Order matters here. The liveness types come first in list order, and the rotation checks
        // are appended after them.
        livenessList.forEach {
            settings.livenessList.add(AbstractLivenessCheckFactory.create(it))
        }

        // Rotation to array of checks
        settings.livenessList.addAll(
            rotationChecks.map { rotationCheck ->
                AbstractLivenessCheckFactory.create(rotationCheck.livenessCheck)
            }
        )

        return settings
    }

    /**
     * Sets the application language for the received locale.
     *
     * @property context receive the application context
     * @property locale is the locale to apply.
     */
    private fun setLocale(context: Context, locale: Locale) {
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        context.applicationContext.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        // This and the update above change the locale for the whole process, not only for the
        // capture screens.
        Locale.setDefault(locale)
    }

    override fun faceCaptureDidAbort(analytics: BCCFaceReturnAnalytics) {
        // No-op: used when no delegate is given
    }

    override fun faceCaptureDidFinish(data: BCCFaceReturnData, analytics: BCCFaceReturnAnalytics) {
        // No-op: used when no delegate is given
    }
}
