/*
 * Starts a capture on the instruction screen or directly on the camera screen, then watches every
 * activity's destruction through the application's lifecycle callbacks. A finished camera screen
 * that called its delegate publishes the return values through onFinishCapture. That either opens
 * photo review or reports the finish. A confirmed review reports the finish, a review left to try
 * again waits for the new camera screen, and any other finished screen aborts. The static
 * MainCameraActivity.shouldReportResult flag, set in start and cleared by the first report, allows
 * only one delegate call.
 */
package com.welvifen.bccfacelib.capture

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.welvifen.bccfacelib.analytics.BCCFaceAnalytics
import com.welvifen.bccfacelib.analytics.BCCFaceReturnAnalytics
import com.welvifen.bccfacelib.camera.MainCameraActivity
import com.welvifen.bccfacelib.faceApi.BCCFaceDelegate
import com.welvifen.bccfacelib.faceApi.BCCFaceReturnData
import com.welvifen.bccfacelib.faceApi.FaceCaptureActivityResults
import com.welvifen.bccfacelib.livenessdataprotector.IntegrityValidationData
import com.welvifen.bccfacelib.navigation.BCCFaceAPI

/**
 * Opens the first capture screen, follows the screens through the application's lifecycle
 * callbacks and reports the outcome to the delegate exactly once.
 */
class BCCFaceCaptureManager(
    private val context: Context,
    private val delegate: BCCFaceDelegate,
    private val showInstructionScreen: Boolean,
    private val showPhotoReview: Boolean,
    private val activityResults: FaceCaptureActivityResults?,
    private val integrityValidationData: IntegrityValidationData?
) : Application.ActivityLifecycleCallbacks {
    /**
     * The as cast throws a ClassCastException if the application context is not an Application.
     */
    private val application = context.applicationContext as Application
    /**
     * Held in a property so the same function instance is passed to subscribe and unsubscribe;
     * with review enabled the callbacks stay registered so that the review screen's destruction is
     * seen.
     */
    private val onFinishCapture: (BCCFaceReturnData) -> Unit = { data ->
        if (showPhotoReview) open(Intent(context, PhotoReviewActivity::class.java))
        else report { delegate.faceCaptureDidFinish(data, BCCFaceAnalytics.getReturnAnalytics()) }
    }

    fun start() {
        // Fresh analytics, so an abort before the camera starts does not report an earlier capture.
        BCCFaceAnalytics.startAnalytics()
        // Set before listening begins; report clears it, so a second finish or abort for this
        // capture is skipped.
        MainCameraActivity.shouldReportResult = true
        application.registerActivityLifecycleCallbacks(this)
        MainCameraActivity.onFinishCapture.subscribe(onFinishCapture)

        val screen =
            if (showInstructionScreen) InstructionActivity::class.java
            else MainCameraActivity::class.java
        val intent = Intent(context, screen)
        // With activityResults the screen is started from the app's activity so that activity
        // receives the result.
        if (activityResults != null) {
            activityResults.activity.startActivityForResult(intent, activityResults.code)
        } else {
            open(intent)
        }
    }

    private fun open(intent: Intent) {
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun returnData(): BCCFaceReturnData {
        val values = BCCFaceAPI.getReturnValues()
        return BCCFaceReturnData(values.originalPhoto, values.croppedPhoto, values.passivePictures)
    }

    /** Stops listening, then runs [call] only if this capture has not reported yet. */
    private fun report(call: () -> Unit) {
        // Unregisters even when the report is skipped, so the destruction of later screens is
        // ignored.
        application.unregisterActivityLifecycleCallbacks(this)
        MainCameraActivity.onFinishCapture.unsubscribe(onFinishCapture)
        if (!MainCameraActivity.shouldReportResult) return
        MainCameraActivity.shouldReportResult = false
        call()
    }

    private fun abort() = report {
        // The camera screen's back press already recorded the abort and its time.
        if (BCCFaceAnalytics.getReturnAnalytics().status != BCCFaceReturnAnalytics.Status.ABORTED) {
            BCCFaceAnalytics.setProcessStatusAborted()
            BCCFaceAnalytics.setProcessTotalTime()
        }
        delegate.faceCaptureDidAbort(BCCFaceAnalytics.getReturnAnalytics())
    }

    override fun onActivityDestroyed(activity: Activity) {
        // A screen destroyed without finishing (for example recreated) has not ended the capture.
        if (!activity.isFinishing) return
        // Only the three library screens matter. An instruction screen whose start button was
        // pressed, or a review whose try-again button was pressed, does nothing because a new
        // camera screen follows.
        when (activity) {
            is MainCameraActivity ->
                if (activity.didCallDelegate) MainCameraActivity.onFinishCapture.notify(returnData())
                else abort()
            is InstructionActivity -> if (!activity.startedCapture) abort()
            is PhotoReviewActivity -> when {
                activity.confirmed ->
                    report { delegate.faceCaptureDidFinish(returnData(), BCCFaceAnalytics.getReturnAnalytics()) }
                // Reached when the review screen finished without either button, for example by
                // back.
                !activity.triedAgain -> abort()
            }
        }
    }

    /**
     * The other lifecycle events are not needed; only destruction ends a screen's part in the
     * capture.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
