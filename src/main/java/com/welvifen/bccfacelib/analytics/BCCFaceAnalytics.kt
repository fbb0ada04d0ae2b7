package com.welvifen.bccfacelib.analytics

import android.content.Context
import com.welvifen.bccfacelib.analytics.BCCFaceReturnAnalytics.Status

/**
 * Records one capture: status, total time, restarts and time per instruction. Called from the
 * main thread and the camera threads, so every member is synchronized.
 */
object BCCFaceAnalytics {
    private var status = Status.NOT_FINISHED
    private var startTime = 0L
    private var totalTime = 0L
    private var numberOfRestarts = 0
    private val instructionTimes = mutableMapOf<String, Long>()

    @Synchronized
    fun startAnalytics() {
        status = Status.NOT_FINISHED
        startTime = System.currentTimeMillis()
        totalTime = 0L
        numberOfRestarts = 0
        instructionTimes.clear()
    }

    @Synchronized
    fun countNumberOfRestarts() {
        numberOfRestarts++
    }

    /** Adds [interval] milliseconds to the time [instruction] was shown. */
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun setAnalyticsInstructionTimes(context: Context, instruction: String, interval: Long) {
        instructionTimes[instruction] = (instructionTimes[instruction] ?: 0L) + interval
    }

    @Synchronized
    fun setProcessStatusSuccessful() {
        status = Status.SUCCESSFUL
    }

    @Synchronized
    fun setProcessStatusAborted() {
        status = Status.ABORTED
    }

    /** Milliseconds since startAnalytics; 0 when it never ran. */
    @Synchronized
    fun setProcessTotalTime() {
        totalTime = if (startTime == 0L) 0L else System.currentTimeMillis() - startTime
    }

    @Synchronized
    fun getReturnAnalytics() =
        BCCFaceReturnAnalytics(status, totalTime, numberOfRestarts, instructionTimes.toMap())
}
