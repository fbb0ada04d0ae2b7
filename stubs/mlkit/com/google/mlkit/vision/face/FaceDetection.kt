// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served here). It is
// an ML model, so it does not detect: each client answers with the faces that `faces` gives for
// the image (none by default), which the example or a test sets to play the person in front of
// the camera.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

interface FaceDetector {
    fun process(image: InputImage): Task<List<Face>>
}

object FaceDetection {
    @JvmStatic
    @Volatile
    var faces: (InputImage) -> List<Face> = { emptyList() }

    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        override fun process(image: InputImage): Task<List<Face>> =
            try {
                Tasks.forResult(faces(image))
            } catch (e: Exception) {
                Tasks.forException(e)
            }
    }
}
