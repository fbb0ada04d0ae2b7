package com.welvifen.bccfacelib.feedback

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.os.ConfigurationCompat
import com.welvifen.bccfacelib.navigation.SpeechSettings

/**
 * Speaks the camera screen's instructions with the speech settings, in the current locale.
 * Without speech settings there is no TextToSpeech and it stays muted.
 */
class FeedbackManager(
    private val speechSettings: SpeechSettings?,
    context: Context,
    private val onSpeaking: (Boolean) -> Unit
) {
    var isMuted: Boolean = speechSettings?.startMuted ?: true
        private set

    private val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0]

    private val textToSpeech: TextToSpeech? = speechSettings?.let { settings ->
        lateinit var tts: TextToSpeech
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                locale?.let { tts.setLanguage(it) }
                tts.setPitch(settings.pitch)
                tts.setSpeechRate(settings.speechRate)
            }
        }
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = onSpeaking(true)
            override fun onDone(utteranceId: String?) = onSpeaking(false)
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onError(utteranceId: String?) = onSpeaking(false)
            override fun onStop(utteranceId: String?, interrupted: Boolean) = onSpeaking(false)
        })
        tts
    }

    /**
     * Speaks a new instruction, replacing any that is playing. Before the engine is ready,
     * TextToSpeech refuses the call and nothing is said.
     */
    fun handle(text: String) {
        if (isMuted) return
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, speechSettings?.volume ?: 1f)
        }
        textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, params, UTTERANCE_ID)
    }

    fun changeMuteStatus() {
        isMuted = !isMuted
        if (isMuted) stop()
    }

    fun stop() {
        textToSpeech?.stop()
    }

    private companion object {
        const val UTTERANCE_ID = "bccface_instruction"
    }
}
