package com.welvifen.bccfacelib.livenessdataprotector

/**
 * The secret and nonce a backend hands out to check the passive result's integrity.
 */
class IntegrityValidationData(val clientSecret: ByteArray, val nonce: ByteArray)
