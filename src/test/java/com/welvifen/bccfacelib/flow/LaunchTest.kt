/*
 * Checks two ways a capture starts. The instruction screen's start button opens the camera with
 * the enabled flip button shown. reset() drops earlier removals, so the default liveness list
 * starts with a smile check again.
 */
package com.welvifen.bccfacelib.flow

import android.view.View
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.camera.MainCameraActivity
import com.welvifen.bccfacelib.capture.InstructionActivity
import com.welvifen.bccfacelib.liveness.livenesschecks.SmileCheck
import org.junit.Assert.*
import org.junit.Test

class LaunchTest : Host() {
    @Test fun instructionScreenStartsCameraWithSettings() {
        host().setInstructionEnable(true).enableFlipCameraButton(true).initializeCapture()
        click(screen<InstructionActivity>(), R.id.instructionStartButton)
        assertTrue(cam().get().findViewById<View>(R.id.flipCameraButton).isShown)
        // Opening the camera reports no result yet, so got stays empty.
        assertEquals("", got)
    }

    @Test fun resetRestoresDefaultChecks() {
        // reset() comes after both removals and undoes them before capture starts.
        host().removeSmileCheck().removeHeadRotation().reset().initializeCapture()
        cam()
        assertTrue(MainCameraActivity.settings.livenessList[0] is SmileCheck)
    }
}
