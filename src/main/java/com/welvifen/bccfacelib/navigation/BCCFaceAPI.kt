package com.welvifen.bccfacelib.navigation

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.welvifen.bccfacelib.util.Function
import com.welvifen.bccfacelib.util.OnActionListener
import java.util.Locale

/**
 * Entry point shared by the app and the capture screens.
 */
object BCCFaceAPI {
    private val returnValues = BCCFaceReturnValues()
    private var actionListener: OnActionListener? = null

    /** The photos and passive bytes of the last capture. */
    fun getReturnValues(): BCCFaceReturnValues = returnValues

    /** Registered by the open capture screen. */
    fun setActionListener(listener: OnActionListener) {
        actionListener = listener
    }

    /** Runs [action] on the open capture screen, on the main thread. */
    fun sendAction(action: Function<Context>) {
        val listener = actionListener ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) listener.onAction(action)
        else Handler(Looper.getMainLooper()).post { listener.onAction(action) }
    }

    /** The languages whose strings the library ships. */
    enum class BCCLanguages(val locale: Locale) {
        ENGLISH(Locale.ENGLISH),
        PORTUGUESE_BRAZIL(Locale.forLanguageTag("pt-BR"))
    }
}

/**
 * Filled by the camera screen on a worker thread and read on the main thread.
 */
class BCCFaceReturnValues {
    @Volatile
    var originalPhoto: Bitmap? = null
        private set

    @Volatile
    var croppedPhoto: Bitmap? = null
        private set

    @Volatile
    var passivePictures: ByteArray? = null
        private set

    @Suppress("UNUSED_PARAMETER")
    fun clearReturnData(context: Context) {
        originalPhoto = null
        croppedPhoto = null
        passivePictures = null
    }

    fun saveOriginalPhoto(photo: Bitmap?) {
        originalPhoto = photo
    }

    fun saveCroppedPhoto(photo: Bitmap) {
        croppedPhoto = photo
    }

    fun savePassivePictures(pictures: ByteArray?) {
        passivePictures = pictures
    }
}
