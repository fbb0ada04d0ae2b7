/*
 * Holds the instruction currently shown to the user during face capture and turns it into a
 * localized message. Face-detection callbacks track whether a face is in frame. When a face
 * returns, the instruction is forced to FACE_FOUND and timestamped, and onInstruction then keeps
 * that instruction for 1500 ms. getNextInstruction reads whatever instruction is current at call
 * time.
 */
package com.welvifen.bccfacelib.camera

import android.content.Context

import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.liveness.livenesschecks.AbstractLivenessCheck

class UserFeedbackController(val context: Context) {

    /**
     * Starts at FACE_NOT_FOUND, so the no-face message is shown before any callback arrives.
     */
    private var instruction: FeedbackInstruction = FeedbackInstruction.FACE_NOT_FOUND
    private var faceInFrame = false
    private var currentLivenessCheck: AbstractLivenessCheck? = null
    /**
     * Written only when a face returns to frame; it stays 0 until then.
     */
    private var tsLastInstructionChange = 0L

    /**
     * Once FACE_FOUND is shown, it is kept for at least 1.5sec before another instruction
     * can replace it, so the user has time to read it. Any other instruction is replaced
     * right away.
     */
    fun onInstruction(newInstruction: FeedbackInstruction) {
        if (instruction == FeedbackInstruction.FACE_FOUND) {
            // Example: with FACE_FOUND set at t=10000, a call at 11200 is dropped (1200 < 1500)
            // and a call at 11500 is accepted. A dropped instruction is not queued, so the caller
            // must send it again later.
            if (System.currentTimeMillis() - tsLastInstructionChange >= 1500) {
                instruction = newInstruction
            }
        } else {
            instruction = newInstruction
        }

    }

    /**
     * Based on the current instruction for the user, builds a display message to be presented
     * and returnes it
     */
    fun getNextInstruction(): String {

        // The when has no else branch, so every new FeedbackInstruction constant needs a message
        // here.
        return when (instruction) {
            FeedbackInstruction.FACE_NOT_FOUND -> context.getString(R.string.lib_no_face)
            FeedbackInstruction.FACE_FOUND -> context.getString(R.string.lib_face_found)
            FeedbackInstruction.CENTER_FACE -> context.getString(R.string.lib_center_face_in_photo)
            FeedbackInstruction.FACE_TOO_CLOSE -> context.getString(R.string.lib_move_face_away_from_camera)
            FeedbackInstruction.FACE_TOO_FAR -> context.getString(R.string.lib_move_face_closer_to_camera)
            FeedbackInstruction.SMILE -> context.getString(R.string.lib_smile_for_a_second)
            FeedbackInstruction.OPEN_EYES -> context.getString(R.string.lib_open_eyes)
            FeedbackInstruction.ROTATE_LEFT -> context.getString(R.string.lib_rotate_left)
            FeedbackInstruction.ROTATE_RIGHT -> context.getString(R.string.lib_rotate_right)
            FeedbackInstruction.LIVENESS_DONE -> context.getString(R.string.lib_passed)
            FeedbackInstruction.PHOTO_TAKEN -> context.getString(R.string.lib_photo_taken_with_success)
            FeedbackInstruction.HOLD_STEADY -> context.getString(R.string.lib_remain_in_position)
            FeedbackInstruction.LOOK_STRAIGHT -> context.getString(R.string.lib_look_straight)
            FeedbackInstruction.DONT_SMILE -> context.getString(R.string.lib_dont_smile)
            FeedbackInstruction.PROCESSING_PHOTO -> context.getString(R.string.processing_photo)
        }
    }


    fun onChangeLivenessCheck(newLivenessCheck: AbstractLivenessCheck) {
        this.currentLivenessCheck = newLivenessCheck
    }

    fun onFaceDetected() {
        // Repeated detections while the face stays in frame do nothing, so FACE_FOUND and its
        // timestamp are reset only when a face goes from lost to found.
        if (!faceInFrame) {
            faceInFrame = true
            notifyFaceBack()
        }
    }

    private fun notifyFaceLost() {
    }

    private fun notifyFaceBack() {
        instruction = FeedbackInstruction.FACE_FOUND
        tsLastInstructionChange = System.currentTimeMillis()
    }

    fun onFaceLost() {
        // Only clears the flag, so the message shown stays as it was.
        if (faceInFrame) {
            faceInFrame = false
            notifyFaceLost()
        }

    }

}
