/*
 * Runs a list of liveness checks one at a time, sends each frame's face analysis to the current
 * check, and relays that check's instructions, progress and frame position to its own delegate.
 * When a check reports it has finished, the process only notifies the delegate; it advances only
 * when nextCheck is called. Every switch resets all checks and points them back at this process.
 */
package com.welvifen.bccfacelib.liveness.livenesschecks

import com.welvifen.bccfacelib.camera.FeedbackInstruction
import com.welvifen.bccfacelib.liveness.FaceAnalysisContext
import com.welvifen.bccfacelib.view.FrameSize

class LivenessCheckProcess(private val delegate: LivenessCheckProcessDelegate,
                           private val livenessChecks: ArrayList<AbstractLivenessCheck>) : LivenessCheckDelegate {

    /**
     * Runs from 0 up to livenessChecks.size; reaching size means every check is done (see
     * hasFinished).
     */
    private var currentCheckIndex: Int = 0
    private var currentCheck: AbstractLivenessCheck? = null

    init {
        reset()
    }

    /**
     * Unlike nextCheck, this neither starts the first check nor resets the frame position. With an
     * empty list nothing happens, currentCheck stays null and hasFinished is true.
     */
    fun reset() {
        when (livenessChecks.isNotEmpty()) {
            true -> {
                currentCheckIndex = 0
                currentCheck = livenessChecks[0]
                resetAllLivenessChecks()
                delegate.onStartSingleLivenessCheck(currentCheck)
            }
            false -> {}
        }
    }

    /**
     * Example with three checks: moving from index 2 to 3 calls finish and then reports null as
     * the current check. Each further call raises the index again and repeats both callbacks.
     */
    fun nextCheck() {
        currentCheckIndex++
        when (currentCheckIndex < livenessChecks.size) {
            true -> {
                currentCheck = livenessChecks[currentCheckIndex]
                delegate.onSetFramePosition(FrameSize.default)
                resetAllLivenessChecks()
                currentCheck?.start()
                delegate.onStartSingleLivenessCheck(currentCheck)
            }
            else -> {
                finish()
                delegate.onStartSingleLivenessCheck(null)
                return
            }
        }
    }

    /**
     * Every check, not just the current one, is reset and given this process as its delegate.
     */
    private fun resetAllLivenessChecks() {
        livenessChecks.forEach {
            it.reset()
            it.delegate = this
        }
    }

    private fun finish() {
        delegate.onFinishAllLivenessCheck()
    }

    fun check(faceAnalysisContext: FaceAnalysisContext) {
        currentCheck?.check(faceAnalysisContext)
    }

    override fun onSetInstruction(instruction: FeedbackInstruction) {
        delegate.onSetInstruction(instruction)
    }

    override fun onSetProgress(progress: Float) {
        delegate.onSetProgress(progress)
    }

    override fun onSetFramePosition(frameSize: FrameSize) {
        delegate.onSetFramePosition(frameSize)
    }

    /**
     * Does not advance; only nextCheck moves to the next check.
     */
    override fun onCheckFinished() {
        delegate.onFinishSingleLivenessCheck()
    }

    fun hasFinished(): Boolean {
        return this.currentCheckIndex >= this.livenessChecks.size
    }

}
