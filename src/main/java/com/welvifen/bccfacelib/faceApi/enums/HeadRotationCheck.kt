/*
 * Random, left or right head rotation, each paired with its LivenessTypes value in livenessCheck.
 */
package com.welvifen.bccfacelib.faceApi.enums

import com.welvifen.bccfacelib.navigation.LivenessTypes

enum class HeadRotationCheck(val livenessCheck: LivenessTypes) {
    randomRotation(LivenessTypes.HEAD_ROTATION_RANDOM),
    leftRotation(LivenessTypes.HEAD_ROTATION_LEFT),
    rightRotation(LivenessTypes.HEAD_ROTATION_RIGHT)
}
