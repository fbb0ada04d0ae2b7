/*
 * Checks spoken feedback. With speech settings, three faceless frames speak the no-face text once,
 * not once per frame. After mute, a new instruction still shows on screen but is not spoken.
 */
package com.welvifen.bccfacelib.flow

import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.navigation.SpeechSettings
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class SpeechTest : Host() {
    @Test fun speaksEachNewInstructionUntilMuted() {
        host().buildSpeechSettings(SpeechSettings()).initializeCapture()
        val cam = cam()
        repeat(3) { feed(cam) }
        // Reads what Robolectric's text-to-speech shadow recorded.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf(app.getString(R.string.lib_no_face)), tts.spokenTextList)
        click(cam, R.id.mute_button)
        person = true
        feed(cam)
        assertEquals(app.getString(R.string.lib_face_found), label(cam))
        assertEquals(1, tts.spokenTextList.size)
    }
}
