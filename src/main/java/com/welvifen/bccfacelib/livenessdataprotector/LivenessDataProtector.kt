package com.welvifen.bccfacelib.livenessdataprotector

import android.util.Base64
import org.json.JSONObject
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs the passive result so a backend holding the client secret can check it.
 */
object LivenessDataProtector {
    private const val ALGORITHM = "HmacSHA256"

    /** @throws IllegalArgumentException when the secret or the nonce is empty */
    fun validateInputs(clientSecret: ByteArray, nonce: ByteArray) {
        require(clientSecret.isNotEmpty()) { "The client secret must not be empty" }
        require(nonce.isNotEmpty()) { "The nonce must not be empty" }
    }

    /**
     * Returns the UTF-8 JSON {"nonce", "payload", "signature"} (base64), where the signature is
     * HMAC-SHA256 keyed with the client secret over the nonce followed by the payload.
     */
    fun protect(payload: ByteArray, data: IntegrityValidationData): ByteArray {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(data.clientSecret, ALGORITHM))
        mac.update(data.nonce)
        val signature = mac.doFinal(payload)
        return JSONObject()
            .put("nonce", base64(data.nonce))
            .put("payload", base64(payload))
            .put("signature", base64(signature))
            .toString().toByteArray(Charsets.UTF_8)
    }

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
