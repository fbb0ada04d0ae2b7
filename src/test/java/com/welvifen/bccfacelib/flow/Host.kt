/*
 * A test base that plays both the host app and the user. host() grants the camera permission,
 * installs StandInCamera and scripts the face detector, and tests then drive the screens through
 * Robolectric. The person and smile fields decide what each analysed frame shows. The delegate
 * callbacks record the outcome in got as text that a test can compare.
 */
package com.welvifen.bccfacelib.flow

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.graphics.Rect
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.face.*
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.analytics.BCCFaceReturnAnalytics
import com.welvifen.bccfacelib.camera.MainCameraActivity
import com.welvifen.bccfacelib.faceApi.*
import com.welvifen.bccfacelib.stubs.StandInCamera
import java.time.Duration
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the app that hosts the library, and the person before the camera. */
@RunWith(RobolectricTestRunner::class)
abstract class Host : BCCFaceDelegate {
    val app get() = RuntimeEnvironment.getApplication()
    var got = ""
    var person = false
    var smile = 0f
    var last: ActivityController<*>? = null

    override fun faceCaptureDidFinish(data: BCCFaceReturnData, a: BCCFaceReturnAnalytics) {
        got = "finish ${data.croppedPhoto != null} ${a.status}"
    }

    override fun faceCaptureDidAbort(a: BCCFaceReturnAnalytics) { got = "${a.status}" }

    fun host(grant: Boolean = true): BCCFaceBuilder {
        MlKitContext.initializeIfNeeded(app)
        if (grant) shadowOf(app).grantPermissions(CAMERA)
        StandInCamera.install(app)
        // While person is true, each detection returns one face at a fixed box with the current
        // smile value; otherwise it returns no faces.
        FaceDetection.faces = { if (person) listOf(Face(Rect(120, 200, 360, 440), 1, smilingProbability = smile)) else listOf() }
        return BCCFaceBuilder(app, this)
    }

    inline fun <reified A : Activity> screen(): ActivityController<A> {
        val intent = shadowOf(app).nextStartedActivity
        // Fails at once when the last started activity is not the screen the test expects.
        check(intent.component?.className == A::class.java.name)
        return Robolectric.buildActivity(A::class.java, intent).setup().also { last = it }
    }

    fun cam() = screen<MainCameraActivity>()
    fun idle() = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
    fun label(c: ActivityController<*>) = c.get().findViewById<TextView>(R.id.instructionLabel).text.toString()
    /**
     * Runs one camera frame through the analyzer, then lets the main looper run 100 ms of posted
     * work.
     */
    fun feed(c: ActivityController<MainCameraActivity>) { c.get().cameraImageAnalyzer.analyze(StandInCamera.frame()); idle() }
    fun click(c: ActivityController<*>, id: Int) { c.get().findViewById<View>(id).performClick(); end(c) }

    // A device destroys a finished screen; Robolectric does not.
    fun end(c: ActivityController<*>) { if (c.get().isFinishing && !c.get().isDestroyed) c.pause().stop().destroy() }

    fun shoot(c: ActivityController<MainCameraActivity>) {
        person = true
        // Feeds up to 300 frames, 20 ms apart, and stops as soon as the capture screen starts
        // finishing.
        repeat(300) { if (!c.get().isFinishing) { feed(c); Thread.sleep(20) } }
        end(c)
    }

    /**
     * Finishes whatever screen the test left open and shuts down the camera provider before the
     * next test.
     */
    @After fun shut() {
        last?.run { get().finish(); end(this) }
        ProcessCameraProvider.shutdown().get()
    }
}
