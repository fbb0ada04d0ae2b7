/*
 * Drives one whole capture in a Robolectric test. It builds a capture with a smile check, a left
 * rotation, passive liveness and integrity validation, then starts the camera screen from the
 * intent the builder sent. A loop feeds frames to the screen's analyzer while advancing the main
 * looper. The faces lambda reads the mutable person fields, and follow rewrites them after every
 * pass from the instruction label, so the face obeys whatever is shown. The delegate sets result,
 * which ends the loop, and the test passes only when that text starts with finished.
 */
package com.welvifen.bccfacelib.example

import android.Manifest
import android.graphics.Rect
import android.os.Looper
import android.util.Base64
import android.widget.TextView
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.analytics.BCCFaceReturnAnalytics
import com.welvifen.bccfacelib.camera.MainCameraActivity
import com.welvifen.bccfacelib.faceApi.BCCFaceBuilder
import com.welvifen.bccfacelib.faceApi.BCCFaceDelegate
import com.welvifen.bccfacelib.faceApi.BCCFaceReturnData
import com.welvifen.bccfacelib.faceApi.enums.HeadRotationCheck
import com.welvifen.bccfacelib.navigation.SpeechSettings
import com.welvifen.bccfacelib.stubs.StandInCamera
import java.time.Duration
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Plays the app that hosts the library: builds a capture, lets the camera screen come up, plays
 * the camera and the person in front of it, and prints what the delegate received.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureExample {
    private val app = RuntimeEnvironment.getApplication()
    private val secret = "example-client-secret".toByteArray()
    private val nonce = "example-nonce-1".toByteArray()

    /** The person: a face that follows the instruction shown on the screen. */
    private var present = false
    /**
     * Face box in image pixels, 100 wide and centred on (240, 320); follow grows, shrinks and
     * recentres it.
     */
    private var box = Rect(190, 270, 290, 370)
    private var smile = 0.1f
    private var yaw = 0f

    /**
     * Compares the label text with the library's strings, so the face smiles only while asked to,
     * turns 30 degrees for a rotation request and otherwise looks straight.
     */
    private fun follow(instruction: String) {
        val said = { id: Int -> instruction == app.getString(id) }
        smile = if (said(R.string.lib_smile_for_a_second)) 0.95f else 0.1f
        yaw = when {
            said(R.string.lib_rotate_left) -> 30f
            said(R.string.lib_rotate_right) -> -30f
            else -> 0f
        }
        val grow = when {
            said(R.string.lib_move_face_closer_to_camera) -> 20
            said(R.string.lib_move_face_away_from_camera) -> -20
            else -> 0
        }
        // Each pass with a closer request widens every side by 20: the first box becomes
        // 170,250,310,390, which is 140 wide.
        box = Rect(box.left - grow, box.top - grow, box.right + grow, box.bottom + grow)
        // Recentring keeps the size: a 140-wide box moves its left edge to 240 - 70 = 170, so its
        // centre is (240, 320) again.
        if (said(R.string.lib_center_face_in_photo)) box.offsetTo(240 - box.width() / 2, 320 - box.height() / 2)
    }

    @Test
    fun capture() {
        MlKitContext.initializeIfNeeded(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandInCamera.install(app)
        // Runs on each detection and returns no face until present is set; the box is copied, so
        // later edits of box leave a face already handed out unchanged.
        FaceDetection.faces = {
            if (present) listOf(Face(Rect(box), 1, headEulerAngleY = yaw, smilingProbability = smile,
                leftEyeOpenProbability = 0.9f, rightEyeOpenProbability = 0.9f)) else emptyList()
        }

        var result: String? = null
        val delegate = object : BCCFaceDelegate {
            override fun faceCaptureDidFinish(data: BCCFaceReturnData, analytics: BCCFaceReturnAnalytics) {
                result = "finished: original ${data.originalPhoto?.width}x${data.originalPhoto?.height}, " +
                    "cropped ${data.croppedPhoto?.width}x${data.croppedPhoto?.height}, " +
                    "passive ${data.passivePictures?.size} bytes, signature checks: ${signatureChecks(data.passivePictures)}\n" +
                    "analytics: $analytics"
            }

            override fun faceCaptureDidAbort(analytics: BCCFaceReturnAnalytics) {
                result = "aborted: $analytics"
            }
        }

        BCCFaceBuilder(app, delegate)
            .buildSmileCheck(0.8f)
            .buildRotationCheck(listOf(HeadRotationCheck.leftRotation))
            .addPassiveLiveness()
            .enableIntegrityValidation(secret, nonce)
            .buildSpeechSettings(SpeechSettings())
            .initializeCapture()

        // Builds the camera screen from the intent the builder's start sent, and setup takes it
        // through create, start and resume.
        val controller = Robolectric.buildActivity(MainCameraActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val activity = controller.get()
        StandInCamera.showWindow(activity)
        val label = activity.findViewById<TextView>(R.id.instructionLabel)
        val shown = mutableListOf<String>()
        val start = System.nanoTime()
        var frame = 0
        // Stops after 120 seconds of real time, while each pass advances the main looper by 100 ms
        // of its own clock.
        while (result == null && System.nanoTime() - start < 120_000_000_000L) {
            // The face appears from the 26th pass, but frames are analysed from the 21st, so five
            // analysed frames hold no face first.
            present = frame++ >= 25
            if (frame > 20) activity.cameraImageAnalyzer.analyze(StandInCamera.frame())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            // The speech engine finishes saying each instruction.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).utteranceProgressListener?.onDone("") }
            val text = label.text.toString()
            // Keeps each instruction once per run of repeats, so the printout shows the order of
            // instructions.
            if (text.isNotEmpty() && shown.lastOrNull() != text) shown += text
            follow(text)
            // A finishing screen is driven to destroyed because the capture manager reports only
            // from onActivityDestroyed.
            if (activity.isFinishing && !activity.isDestroyed) controller.pause().stop().destroy()
        }
        println("Instructions shown: ${shown.joinToString(" | ")}")
        println("Delegate got: $result")
        // Also fails on a timeout, since result is then null and !! throws.
        assertTrue(result!!.startsWith("finished"))
    }

    /**
     * Returns false when there are no passive bytes. Otherwise it Base64-decodes the envelope's
     * payload, nonce and signature and checks that an HMAC-SHA256 keyed with secret, over the
     * nonce and then the payload, equals the signature.
     */
    private fun signatureChecks(bytes: ByteArray?): Boolean {
        val envelope = JSONObject(String(bytes ?: return false))
        val payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        mac.update(Base64.decode(envelope.getString("nonce"), Base64.NO_WRAP))
        return mac.doFinal(payload).contentEquals(Base64.decode(envelope.getString("signature"), Base64.NO_WRAP))
    }
}
