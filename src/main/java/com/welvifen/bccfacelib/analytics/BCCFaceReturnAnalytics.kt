package com.welvifen.bccfacelib.analytics

/**
 * What BCCFaceAnalytics recorded of one capture.
 *
 * @property totalTime milliseconds from the start of the analysis to the end of the capture
 * @property instructionTimes milliseconds each instruction text was shown, added up
 */
data class BCCFaceReturnAnalytics(
    val status: Status,
    val totalTime: Long,
    val numberOfRestarts: Int,
    val instructionTimes: Map<String, Long>
) {
    enum class Status { NOT_FINISHED, SUCCESSFUL, ABORTED }
}
