/*
 * Inflates activity_main_camera without a parent and looks up each typed view once, at
 * construction. ViewCompat.requireViewById throws IllegalArgumentException when an id is missing,
 * so a layout lacking any of these views fails at inflate rather than on first use. The
 * constructor is private, so inflate is the only way to create a binding. Because nothing is
 * attached, the caller must set root as the content view.
 */
package com.welvifen.bccfacelib.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.core.view.ViewCompat
import com.airbnb.lottie.LottieAnimationView
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.view.FaceMaskView

/**
 * Typed views of activity_main_camera.xml that the camera screen binds, as view binding would
 * generate them; its buttons are found by id.
 */
class ActivityMainCameraBinding private constructor(val root: View) {
    val cameraView: PreviewView = ViewCompat.requireViewById(root, R.id.cameraView)
    val livenessCheckIcon: LottieAnimationView = ViewCompat.requireViewById(root, R.id.livenessCheckIcon)
    val menuLeftIcon: ImageButton = ViewCompat.requireViewById(root, R.id.menuLeftIcon)
    val menuRightIcon: ImageButton = ViewCompat.requireViewById(root, R.id.menuRightIcon)
    val progressBar: ProgressBar = ViewCompat.requireViewById(root, R.id.progressBar)
    val faceDetectedMask: FaceMaskView = ViewCompat.requireViewById(root, R.id.faceDetectedMask)
    val faceUndetectedMask: FaceMaskView = ViewCompat.requireViewById(root, R.id.faceUndetectedMask)
    val instructionLabel: TextView = ViewCompat.requireViewById(root, R.id.instructionLabel)
    val flashImageView: View = ViewCompat.requireViewById(root, R.id.flashImageView)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainCameraBinding =
            ActivityMainCameraBinding(inflater.inflate(R.layout.activity_main_camera, null, false))
    }
}
