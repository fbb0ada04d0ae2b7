package com.welvifen.bccfacelib.navigation

import com.welvifen.bccfacelib.liveness.livenesschecks.AbstractLivenessCheck

/**
 * Settings of one face capture. An app may hand one to BCCFaceBuilder.buildFaceSettings.
 */
class BCCFaceSettings {
    var showPhotoReview: Boolean = false
    /** Seconds after which ICAO stops asking for open eyes. */
    var stopVerifyEyesOpenTimeout: Long = 20
    var useICAO: Boolean = false
    var takePictureATheEnd: Boolean = false
    var livenessList: ArrayList<AbstractLivenessCheck> = arrayListOf()
    var livenessTypes: MutableList<LivenessTypes> = mutableListOf()

    companion object {
        var smilingProbabilityThreshold: Float = 0.8f
        /** Degrees the head must turn in a rotation check. */
        var RotateAngle: Float = 20f
    }
}
