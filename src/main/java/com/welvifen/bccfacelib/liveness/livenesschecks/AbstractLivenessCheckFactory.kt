/*
 * Maps each LivenessTypes value to a newly built liveness check, so a list of types can become the
 * list of checks that run.
 */
package com.welvifen.bccfacelib.liveness.livenesschecks

import com.welvifen.bccfacelib.navigation.LivenessTypes

object AbstractLivenessCheckFactory {
    /** A new check of [type] on each call. */
    fun create(type: LivenessTypes): AbstractLivenessCheck = when (type) {
        LivenessTypes.SMILE -> SmileCheck()
        // The Boolean fixes the side. HEAD_ROTATION_RANDOM instead lets the check pick a side on
        // each reset.
        LivenessTypes.HEAD_ROTATION_LEFT -> HeadRotationCheck(toLeft = true)
        LivenessTypes.HEAD_ROTATION_RIGHT -> HeadRotationCheck(toLeft = false)
        LivenessTypes.HEAD_ROTATION_RANDOM -> RandomHeadRotationCheck()
        LivenessTypes.PASSIVE_HEAD_PROXIMITY -> PassiveHeadProximityCheck()
    }
}
