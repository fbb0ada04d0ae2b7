package com.welvifen.bccfacelib.util

/**
 * Process-wide settings of the library.
 */
object Configuration {
    var rtmpServerAddress: String = ""
}
