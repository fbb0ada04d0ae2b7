package com.welvifen.bccfacelib.faceApi

import android.graphics.Bitmap

/**
 * Class used to return all the photos from the face capture process.
 */
data class BCCFaceReturnData (val originalPhoto: Bitmap?, val croppedPhoto: Bitmap?, val passivePictures: ByteArray?)
