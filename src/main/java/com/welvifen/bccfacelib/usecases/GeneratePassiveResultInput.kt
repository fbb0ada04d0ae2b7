package com.welvifen.bccfacelib.usecases

import android.content.Context
import android.graphics.Bitmap
import com.welvifen.bccfacelib.livenessdataprotector.IntegrityValidationData
import com.welvifen.bccfacelib.navigation.BCCFaceSettings

/**
 * What the passive result is made of. An empty [deviceId] means the id lookup gave none.
 */
data class GeneratePassiveResultInput(
    val bitmaps: List<Bitmap>,
    val integrityValidationData: IntegrityValidationData?,
    val context: Context,
    val deviceId: String,
    val settings: BCCFaceSettings
)
