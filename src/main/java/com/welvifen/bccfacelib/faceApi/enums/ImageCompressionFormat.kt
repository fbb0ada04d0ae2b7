package com.welvifen.bccfacelib.faceApi.enums

import android.graphics.Bitmap

/**
 * How the passive pictures are encoded.
 */
enum class ImageCompressionFormat(val compressFormat: Bitmap.CompressFormat) {
    JPEG(Bitmap.CompressFormat.JPEG),
    PNG(Bitmap.CompressFormat.PNG)
}
