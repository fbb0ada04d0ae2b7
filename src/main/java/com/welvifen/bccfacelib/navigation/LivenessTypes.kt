/*
 * The liveness checks an app can ask for; AbstractLivenessCheckFactory builds one check per value.
 */
package com.welvifen.bccfacelib.navigation

enum class LivenessTypes {
    SMILE,
    HEAD_ROTATION_LEFT,
    HEAD_ROTATION_RIGHT,
    HEAD_ROTATION_RANDOM,
    PASSIVE_HEAD_PROXIMITY
}
