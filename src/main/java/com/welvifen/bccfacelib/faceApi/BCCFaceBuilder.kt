package com.welvifen.bccfacelib.faceApi

import android.app.Activity
import android.content.Context
import androidx.camera.core.CameraSelector
import com.welvifen.bccfacelib.faceApi.enums.HeadRotationCheck
import com.welvifen.bccfacelib.faceApi.enums.ImageCompressionFormat
import com.welvifen.bccfacelib.livenessdataprotector.IntegrityValidationData
import com.welvifen.bccfacelib.livenessdataprotector.LivenessDataProtector
import com.welvifen.bccfacelib.navigation.BCCFaceAPI
import com.welvifen.bccfacelib.navigation.BCCFaceSettings
import com.welvifen.bccfacelib.navigation.LivenessTypes
import com.welvifen.bccfacelib.navigation.SpeechSettings
import com.welvifen.bccfacelib.util.Configuration

/**
 * BCCFaceBuilder is used to configure the face capture module.
 *
 * @public
 *
 * @property context receive the application context
 * @property delegate receives the capture callbacks; if null, the face constructor itself is used
 */
class BCCFaceBuilder (private val context: Context, private val delegate: BCCFaceDelegate?) {

    /**
     * Object for storing the settings that will be used in the face capture.
     */
    private var faceConstructor = FaceConstructor()

    /**
     * Adds a smile check to the list of checks that will be performed in the face capture.
     *
     * @param smileProbability is a float (0.0 to 1.0) representing the minimum probability of the smile.
     */
    fun buildSmileCheck(smileProbability: Float = 0.8f) : BCCFaceBuilder {
        // Calling this again only updates the threshold. The same holds when SMILE is already in
        // the default list.
        faceConstructor.smilingProbabilityThreshold = smileProbability
        // Each liveness type is kept at most once, so repeated calls never add a second smile
        // check.
        addLivenessTypeToList(LivenessTypes.SMILE)

        return this
    }

    /**
     * Remove the smile check
     *
     * @return BCCFaceBuilder
     */
    fun removeSmileCheck() : BCCFaceBuilder {
        // Only the list entry is removed. smilingProbabilityThreshold keeps its value and is used
        // again if the check is added back.
        faceConstructor.livenessList.remove(LivenessTypes.SMILE)
        return this
    }

    /**
     * Remove the head rotation
     *
     * @return BCCFaceBuilder
     */
    fun removeHeadRotation() : BCCFaceBuilder {
        // With an empty list no rotation checks are added when the capture settings are generated.
        // The angle stays as set.
        faceConstructor.rotationChecks = mutableListOf()
        return this
    }

  /**
   * Adds a rotation check to the list of checks that will be performed in the face capture.
   *
   * @param headRotationAngle is a Float to represent the degree to rotate the head on some liveness checks.
   */
  fun buildRotationCheck(
      livenessConfigList: List<HeadRotationCheck>,
      headRotationAngle: Float = 20f,
  ): BCCFaceBuilder {
    // This replaces any earlier rotation checks, including the default random rotation. An empty
    // list has the same effect as removeHeadRotation.
    faceConstructor.rotationChecks = livenessConfigList
    faceConstructor.rotateAngle = headRotationAngle
    return this
  }

    /**
     * Set speech settings.
     *
     * @param speechSettings
     * @return  BCCFaceBuilder
     */
    fun buildSpeechSettings(speechSettings: SpeechSettings?) : BCCFaceBuilder{
        faceConstructor.speechSettings = speechSettings
        return this
    }

    /**
     * Defines if it's shown the photo and the "try again" option to the user before finishing the capture.
     *
     * @param enable is a boolean indicating if shows the photo review page
     * @return  BCCFaceBuilder
     */
    fun setReviewEnable(enable:Boolean) : BCCFaceBuilder{
        faceConstructor.showPhotoReview = enable
        return this
    }

    /**
     * Defines if it will be shown an initial instruction screen before the camera is opened
     *
     * @param enable is a boolean indicating if shows the instruction screen
     * @return  BCCFaceBuilder
     */
    fun setInstructionEnable(enable:Boolean) : BCCFaceBuilder{
        faceConstructor.showInstructionScreen = enable
        return this
    }

  /**
   * Allows adding the passive proximity check to Face SDK before it starts
   *
   * @return BCCFaceBuilder
   */
  fun addPassiveLiveness() : BCCFaceBuilder {
    Configuration.rtmpServerAddress = ""
    // Having this type in the list also makes the generated settings take the picture at the end
    // of the capture.
    addLivenessTypeToList(LivenessTypes.PASSIVE_HEAD_PROXIMITY)

   return this
  }

  fun enableFlipCameraButton(enable: Boolean) : BCCFaceBuilder {
    faceConstructor.enableFlipCameraButton = enable
    return this
  }

  fun enableFlashButton(enable: Boolean) : BCCFaceBuilder {
    faceConstructor.enableFlashButton = enable
    return this
  }

