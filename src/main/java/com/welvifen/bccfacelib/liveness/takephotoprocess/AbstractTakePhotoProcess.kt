package com.welvifen.bccfacelib.liveness.takephotoprocess

import android.content.Context
import com.welvifen.bccfacelib.liveness.FaceAnalysisContext
import com.welvifen.bccfacelib.liveness.LivenessCheckerAnalyzerDelegate

/**
 * Guides the user to a pose fit for the photo: process() reports its instructions to [delegate]
 * and returns true once the pose is approved; CameraImageAnalyzer decides when the shot is taken.
 * Built before the activity's onCreate, so constructors must not read [context]'s resources.
 */
abstract class AbstractTakePhotoProcess(protected val context: Context) {
    var delegate: LivenessCheckerAnalyzerDelegate? = null

    abstract fun reset()

    abstract fun process(faceAnalysisContext: FaceAnalysisContext): Boolean
}
