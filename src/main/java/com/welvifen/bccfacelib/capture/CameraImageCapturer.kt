package com.welvifen.bccfacelib.capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.liveness.FaceDetector

/**
 * Turns the shot into an upright original and a crop of the face, reported to the delegate.
 * Without a face the capture ends without photos.
 */
class CameraImageCapturer(private val delegate: ImageCaptureDelegate) :
    ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        val original = upright(image.toBitmap(), image.imageInfo.rotationDegrees)
        // FaceDetector closes the proxy; its callbacks come on the main looper.
        FaceDetector.detect(image, original, { face ->
            val cropped = crop(original, face.boundingBox)
            if (cropped != null) delegate.onImageCaptured(original, cropped) else fail()
        }, { fail() })
    }

    override fun onError(exception: ImageCaptureException) = fail()

    private fun fail() {
        // The message is a library string, so it needs the delegate's Context (the camera screen).
        (delegate as? Context)?.let { delegate.showToast(it.getString(R.string.lib_no_face_in_photo)) }
        delegate.onAnalyzerFinished()
    }

    private fun upright(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** The face box widened by [MARGIN] of its size on each side, clamped to the bitmap. */
    private fun crop(bitmap: Bitmap, box: Rect): Bitmap? {
        val dx = (box.width() * MARGIN).toInt()
        val dy = (box.height() * MARGIN).toInt()
        val area = Rect(box.left - dx, box.top - dy, box.right + dx, box.bottom + dy)
        if (!area.intersect(0, 0, bitmap.width, bitmap.height)) return null
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height())
    }

    private companion object {
        const val MARGIN = 0.2f
    }
}
