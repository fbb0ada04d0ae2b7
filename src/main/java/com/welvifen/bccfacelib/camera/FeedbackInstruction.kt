package com.welvifen.bccfacelib.camera

/**
 * What the user is asked to do; UserFeedbackController turns each value into its text.
 */
enum class FeedbackInstruction {
    FACE_NOT_FOUND,
    FACE_FOUND,
    CENTER_FACE,
    FACE_TOO_CLOSE,
    FACE_TOO_FAR,
    SMILE,
    OPEN_EYES,
    ROTATE_LEFT,
    ROTATE_RIGHT,
    LIVENESS_DONE,
    PHOTO_TAKEN,
    HOLD_STEADY,
    LOOK_STRAIGHT,
    DONT_SMILE,
    PROCESSING_PHOTO
}
