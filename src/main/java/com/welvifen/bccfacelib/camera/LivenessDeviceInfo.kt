package com.welvifen.bccfacelib.camera

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Build
import android.provider.Settings

import com.welvifen.bccfacelib.navigation.LivenessTypes
import com.welvifen.bccfacelib.util.BuildCheckUtils

import java.util.UUID

data class LivenessDeviceInfo(
    val timestamp: Long,
    /**
     * User has passed liveness
     */
    val result: Boolean,
    /**
     * List of the liveness methods that were captured and validated
     */
    val livenessMethods: List<LivenessTypes>,
    /**
     * Identifier of the device
     */
    val deviceId: String,
    /**
     * IP address of the device
     */
    val ip: String,
    /**
     * Checks if the phone is rooted
     */
    val isRooted: Boolean,
    /**
     * Mobile OS: Android, iOS, etc
     */
    val os: String,
    /**
     * Mobile OS version
     */
    val osVersion: String,
    /**
     * Device model: Pixel 3a etc
     */
    val deviceModel: String,
    /**
     * Device manufacturer, ie: Xiaomi, Samsung etc
     */
    val manufacturer: String,
    /**
     * Whether emulator identifiers were found on the device
     */
    val emulatorIdentifiersFound: Boolean,
    /**
     * A list of the bounding boxes from the detected faces
     */
    val faceBoundingBoxes: List<Rect>,
    /**
     * The compression applied on the images
     */
    val compression: Int,
    /**
     * Version of the facelib (module)
     */
    val libraryVersion: String
) {

    /**
     * Both coordinates are mutable, so the same instance can be updated in place.
     */
    data class Geolocation(var lat: Double, var long: Double) {
        fun isNullIsland(): Boolean {
            // True only when both coordinates are exactly zero; a point on the equator or the
            // prime meridian alone does not count. -0.0 also matches, since comparing non-null
            // Doubles follows IEEE 754.
            return lat == 0.0 && long == 0.0
        }
    }

    companion object {
        const val UUID_SHARED_PREF = "UUID_SHARED_PREF"
        const val DEVICE_INSTALLATION_IT = "DEVICE_INSTALLATION_IT"

        /**
         * Passes the device's Android ID to the callback
         */
        fun fetchAdvertisingInfo(context: Context, callback: (deviceId: String) -> Unit) {
            // The callback runs synchronously on the caller's thread before this function returns.
            val id = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            callback(id)
        }

        fun create(
            context: Context,
            deviceAdvertisementId: String?,
            livenessTypesList: List<LivenessTypes>,
            faceBoundingBoxes: List<Rect>,
            compression: Int
        ): LivenessDeviceInfo {
            val ip = getIp(context = context)
            val deviceId = deviceAdvertisementId ?: getGeneratedUUID(context)
            // timestamp is in milliseconds since the epoch at the moment of creation, and result
            // is always true for objects built here.
            return LivenessDeviceInfo(
                timestamp = System.currentTimeMillis(),
                result = true,
                livenessMethods = livenessTypesList,
                deviceId = deviceId,
                ip = ip,
                isRooted = BuildCheckUtils.isRooted(context = context),
                os = "android",
                osVersion = "BASE_OS:${Build.VERSION.BASE_OS}, SDK: ${Build.VERSION.SDK_INT}, SEC_PATCH:${Build.VERSION.SECURITY_PATCH}",
                deviceModel = Build.MODEL,
                manufacturer = Build.MANUFACTURER,
                emulatorIdentifiersFound = BuildCheckUtils.getEmulatorIdentifiersFound(),
                faceBoundingBoxes = faceBoundingBoxes,
                compression = compression,
                libraryVersion = "null"
            )
        }

        /**
         * For use when advertisement ID is lost.
         * Will generate and store a uuid inside SharedPreferences once.
         */
        private fun getGeneratedUUID(context: Context): String {
            // MODE_PRIVATE keeps this preferences file readable only by the app.
            val preferences = context.getSharedPreferences(UUID_SHARED_PREF, Context.MODE_PRIVATE)
            val uniqueId = preferences.getString(DEVICE_INSTALLATION_IT, null)
            // Once stored, the same id comes back on every call until the app's data is cleared.
            if (uniqueId != null) {
                return uniqueId
            } else {
                val newUniqueId = UUID.randomUUID().toString()
                val editor: SharedPreferences.Editor = preferences.edit()
                editor.putString(DEVICE_INSTALLATION_IT, newUniqueId)
                // apply() writes to disk asynchronously, but later reads from the same preferences
                // object in this process already see the new value.
                editor.apply()
                return newUniqueId
            }
        }

        private fun getIp(context: Context): String {
            try {
                val connMgr =
                    context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                // getSystemService may return null or another type. The is-check covers both cases
                // and yields an empty string.
                if (connMgr is ConnectivityManager) {
                    // With no active network, no link properties are returned and this non-null
                    // cast throws. The catch below then returns an empty string.
                    val prop: LinkProperties = connMgr.getLinkProperties(connMgr.activeNetwork) as LinkProperties
                    // Gives the list's toString: a bracketed, comma-separated list of
                    // address/prefix-length entries, not a single address.
                    return prop.linkAddresses.toString()
                } else return ""
            } catch (ex: Exception) {
                return ""
            }
        }


    }
}
