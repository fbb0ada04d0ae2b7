package com.welvifen.bccfacelib.view

/**
 * Size of the oval face frame, as fractions of the preview's width and height.
 */
data class FrameSize(val widthFraction: Float, val heightFraction: Float) {
    companion object {
        val default = FrameSize(0.7f, 0.5f)
        val small = FrameSize(0.5f, 0.36f)
        val large = FrameSize(0.85f, 0.62f)
    }
}
