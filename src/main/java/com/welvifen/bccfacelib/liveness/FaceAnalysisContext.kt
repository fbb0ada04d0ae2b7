package com.welvifen.bccfacelib.liveness

import android.graphics.RectF
import com.google.mlkit.vision.face.Face
import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.view.FrameSize
import kotlin.math.max

/**
 * One analysed frame. [frameRect] is in the upright image's coordinates, like the
 * face's bounding box.
 */
data class FaceAnalysisContext(
    val face: Face,
    val frameRect: RectF
) {
    /**
     * CENTER_FACE, FACE_TOO_FAR or FACE_TOO_CLOSE while the face does not fit the frame, else null.
     * It fits when its centre lies in the frame and its width is 60% to 100% of the frame's.
     */
    fun placementInstruction(): FeedbackInstruction? {
        val box = face.boundingBox
        val widthRatio = box.width() / frameRect.width()
        return when {
            !frameRect.contains(box.exactCenterX(), box.exactCenterY()) -> FeedbackInstruction.CENTER_FACE
            widthRatio < MIN_FACE_WIDTH -> FeedbackInstruction.FACE_TOO_FAR
            widthRatio > MAX_FACE_WIDTH -> FeedbackInstruction.FACE_TOO_CLOSE
            else -> null
        }
    }

    companion object {
        private const val MIN_FACE_WIDTH = 0.6f
        private const val MAX_FACE_WIDTH = 1f

        /**
         * [viewFrame] is centred in the preview view, which shows the image as FILL_CENTER. An
         * empty one (view not laid out) is replaced by [frameSize]'s fractions of the image.
         */
        fun create(face: Face, width: Int, height: Int, rotation: Int, viewFrame: RectF,
                   frameSize: FrameSize): FaceAnalysisContext {
            val turned = rotation == 90 || rotation == 270
            val w = (if (turned) height else width).toFloat()
            val h = (if (turned) width else height).toFloat()
            var frameW = w * frameSize.widthFraction
            var frameH = h * frameSize.heightFraction
            if (!viewFrame.isEmpty) {
                val scale = max((viewFrame.left + viewFrame.right) / w, (viewFrame.top + viewFrame.bottom) / h)
                frameW = viewFrame.width() / scale
                frameH = viewFrame.height() / scale
            }
            val frame = RectF((w - frameW) / 2, (h - frameH) / 2, (w + frameW) / 2, (h + frameH) / 2)
            return FaceAnalysisContext(face, frame)
        }
    }
}
