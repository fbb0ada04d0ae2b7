package com.welvifen.bccfacelib.util

/**
 * An action an app hands to the library, run with a value such as the capture screen's Context.
 */
fun interface Function<T> {
    fun apply(t: T)
}
