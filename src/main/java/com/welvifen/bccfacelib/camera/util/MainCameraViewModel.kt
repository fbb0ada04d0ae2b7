package com.welvifen.bccfacelib.camera.util

import android.view.View
import androidx.camera.core.CameraSelector

/**
 * Decisions of the camera screen's flip and flash buttons. Only the back lens has a torch.
 */
class MainCameraViewModel {
    fun getFlashButtonVisibility(enable: Boolean, lensFacing: Int): Int =
        if (enable && lensFacing == CameraSelector.LENS_FACING_BACK) View.VISIBLE else View.GONE

    /** The torch is turned off when the back lens is left. */
    fun shouldTurnOffFlashWhenFlippingCamera(lensFacing: Int): Boolean =
        lensFacing == CameraSelector.LENS_FACING_BACK

    fun switchCamera(lensFacing: Int): Int =
        if (lensFacing == CameraSelector.LENS_FACING_FRONT) CameraSelector.LENS_FACING_BACK
        else CameraSelector.LENS_FACING_FRONT

    fun shouldTurnOnFlash(torchIsOn: Boolean): Boolean = !torchIsOn
}
