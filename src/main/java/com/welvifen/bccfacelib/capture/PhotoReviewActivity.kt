package com.welvifen.bccfacelib.capture

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.camera.MainCameraActivity
import com.welvifen.bccfacelib.navigation.BCCFaceAPI

/**
 * Shows the cropped photo before the result is reported. Leaving it by back aborts.
 */
class PhotoReviewActivity : AppCompatActivity() {
    /** Which button finished the screen; BCCFaceCaptureManager reads these. */
    internal var confirmed = false
    internal var triedAgain = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_review)

        findViewById<ImageView>(R.id.reviewPhoto)
            .setImageBitmap(BCCFaceAPI.getReturnValues().croppedPhoto)

        findViewById<Button>(R.id.reviewTryAgainButton).setOnClickListener {
            triedAgain = true
            // The camera screen's settings are still set, so this is a capture with the same ones.
            startActivity(Intent(this, MainCameraActivity::class.java))
            finish()
        }
        findViewById<Button>(R.id.reviewContinueButton).setOnClickListener {
            confirmed = true
            finish()
        }
    }
}
