/*
 * Receives an action from an app, which the open capture screen runs with its Context.
 */
package com.welvifen.bccfacelib.util

import android.content.Context

fun interface OnActionListener {
    fun onAction(action: Function<Context>?)
}
