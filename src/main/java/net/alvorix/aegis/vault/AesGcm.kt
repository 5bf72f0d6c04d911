/*
 * Seals and opens byte arrays with AES-GCM; the aad is authenticated but not encrypted, so opening
 * needs the same key, nonce and aad.
 */
package net.alvorix.aegis.vault

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-GCM with a 128-bit tag. */
object AesGcm {

    /** @return sealed = ciphertext ‖ tag. */
    fun encrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        // The 16-byte tag is appended, so output is 16 bytes longer than plain.
        return cipher.doFinal(plain)
    }

    /** Returns null when the tag does not verify. */
    fun decrypt(key: ByteArray, nonce: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray? =
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(aad)
            cipher.doFinal(sealed)
        } catch (_: AEADBadTagException) {
            // Only a failed tag check becomes null; other cipher errors still throw.
            null
        }
}
