/*
 * Checks how a capture ends. The close icon and a denied camera permission each report ABORTED.
 * With review enabled, Try again returns to the camera without a result, while Continue reports
 * the successful finish.
 */
package com.welvifen.bccfacelib.flow

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.capture.PhotoReviewActivity
import org.junit.Assert.*
import org.junit.Test

class ResultTest : Host() {
    @Test fun closeIconAborts() {
        host().initializeCapture()
        click(cam(), R.id.menuLeftIcon)
        assertEquals("ABORTED", got)
    }

    @Test fun deniedPermissionClosesAndAborts() {
        host(false).initializeCapture()
        val cam = cam()
        // The activity receives a denied CAMERA result as the permission dialog would return it.
        cam.get().onRequestPermissionsResult(10, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        end(cam)
        assertEquals("ABORTED", got)
    }

    @Test fun reviewRetriesThenContinues() {
        host().removeSmileCheck().removeHeadRotation().setReviewEnable(true).initializeCapture()
        shoot(cam())
        click(screen<PhotoReviewActivity>(), R.id.reviewTryAgainButton)
        // Try again only reopens the camera, so nothing is reported yet.
        assertEquals("", got)
        shoot(cam())
        click(screen<PhotoReviewActivity>(), R.id.reviewContinueButton)
        assertEquals("finish true SUCCESSFUL", got)
    }
}
