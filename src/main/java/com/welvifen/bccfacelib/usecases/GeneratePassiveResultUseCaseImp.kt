/*
 * Turns the extra liveness pictures into a single passive result. Each bitmap is compressed,
 * base64-encoded and run through face detection, and the detected boxes and the checks that ran
 * feed the device info. The JSON payload is signed by LivenessDataProtector when integrity data is
 * given. The result is stored in BCCFaceAPI's return values and handed to the callback, or the
 * callback gets null if any step throws.
 */
package com.welvifen.bccfacelib.usecases

import android.util.Base64
import com.welvifen.bccfacelib.camera.LivenessDeviceInfo
import com.welvifen.bccfacelib.faceApi.enums.ImageCompressionFormat
import com.welvifen.bccfacelib.liveness.FaceDetector
import com.welvifen.bccfacelib.liveness.livenesschecks.HeadRotationCheck
import com.welvifen.bccfacelib.liveness.livenesschecks.PassiveHeadProximityCheck
import com.welvifen.bccfacelib.liveness.livenesschecks.RandomHeadRotationCheck
import com.welvifen.bccfacelib.liveness.livenesschecks.SmileCheck
import com.welvifen.bccfacelib.livenessdataprotector.LivenessDataProtector
import com.welvifen.bccfacelib.navigation.BCCFaceAPI
import com.welvifen.bccfacelib.navigation.BCCFaceSettings
import com.welvifen.bccfacelib.navigation.LivenessTypes
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Builds the passive result: the extra pictures in [format] (base64) with the device info, as
 * UTF-8 JSON, signed when integrity data is set, and stores it as the passive pictures. Blocks on
 * face detection, so it runs off the main thread.
 */
class GeneratePassiveResultUseCaseImp(private val format: ImageCompressionFormat) {

    fun execute(input: GeneratePassiveResultInput, callback: (ByteArray?) -> Unit) {
        val result = try {
            val images = JSONArray()
            // The image and box lists can differ in length: every bitmap adds an image, but a
            // bitmap with no detected face adds no box. For example, three pictures with one face
            // missed give three images and two boxes.
            val boxes = input.bitmaps.mapNotNull { bitmap ->
                val out = ByteArrayOutputStream()
                bitmap.compress(format.compressFormat, QUALITY, out)
                images.put(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
                FaceDetector.detectSync(bitmap)?.boundingBox
            }
            // An empty deviceId is passed on as null, so the device info carries no id instead of
            // an empty one.
            val info = LivenessDeviceInfo.create(
                input.context, input.deviceId.ifEmpty { null }, typesThatRan(input.settings),
                boxes, QUALITY
            )
            val payload = JSONObject()
                .put("images", images)
                .put("format", format.name)
                .put("deviceInfo", info.toJson())
                .toString().toByteArray(Charsets.UTF_8)
            // Without integrity data, the unsigned payload is stored and returned as is.
            val bytes = input.integrityValidationData
                ?.let { LivenessDataProtector.protect(payload, it) } ?: payload
            BCCFaceAPI.getReturnValues().savePassivePictures(bytes)
            bytes
        } catch (e: Exception) {
            null
        }
        // The callback runs once, on the calling thread, after the result is stored.
        callback(result)
    }

    /** The settings' checks are what ran; livenessTypes is filled only by an app's own settings. */
    private fun typesThatRan(settings: BCCFaceSettings): List<LivenessTypes> =
        settings.livenessList.mapNotNull { check ->
            when (check) {
                is SmileCheck -> LivenessTypes.SMILE
                is RandomHeadRotationCheck -> LivenessTypes.HEAD_ROTATION_RANDOM
                is HeadRotationCheck ->
                    if (check.toLeft) LivenessTypes.HEAD_ROTATION_LEFT else LivenessTypes.HEAD_ROTATION_RIGHT
                is PassiveHeadProximityCheck -> LivenessTypes.PASSIVE_HEAD_PROXIMITY
                else -> null
            }
        }

    /**
     * Writes the device info as JSON by hand, using key names that match its fields; each bounding
     * box becomes an object holding its four edges.
     */
    private fun LivenessDeviceInfo.toJson() = JSONObject()
        .put("timestamp", timestamp)
        .put("result", result)
        .put("livenessMethods", JSONArray(livenessMethods.map { it.name }))
        .put("deviceId", deviceId)
        .put("ip", ip)
        .put("isRooted", isRooted)
        .put("os", os)
        .put("osVersion", osVersion)
        .put("deviceModel", deviceModel)
        .put("manufacturer", manufacturer)
        .put("emulatorIdentifiersFound", emulatorIdentifiersFound)
        .put("faceBoundingBoxes", JSONArray(faceBoundingBoxes.map {
            JSONObject().put("left", it.left).put("top", it.top)
                .put("right", it.right).put("bottom", it.bottom)
        }))
        .put("compression", compression)
        .put("libraryVersion", libraryVersion)

    private companion object {
        /** Quality handed to Bitmap.compress (PNG ignores it) and reported as the compression. */
        const val QUALITY = 90
    }
}
