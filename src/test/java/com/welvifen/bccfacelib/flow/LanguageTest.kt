/*
 * Checks that a forced language overrides the device locale: forcing Brazilian Portuguese shows
 * the Portuguese framing instruction.
 */
package com.welvifen.bccfacelib.flow

import com.welvifen.bccfacelib.navigation.BCCFaceAPI.BCCLanguages
import java.util.Locale
import java.util.Locale.US
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class LanguageTest : Host() {
    /**
     * Both the JVM default locale and the app configuration go back to US English, so later tests
     * read English strings.
     */
    @After fun english() {
        Locale.setDefault(US)
        app.resources.run { configuration.setLocale(US); updateConfiguration(configuration, displayMetrics) }
    }

    @Test fun forcedLanguageShowsItsTexts() {
        host().forceLanguage(BCCLanguages.PORTUGUESE_BRAZIL).initializeCapture()
        val cam = cam()
        feed(cam)
        assertEquals("Posicione seu rosto na moldura", label(cam))
    }
}
