package com.welvifen.bccfacelib.capture

import android.graphics.Bitmap

/**
 * What CameraImageCapturer reports about the shot.
 */
interface ImageCaptureDelegate {
    fun onImageCaptured(original: Bitmap, cropped: Bitmap)
    fun showToast(message: String)
    /** The shot failed or held no face: the capture ends without photos. */
    fun onAnalyzerFinished()
}
