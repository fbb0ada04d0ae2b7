package com.welvifen.bccfacelib.navigation

/**
 * How the instructions are spoken.
 *
 * @property volume from 0.0 to 1.0
 * @property pitch 1.0 is the normal pitch
 * @property speechRate 1.0 is the normal rate
 * @property startMuted whether the capture starts with speech muted
 */
data class SpeechSettings(
    val volume: Float = 1.0f,
    val pitch: Float = 1.0f,
    val speechRate: Float = 1.0f,
    val startMuted: Boolean = false
)
