package com.welvifen.bccfacelib.rules

import android.content.ContextWrapper
import android.graphics.*
import android.graphics.Bitmap.Config.ARGB_8888
import android.net.*
import android.util.Base64
import android.view.View.*
import androidx.camera.core.CameraSelector.*
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.analytics.BCCFaceAnalytics as A
import com.welvifen.bccfacelib.camera.*
import com.welvifen.bccfacelib.camera.FeedbackInstruction.*
import com.welvifen.bccfacelib.camera.util.*
import com.welvifen.bccfacelib.capture.*
import com.welvifen.bccfacelib.faceApi.enums.ImageCompressionFormat.PNG
import com.welvifen.bccfacelib.liveness.*
import com.welvifen.bccfacelib.liveness.livenesschecks.*
import com.welvifen.bccfacelib.liveness.takephotoprocess.*
import com.welvifen.bccfacelib.livenessdataprotector.*
import com.welvifen.bccfacelib.navigation.BCCFaceSettings
import com.welvifen.bccfacelib.stubs.StandInCamera
import com.welvifen.bccfacelib.usecases.*
import com.welvifen.bccfacelib.view.FrameSize
import java.lang.reflect.Proxy
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    // ML Kit's context is initialised on the test application before any check uses it.
    val app = RuntimeEnvironment.getApplication().also { MlKitContext.initializeIfNeeded(it) }
    // Proxies and lambdas all append here, so the order across different delegates is kept.
    val log = mutableListOf<Any?>()
    val done = "onCheckFinished"

    // logs each call: its one argument, else the method name
    inline fun <reified T> rec() = Proxy.newProxyInstance(T::class.java.classLoader,
        arrayOf(T::class.java)) { _, m, a -> log += if (a?.size == 1) a[0] else m.name; null } as T

    // w wide at (x, 320) in a 480x640 image
    fun face(w: Int = 280, x: Int = 240, id: Int = 1, y: Float = 0f, smile: Float = 0f) =
        Face(Rect(x - w / 2, 320 - w / 2, x + w / 2, 320 + w / 2), id, 0f, y, 0f, smile)

    // Wraps a face in an upright 480x640 context with rotation 0 and an empty RectF. size sets the
    // frame size the checks compare against.
    fun ctx(f: Face, size: FrameSize = FrameSize.default) = FaceAnalysisContext.create(f, 480, 640, 0, RectF(), size)

    @Test
    fun smileHeld1sFrownStartsOver() {
        val c = SmileCheck().apply { delegate = rec() }
        val smile = ctx(face(smile = 0.8f))
        c.check(smile)
        Thread.sleep(500)
        c.check(smile)
        // A probability of 0.79 counts as not smiling, so the threshold lies between 0.79 and 0.8.
        c.check(ctx(face(smile = 0.79f)))
        c.check(smile)
        // The frown started the timer over: the next smile reports 0f, not about 0.5.
        assertEquals(0f, log.last())
        Thread.sleep(1000)
        c.check(smile)
        // A full unbroken second of smiling finishes the check.
        assertEquals(done, log.last())
    }

    @Test
    fun rotationPassesOnlyToItsSide() {
        val angle = BCCFaceSettings.RotateAngle
        for ((side, turn) in listOf(1 to ROTATE_LEFT, -1 to ROTATE_RIGHT)) {
            log.clear()
            val c = HeadRotationCheck(side > 0).apply { delegate = rec() }
            // side flips the yaw sign, so each check sees 40° toward the other side, then one
            // degree short, then exactly RotateAngle.
            for (y in listOf(-40f, angle - 1, angle)) c.check(ctx(face(y = y * side)))
            // Floats are filtered out. Neither the wrong side nor one degree short passes, and
            // only RotateAngle on its own side logs onCheckFinished.
            assertEquals(listOf(turn, turn, turn, done), log.filter { it !is Float })
        }
    }

    @Test
    fun proximityShootsPerFrameSize() {
        // takePicture logs "shot" and runs its completion at once, so the check goes on without a
        // camera.
        val c = PassiveHeadProximityCheck().apply { delegate = rec(); takePicture = { log += "shot"; it() } }
        val (s, l) = FrameSize.small to FrameSize.large
        // Each frame size shoots once. In small frames a 200-wide face gets past too-far and
        // hold-steady to a shot. Once large, 200 is too far and 300 leads to the second shot and
        // the finish.
        for ((w, size) in listOf(80 to s, 80 to s, 200 to s, 200 to s, 200 to l, 300 to l)) c.check(ctx(face(w), size))
        assertEquals(listOf(s, FACE_TOO_FAR, HOLD_STEADY, "shot", l, FACE_TOO_FAR, HOLD_STEADY, "shot", done),
            log.filter { it !is Float })
    }

    @Test
    fun processOrderAndFinish() {
        fun check(n: String) = object : HeadRotationCheck(true) { override fun start() { log += n } }
        val (a, b) = check("A") to check("B")
        val p = LivenessCheckProcess(rec(), arrayListOf(a, b))
        // hasFinished is read after each call. It is true only once nextCheck passes the last
        // check, and reset clears it.
        assertEquals(listOf(false, true, false), listOf(p::nextCheck, p::nextCheck, p::reset).map { it(); p.hasFinished() })
        // The delegate is told of each current check, and b's start runs when b becomes current.
        // reset reports null, then a again; "A" is never logged.
        assertEquals(listOf(a, FrameSize.default, "B", b, "onFinishAllLivenessCheck", null, a), log)
    }

    @Test
    fun photoNeedsSteadyGoodPose() {
        val p = CommonTakePhotoProcess(app).apply { delegate = rec() }
        val icao = ICAOTakePhotoProcess(app).apply { delegate = rec() }
        // A face centred at x=50 must be centred first. A centred face starts the hold, which is
        // not yet enough.
        for (f in listOf(face(x = 50), face())) assertFalse(p.process(ctx(f)))
        Thread.sleep(1000)
        // After a second of the same pose the photo is taken.
        assertTrue(p.process(ctx(face())))
        // A 440-wide face is too close, and returning to a good pose restarts the hold.
        for (f in listOf(face(440), face())) assertFalse(p.process(ctx(f)))
        // The ICAO variant also rejects a 0.5 smile and a 15° yaw.
        for (f in listOf(face(smile = 0.5f), face(y = 15f))) assertFalse(icao.process(ctx(f)))
        assertEquals(listOf(CENTER_FACE, HOLD_STEADY, FACE_TOO_CLOSE, HOLD_STEADY, DONT_SMILE, LOOK_STRAIGHT),
            log.filterIsInstance<FeedbackInstruction>())
    }

    @Test
    fun detectorTracksTheFirstFace() {
        fun frame(vararg ids: Int) = FaceDetector.onDetectionSucceeded(ids.map { face(id = it) },
            { log += it.trackingId }, { log += "lost" }, { log += "none" })
        // The tracked id is static, so it is reset to -1 before each run and the first face in the
        // next frame is taken.
        FaceDetector.currentFaceTrackingId = -1
        // Face 7 is kept while present in either order. A frame holding only 8 reports lost.
        frame(7, 8); frame(8, 7); frame(8)
        FaceDetector.currentFaceTrackingId = -1
        // Empty frames report none. Four empty frames keep id 8, the fifth in a row reports it
        // lost, and the sixth is none again.
        frame(8); repeat(4) { frame() }; frame(8); repeat(6) { frame() }
        val none = List(4) { "none" }
        assertEquals(listOf(7, 7, "lost", 8) + none + 8 + none + "lost" + "none", log)
    }

    @Test
    fun faceFoundHeld1500ms() {
        val u = UserFeedbackController(app)
        u.onFaceDetected()
        u.onInstruction(SMILE)
        // The face-found text holds for 1500 ms, so an instruction that comes sooner is not shown
        // yet.
        assertEquals(app.getString(R.string.lib_face_found), u.getNextInstruction())
        Thread.sleep(1500)
        u.onInstruction(SMILE)
        assertEquals(app.getString(R.string.lib_smile_for_a_second), u.getNextInstruction())
    }

    @Test
    fun integrityInputsAndSignature() {
        val (key, nonce) = byteArrayOf(1) to byteArrayOf(2)
        for ((k, n) in listOf(byteArrayOf() to nonce, key to byteArrayOf()))
            // An empty key and an empty nonce are each rejected.
            assertThrows(IllegalArgumentException::class.java) { LivenessDataProtector.validateInputs(k, n) }
        LivenessDataProtector.validateInputs(key, nonce)
        val json = JSONObject(String(LivenessDataProtector.protect(byteArrayOf(1, 2), IntegrityValidationData(key, nonce))))
        val (payload, sig) = listOf("payload", "signature").map { Base64.decode(json.getString(it), 0) }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        // The signature is HMAC-SHA256 under the key over the nonce followed by the payload.
        assertArrayEquals(sig, mac.doFinal(nonce + payload))
        // Changing one payload byte no longer matches the signature.
        payload[0]++
        assertFalse(sig.contentEquals(mac.doFinal(nonce + payload)))
    }

    @Test
    fun cropWidensAndClampsTheBox() {
        val d = object : ContextWrapper(app), ImageCaptureDelegate {
            override fun onImageCaptured(original: Bitmap, cropped: Bitmap) { log += original; log += cropped }
            override fun showToast(message: String) { log += message }
            override fun onAnalyzerFinished() { log += "end" }
        }
        // The red pixel at (280, 0) marks where the crop must start.
        val shot = Bitmap.createBitmap(400, 300, ARGB_8888).apply { setPixel(280, 0, Color.RED) }
        // The 100x100 box gives a crop, and a null box gives no face.
        for (box in listOf(Rect(300, 10, 400, 110), null)) {
            FaceDetection.faces = { listOfNotNull(box?.let { Face(it) }) }
            CameraImageCapturer(d).onCaptureSuccess(StandInCamera.Proxy(400, 300, 0, ImageFormat.JPEG, shot))
            // Idling the main looper runs what the capturer posted there before the next box is
            // tried.
            Shadows.shadowOf(app.mainLooper).idle()
        }
        val c = log[1] as Bitmap
        // The crop is 120x130 with the red pixel at its origin: the box grew 20 px on the left
        // (300→280) and bottom (110→130) and was clamped at the right and top edges.
        assertEquals(listOf(120, 130, Color.RED), listOf(c.width, c.height, c.getPixel(0, 0)))
        // The run with no face only toasts the message, then reports end.
        assertEquals(listOf(shot, c, app.getString(R.string.lib_no_face_in_photo), "end"), log)
    }

    @Test
    fun passivePngAndDeviceId() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network gets one link address, which the device info must report.
        Shadows.shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.7/24")) })
        val input = GeneratePassiveResultInput(listOf(Bitmap.createBitmap(8, 8, ARGB_8888)), null, app, "", BCCFaceSettings())
        GeneratePassiveResultUseCaseImp(PNG).execute(input) { log += it }
        val json = JSONObject(String(log[0] as ByteArray))
        val png = Base64.decode(json.getJSONArray("images").getString(0), 0)
        // Bytes 1..3 of a PNG file spell "PNG", so the image was encoded as PNG.
        assertEquals("PNG", String(png, 1, 3))
        assertNotEquals("", json.getJSONObject("deviceInfo").getString("deviceId"))
        // ip holds the address list as its text form.
        assertEquals("[192.0.2.7/24]", json.getJSONObject("deviceInfo").getString("ip"))
    }

    @Test
    fun analyticsRestartsAndTimes() {
        A.startAnalytics()
        repeat(2) { A.countNumberOfRestarts() }
        for ((t, ms) in listOf("a" to 100L, "b" to 5L, "a" to 50L)) A.setAnalyticsInstructionTimes(app, t, ms)
        // Restarts are counted, and times for the same instruction add up: "a" 100 + 50 = 150.
        with(A.getReturnAnalytics()) { assertEquals(2 to mapOf("a" to 150L, "b" to 5L), numberOfRestarts to instructionTimes) }
    }
}

class FlashFlipTest {
    @Test
    fun flashOnlyOnBackLens() {
        val m = MainCameraViewModel()
        val (b, f) = LENS_FACING_BACK to LENS_FACING_FRONT
        // The flash button shows only when the first flag is true and the lens faces back.
        assertEquals(listOf(VISIBLE, GONE, GONE),
            listOf(true to b, true to f, false to b).map { m.getFlashButtonVisibility(it.first, it.second) })
        // switchCamera gives the other lens.
        assertEquals(listOf(f, b), listOf(b, f).map(m::switchCamera))
        // Flash is turned off only when flipping away from the back lens.
        assertEquals(listOf(true, false), listOf(b, f).map(m::shouldTurnOffFlashWhenFlippingCamera))
    }
}
