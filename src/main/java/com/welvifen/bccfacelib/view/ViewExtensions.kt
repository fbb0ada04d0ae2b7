package com.welvifen.bccfacelib.view

import android.view.View
import android.view.ViewPropertyAnimator

/** Fades the view to fully opaque; the caller starts the animator. */
fun View.fadeIn(duration: Long): ViewPropertyAnimator = animate().alpha(1f).setDuration(duration)

/** Fades the view to fully transparent; the caller starts the animator. */
fun View.fadeOut(duration: Long): ViewPropertyAnimator = animate().alpha(0f).setDuration(duration)
