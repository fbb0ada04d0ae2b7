/*
 * Names the two camera lens directions: front and back.
 */
package com.welvifen.bccfacelib.faceApi

enum class CameraFacingDirection {
    FRONT,
    BACK
}