  /**
   * Defines the initial camera face direction
   *
   * @param initCameraFaceDirection is the initial camera face direction
   * @return BCCFaceBuilder
   */
  fun setCameraInitialDirection(initCameraFaceDirection: CameraFacingDirection = CameraFacingDirection.FRONT): BCCFaceBuilder {
    // Stored as CameraX's lens facing value
    faceConstructor.initCameraFaceDirection = when (initCameraFaceDirection) {
      CameraFacingDirection.FRONT -> CameraSelector.LENS_FACING_FRONT
      CameraFacingDirection.BACK -> CameraSelector.LENS_FACING_BACK
    }
    return this
  }

    /**
     * Builds the face capture settings with a BCCFaceSettings object.
     *
     * @param faceSettings is a BCCFaceSettings building object.
     * @return  BCCFaceBuilder
     */
    fun buildFaceSettings(faceSettings: BCCFaceSettings?) : BCCFaceBuilder{
        // A non-null faceSettings replaces the whole liveness list, dropping smile or passive
        // checks added earlier. A null faceSettings leaves these four fields untouched.
        if(faceSettings != null) {
            faceConstructor.showPhotoReview = faceSettings.showPhotoReview
            faceConstructor.stopVerifyEyesOpenTimeout = faceSettings.stopVerifyEyesOpenTimeout
            faceConstructor.useICAO = faceSettings.useICAO

            faceConstructor.livenessList = faceSettings.livenessTypes
        }

        //Default
        faceConstructor.rotateAngle = 20f
        // These defaults are applied even when faceSettings is null, so calling this after
        // buildSmileCheck or buildRotationCheck resets the threshold to 0.8 and the angle to 20.
        faceConstructor.smilingProbabilityThreshold = 0.8f

        return this
    }

    /**
     * Method called by the builder to add the activity that will receive the face capture result.
     *
     * @param activityToReceiveResults the activity that will receive the result of the face capture in the onActivityResult method.
     * @param code is a custom int the user can set to identify the face capture result in the onActivityResult method.
     * @return  BCCFaceBuilder
     */
    internal fun buildForActivityResult(activityToReceiveResults: Activity, code: Int): BCCFaceBuilder {
        // Only one result target is kept, and a later call replaces it.
        faceConstructor.activityResults = FaceCaptureActivityResults(activityToReceiveResults, code)
        return this
    }

    /**
     * Remove speech.
     *
     * @return  BCCFaceBuilder
     */
    fun removeSpeech() : BCCFaceBuilder{
        faceConstructor.speechSettings = null
        return this
    }

    /**
     * Forces the language to be used on the texts and speechs. Only languages supported by the SDK
     * can be used. If no language is forced, the API will use the default language of the system.
     *
     * @param language the language to force.
     * @return  BCCFaceBuilder
     */
    fun forceLanguage(language: BCCFaceAPI.BCCLanguages): BCCFaceBuilder {
        faceConstructor.language = language
        return this
    }

    /**
     * Remove language.
     *
     * @return  BCCFaceBuilder
     */
    fun removeLanguage(): BCCFaceBuilder {
        faceConstructor.language = null
        return this
    }

    /**
     * Enable the backend validation of the integrity of the liveness data being used.
     *
     * @param clientSecret sent by the backend for the check to happen.
     * @param nonce is the expected unique value that is set and checked in every liveness check process.
     * @return  BCCFaceBuilder
     */
    fun enableIntegrityValidation(clientSecret: ByteArray, nonce: ByteArray): BCCFaceBuilder {
        // The inputs are checked before anything is stored, so the data is kept only once that
        // call returns.
        LivenessDataProtector.validateInputs(clientSecret, nonce)
        this.faceConstructor.integrityValidationData = IntegrityValidationData(clientSecret, nonce)

        return this
    }

    /**
     * Set the image compression format to be encoded.
     *
     * @param format the image compression format.
     * @return  BCCFaceBuilder
     */
    fun setImageCompressionFormat(format: ImageCompressionFormat): BCCFaceBuilder {
        this.faceConstructor.imageCompressionFormat = format

        return this
    }

    /**
     * Clears all the settings of the face builder said to the object to be in the default state.
     *
     * @return  BCCFaceBuilder
     */
    fun reset() : BCCFaceBuilder{
        // A fresh constructor restores the defaults, such as the smile check and the random head
        // rotation. It also drops the result target, the forced language and the integrity data.
        faceConstructor = FaceConstructor()
        return this
    }

    /**
     * Shows the face capture to the user
     */
    fun initializeCapture() {
        // Each call starts a capture with the settings as they are at that moment. The context and
        // delegate are always the ones given when the builder was created.
        faceConstructor.createFaceCapture(context, delegate)
    }

    private fun addLivenessTypeToList(livenessType: LivenessTypes) {
        // The contains test stops repeated build calls from adding the same check twice.
        if (!faceConstructor.livenessList.contains(livenessType)) {
            faceConstructor.livenessList.add(livenessType)
        }
    }
}
