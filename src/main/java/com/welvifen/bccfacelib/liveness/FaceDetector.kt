/*
 * Runs ML Kit face detection on camera frames or bitmaps and reports each outcome through
 * callbacks, following one tracked face from frame to frame. The frame-based detect records the
 * frame rotation, passes the frame to a shared, lazily built detector and routes the results
 * through onDetectionSucceeded. That method keeps the locked tracking id and a count of
 * consecutive empty frames in object-level state shared by every caller. The bitmap-based detect
 * and detectSync simply take the first face found.
 */
package com.welvifen.bccfacelib.liveness

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

@SuppressLint("UnsafeOptInUsageError")
internal object FaceDetector {

    /**
     * Tracking must be on for trackingId to be set, and the lock logic depends on it; landmarks
     * and classification are requested for every face.
     */
    private val faceDetectionOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .enableTracking()
        .build()

    private const val TAG = "[FaceDetector]"

    /**
     * -1 means no face is locked; otherwise only faces carrying this tracking id are passed to
     * onSuccess.
     */
    var currentFaceTrackingId : Int = -1
    /**
     * Counts consecutive empty results and is reset to 0 by any non-empty result.
     */
    private var noFaceStreak : Int = 0

    /**
     * Holds the rotation of the last frame passed to the frame-based detect, or -1 before any
     * frame.
     */
    var imageRotation : Int = -1

    /**
     * Built on first use and shared by all three detection methods.
     */
    private val faceDetector: com.google.mlkit.vision.face.FaceDetector by lazy {
        FaceDetection.getClient(faceDetectionOptions)
    }

    fun detect(
        imageProxy: ImageProxy,
        onSuccess: (Face) -> Unit,
        onFaceLost : () -> Unit,
        onNoFaceFound : () -> Unit
    ) {
        try {
            imageRotation = imageProxy.imageInfo.rotationDegrees

            val mediaImage = imageProxy.image
            val image =
                mediaImage?.let {
                    InputImage.fromMediaImage(it, imageRotation)
                }
            // A proxy with no media image is reported as no face, and it is closed here because no
            // task listener exists to close it.
            if (image == null) {
                onNoFaceFound()
                imageProxy.close()
                return
            }
            faceDetector.process(image)
                .addOnSuccessListener { onDetectionSucceeded(it, onSuccess, onFaceLost, onNoFaceFound) }
                .addOnFailureListener {
                    onNoFaceFound()
                }.addOnCompleteListener {
                    // Closing in the complete listener releases the frame after both success and
                    // failure.
                    imageProxy.close()
                    mediaImage?.close()
                }
        } catch (e: Exception) {
            // Exceptions raised while building the input or starting the task are reported as no
            // face.
            onNoFaceFound()
        }

    }

    fun detect(
        imageProxy: ImageProxy,
        imageBitmap : Bitmap,
        onSuccess: (Face) -> Unit,
        onFailure: () -> Unit
    ) {
        try {
            // Rotation 0 means the bitmap is treated as already upright.
            val image =
                InputImage.fromBitmap(
                    imageBitmap,
                    0
                )

            faceDetector.process(image)
                .addOnSuccessListener {
                    if (it.isNotEmpty()) {
                        onSuccess(it[0])
                    } else {
                        Log.e(TAG,"MLKIT Face error: face empty")
                        onFailure()
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG,"MLKIT Face Error: ${e.message}")
                    onFailure()
                }.addOnCompleteListener {
                    // Only the proxy is closed; the bitmap stays with the caller.
                    imageProxy.close()
                }
        } catch (e: Exception) {
            Log.e(TAG,"Face Detector Error: ${e.message}")
            onFailure()
        }
    }

    @VisibleForTesting
    internal fun onDetectionSucceeded(faces : List<Face>,
                            onSuccess: (Face) -> Unit,
                            onFaceLost : () -> Unit,
                            onNoFaceFound : () -> Unit
    ) {
        // Example with a face locked: empty frames one to four call onNoFaceFound, and the fifth
        // calls onFaceLost and clears the lock. With no face locked, empty frames always call
        // onNoFaceFound and the streak keeps growing.
        when (faces.isEmpty()) {
            true -> {
                noFaceStreak++
                if (currentFaceTrackingId != -1 && noFaceStreak >= NO_FACE_STREAK_TO_LOST) {
                    noFaceStreak = 0
                    currentFaceTrackingId = -1
                    onFaceLost()
                } else {
                    onNoFaceFound()
                }
            }
            else -> {
                noFaceStreak = 0
                // A first face without a tracking id leaves the lock at -1, so the filter below
                // matches nothing and treatError reports no face.
                if (currentFaceTrackingId == -1) currentFaceTrackingId = faces[0].trackingId ?: -1
                // Any count other than one, such as zero when the tracked face has left but other
                // faces remain, drops the lock through treatError.
                when (faces.filter { it.trackingId == currentFaceTrackingId }.size) {
                    1 -> {
                        onSuccess(faces.filter { it.trackingId == currentFaceTrackingId }[0])
                    }
                    else -> { treatError(onFaceLost, onNoFaceFound) }
                }
            }
        }
    }

    /**
     * Reports lost if a face was locked and no face otherwise, then always clears the lock; the
     * empty streak is left untouched.
     */
    private fun treatError(onFaceLost : () -> Unit, onNoFaceFound : () -> Unit) {
        when (currentFaceTrackingId != -1) {
            true -> onFaceLost()
            else -> onNoFaceFound()
        }
        currentFaceTrackingId = -1
    }

    /**
     * Synchronously detect a face in the given bitmap.
     * Returns the first detected face, or null if none is found or an error occurs.
     * This method blocks the calling thread until detection is complete.
     */
    fun detectSync(imageBitmap: Bitmap): Face? {
        return try {
            val image = InputImage.fromBitmap(imageBitmap, 0)
            val task = faceDetector.process(image)
            // Block until complete
            while (!task.isComplete && !task.isCanceled) {
                // busy-wait
            }
            if (task.isSuccessful) {
                val faces = task.result
                if (faces != null && faces.isNotEmpty()) {
                    faces[0]
                } else {
                    Log.e(TAG, "MLKIT Face error: face empty")
                    null
                }
            } else {
                val exception = task.exception
                if (exception != null) {
                    // The exception from a failed task is rethrown so the catch below logs it and
                    // returns null; a task without an exception yields null.
                    throw exception
                }
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Face Detector Error: ${e.message}")
            null
        }
    }

    /**
     * Number of consecutive empty frames after which a locked face is reported lost.
     */
    private const val NO_FACE_STREAK_TO_LOST = 5
}
