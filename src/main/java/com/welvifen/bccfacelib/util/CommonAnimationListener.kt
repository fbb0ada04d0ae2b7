/*
 * Adapts optional lambdas to Animator.AnimatorListener so callers pass only the callbacks they
 * need; callbacks left out do nothing.
 */
package com.welvifen.bccfacelib.util

import android.animation.Animator

/**
 * An Animator.AnimatorListener made of optional parts.
 */
class CommonAnimationListener(
    private val onStart: (() -> Unit)? = null,
    private val onEnd: (() -> Unit)? = null,
    private val onCancel: (() -> Unit)? = null
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        onStart?.invoke()
    }

    override fun onAnimationEnd(animation: Animator) {
        onEnd?.invoke()
    }

    override fun onAnimationCancel(animation: Animator) {
        onCancel?.invoke()
    }

    /**
     * Repeats are ignored, since there is no lambda for them.
     */
    override fun onAnimationRepeat(animation: Animator) {}
}
