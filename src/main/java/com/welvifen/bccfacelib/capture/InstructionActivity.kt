package com.welvifen.bccfacelib.capture

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.welvifen.bccfacelib.R
import com.welvifen.bccfacelib.camera.MainCameraActivity

/**
 * Shown before the camera when instructions are enabled. Leaving it without starting aborts.
 */
class InstructionActivity : AppCompatActivity() {
    /** Set by the start button, so finishing here does not abort the capture. */
    internal var startedCapture = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instruction)

        findViewById<Button>(R.id.instructionStartButton).setOnClickListener {
            startedCapture = true
            // An app's result request passes on to the camera screen, which sets the result.
            startActivity(
                Intent(this, MainCameraActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            )
            finish()
        }
    }
}
