/*
 * Checks that a help-icon callback and an action sent from another thread both reach the camera
 * screen on the main thread, each receiving the camera activity.
 */
package com.welvifen.bccfacelib.flow

import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.camera.MainCameraActivity
import com.welvifen.bccfacelib.navigation.BCCFaceAPI
import com.welvifen.bccfacelib.util.Function
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class HostActionTest : Host() {
    /**
     * The help callback is static, so it is cleared after each test to keep later clicks out of
     * this list.
     */
    @After fun noHelp() { MainCameraActivity.helpClickCallback = null }

    @Test fun actionAndHelpRunOnTheScreen() {
        val seen = mutableListOf<Any>()
        MainCameraActivity.helpClickCallback = Function { seen += it }
        host().initializeCapture()
        val cam = cam()
        thread { BCCFaceAPI.sendAction(Function { seen += it }) }.join()
        // sendAction queues the function rather than running it on the calling thread, so nothing
        // is seen until idle().
        assertEquals(0, seen.size)
        idle()
        click(cam, R.id.menuRightIcon)
        // The queued action runs first and the help click second, and both receive the same
        // activity.
        assertEquals(listOf(cam.get(), cam.get()), seen)
    }
}
