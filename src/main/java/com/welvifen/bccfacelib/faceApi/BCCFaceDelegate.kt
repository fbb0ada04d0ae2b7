package com.welvifen.bccfacelib.faceApi

import com.welvifen.bccfacelib.analytics.BCCFaceReturnAnalytics

/**
 * Receives the result of a face capture.
 */
interface BCCFaceDelegate {
    fun faceCaptureDidAbort(analytics: BCCFaceReturnAnalytics)
    fun faceCaptureDidFinish(data: BCCFaceReturnData, analytics: BCCFaceReturnAnalytics)
}
