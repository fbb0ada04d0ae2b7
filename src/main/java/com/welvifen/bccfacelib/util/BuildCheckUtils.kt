/*
 * Reads Build properties and probes for su files to report whether the device looks rooted or
 * emulated. Both answers come from case-insensitive substring matches and file checks.
 */
package com.welvifen.bccfacelib.util

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Signs of a rooted device or an emulator, for the passive result's device info.
 */
object BuildCheckUtils {
    private val SU_PATHS = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
        "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/system/app/Superuser.apk", "/system/app/SuperSU.apk"
    )

    /**
     * The context is not read. The device counts as rooted if the build tags contain test-keys or
     * any listed path exists.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isRooted(context: Context): Boolean =
        Build.TAGS.has("test-keys") || SU_PATHS.any { File(it).exists() }

    fun getEmulatorIdentifiersFound(): Boolean =
        Build.FINGERPRINT.has("generic", "unknown", "emulator") ||
            Build.MODEL.has("google_sdk", "Emulator", "Android SDK built for x86") ||
            Build.MANUFACTURER.has("Genymotion") ||
            Build.HARDWARE.has("goldfish", "ranchu") ||
            Build.PRODUCT.has("sdk", "emulator", "simulator")

    /**
     * A null property never matches; otherwise, one contained marker, ignoring case, is enough.
     */
    private fun String?.has(vararg markers: String) =
        this != null && markers.any { contains(it, ignoreCase = true) }
}
