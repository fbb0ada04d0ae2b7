// Stand-in for the camera device under Robolectric (test scope): registers cameras with Robolectric's
// camera shadows so CameraX can bind, makes the frames a camera would hand the analyzer, and, through
// ShadowImageCapture, hands each still shot to the library's callback. It takes no pictures itself:
// each shot holds a blank 480x640 bitmap.
package com.welvifen.bccfacelib.stubs

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.os.Looper
import android.provider.Settings
import android.util.Size
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object StandInCamera {
    /** Registers a front ("1") and a back ("0") camera, and gives the device its ANDROID_ID as a phone has. */
    fun install(app: Application) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val manager = shadowOf(app.getSystemService(CameraManager::class.java))
        for ((id, facing) in listOf("0" to CameraMetadata.LENS_FACING_BACK, "1" to CameraMetadata.LENS_FACING_FRONT)) {
            val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(chars).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == CameraMetadata.LENS_FACING_FRONT) 270 else 90)
                set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().apply {
                        // HAL formats: 0x22 PRIVATE, 0x23 YUV_420_888, 0x21 BLOB (JPEG)
                        for (format in intArrayOf(0x22, 0x23, 0x21))
                            for (size in arrayOf(Size(320, 240), Size(640, 480), Size(1280, 720), Size(1920, 1080)))
                                addOutputSize(format, size)
                    }.build())
            }
            manager.addCamera(id, chars)
        }
    }

    /**
     * Plays the window manager: Robolectric leaves the activity's window hidden, and views that follow
     * window visibility (Lottie's animation) would never play.
     */
    fun showWindow(activity: Activity) {
        ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView.parent, "dispatchAppVisibility",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** An analysis frame: an upright 480x640 YUV media image. */
    fun frame(): ImageProxy = Proxy(480, 640, 0, ImageFormat.YUV_420_888, null)

    class Proxy(
        private val w: Int, private val h: Int, private val rotation: Int,
        private val imageFormat: Int, private val bitmap: Bitmap?
    ) : ImageProxy {
        private var crop = Rect(0, 0, w, h)
        override fun close() {}
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { if (rect != null) crop = rect }
        override fun getFormat() = imageFormat
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf()
        override fun getImage(): Image = MediaImage(w, h)
        override fun toBitmap(): Bitmap = bitmap ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = rotation
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }

    private class MediaImage(private val w: Int, private val h: Int) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> =
            arrayOf(Plane(w, w * h), Plane(w / 2, w * h / 4), Plane(w / 2, w * h / 4))
        override fun close() {}

        private class Plane(private val rowStride: Int, private val size: Int) : Image.Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocateDirect(size)
        }
    }
}

/** Robolectric's camera session delivers no pictures: this hands the callback the stand-in's shot. */
@Implements(ImageCapture::class)
class ShadowImageCapture {
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        executor.execute {
            callback.onCaptureSuccess(StandInCamera.Proxy(bitmap.width, bitmap.height, 0, ImageFormat.JPEG, bitmap))
        }
    }
}
