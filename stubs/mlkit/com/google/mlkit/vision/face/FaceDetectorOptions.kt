// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served here): the
// options the library sets. The stand-in detects nothing by itself, so it reads none of them.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setContourMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun enableTracking() = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
