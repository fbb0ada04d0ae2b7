package com.welvifen.bccfacelib.faceApi

import android.app.Activity

/**
 * The activity that receives the capture's result in onActivityResult, with its request code.
 */
data class FaceCaptureActivityResults(val activity: Activity, val code: Int)
