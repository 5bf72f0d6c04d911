package net.alvorix.aegis.otp

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import net.alvorix.aegis.vault.JVal
import net.alvorix.aegis.vault.JsonParseException
import net.alvorix.aegis.vault.StrictJson
import org.bouncycastle.crypto.Digest
import org.bouncycastle.crypto.PBEParametersGenerator
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/**
 * Reads authenticator exports: detects the provider format, decodes it, and de-dups the result
 * against what the user already has.
 */
object AuthImport {

    const val UNKNOWN_FORMAT_MESSAGE =
        "Aegis doesn't recognize that file. Exports from Google Authenticator, " +
            "Aegis Authenticator, andOTP, 2FAS, Proton Authenticator, or a list of setup codes will work."
    const val PROTON_ENCRYPTED_MESSAGE =
        "That Proton export is password-protected in a way Aegis can't open yet. " +
            "In Proton Authenticator, export without a password and bring that file in instead."

    /**
     * Detect the provider by structure and parse. [password] is only consulted for encrypted files
     * (andOTP, 2FAS, Aegis); without it those return [ImportOutcome.NeedsPassword].
     */
    fun parse(bytes: ByteArray, password: String?): ImportOutcome = try {
        // Entries come back exactly as decoded, with no de-dup; that is done separately by plan.
        route(bytes, password).let { ImportOutcome.Entries(it.formatName, it.entries) }
    } catch (e: PasswordNeededException) {
        ImportOutcome.NeedsPassword(e.formatName)
    } catch (e: ImportException) {
        ImportOutcome.Failure(e.message ?: UNKNOWN_FORMAT_MESSAGE)
    } catch (e: Exception) {
        // Any other exception, such as a parser or cipher error, becomes the generic message, so
        // internal exception text never reaches the user.
        ImportOutcome.Failure(UNKNOWN_FORMAT_MESSAGE)
    }

    /**
     * Order matters: binary input is assumed to be andOTP, the migration URI is tried before JSON,
     * and plain otpauth lines are tried only when JSON parsing fails.
     */
    private fun route(bytes: ByteArray, password: String?): Parsed {
        val text = asText(bytes)
        if (text == null) {
            // Not text: treat it as an encrypted andOTP backup.
            if (password == null) throw PasswordNeededException("andOTP")
            // Decrypted bytes must also be valid UTF-8; anything else is reported as a wrong
            // password.
            val json = asText(AndOtpImport.decryptBytes(bytes, password))
                ?: throw ImportException("That password didn't open this backup.")
            return Parsed("andOTP", AndOtpImport.parseText(json))
        }

        val trimmed = text.trim()
        if (MigrationImport.isMigrationUri(trimmed)) {
            return Parsed("Google Authenticator", MigrationImport.parse(trimmed))
        }

        val json = try {
            StrictJson.parse(trimmed)
        } catch (e: JsonParseException) {
            null
        }
        if (json == null) {
            return if (trimmed.contains("otpauth://")) {
                Parsed("a list of setup codes", OtpLinesImport.parse(trimmed))
            } else {
                throw ImportException(UNKNOWN_FORMAT_MESSAGE)
            }
        }
        // Keys are checked in this order, so an object with both "services" and "db" is read as
        // 2FAS.
        return when (json) {
            is JVal.JArr -> Parsed("andOTP", AndOtpImport.parseArray(json))
            is JVal.JObj -> when {
                "services" in json.map || "servicesEncrypted" in json.map ->
                    Parsed("2FAS", TwoFasImport.parse(json, password))
                "db" in json.map ->
                    Parsed("Aegis Authenticator", AegisVaultImport.parse(json, password))
                "entries" in json.map ->
                    Parsed("Proton Authenticator", ProtonImport.parse(json))
                // Proton password-protected export: salt + content
                "salt" in json.map && "content" in json.map ->
                    throw ImportException(PROTON_ENCRYPTED_MESSAGE)
                else -> throw ImportException(UNKNOWN_FORMAT_MESSAGE)
            }
            else -> throw ImportException(UNKNOWN_FORMAT_MESSAGE)
        }
    }

    private data class Parsed(val formatName: String, val entries: List<ParsedOtp>)

    /**
     * Layer [candidates] over the existing catalog: drop anything whose credentials already exist
     * (so re-importing the same file adds nothing) and anything duplicated within the file itself.
     * Preserves order otherwise.
     */
    fun plan(candidates: List<ParsedOtp>, existing: Set<Triple<String, String, String>>): ImportPlan {
        /**
         * This is a copy of existing, so add() also rejects repeats within the file. For example,
         * existing {A} and candidates [A, B, B] give toAdd [B] with skipped 2.
         */
        val seen = HashSet(existing)
        val toAdd = ArrayList<ParsedOtp>()
        var skipped = 0
        for (c in candidates) {
            // The key is issuer, account and secret together, so the same secret under a different
            // account counts as new.
            if (seen.add(Triple(c.issuer, c.account, c.secret))) toAdd += c else skipped++
        }
        return ImportPlan(toAdd, skipped)
    }

    /**
     * Returning Nothing lets callers use this on the right of ?: or in an if without a value.
     */
    internal fun fail(message: String): Nothing = throw ImportException(message)

    /** Strict UTF-8 decode: returns null if [bytes] aren't valid UTF-8 text (i.e. they're binary/encrypted). */
    internal fun asText(bytes: ByteArray): String? {
        val s = try {
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            return null
        }
        // Round-trip check: any invalid sequences become U+FFFD on decode and won't re-encode to the same bytes.
        if (!s.toByteArray(Charsets.UTF_8).contentEquals(bytes)) return null
        return s
    }

    // ---- crypto helpers ----

    internal fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, ciphertextWithTag: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag must be appended to the ciphertext. doFinal throws if the key is wrong
        // or the data is altered.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return cipher.doFinal(ciphertextWithTag)
    }

    /** PKCS#5 v2 (PBKDF2) with the given digest, returning [keyBytes] derived bytes. */
    internal fun pbkdf2(password: String, salt: ByteArray, iterations: Int, digest: Digest, keyBytes: Int): ByteArray {
        val gen = PKCS5S2ParametersGenerator(digest)
        gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()), salt, iterations)
        // Bouncy Castle takes the size in bits, so a keyBytes of 32 asks for 256 bits.
        return (gen.generateDerivedMacParameters(keyBytes * 8) as KeyParameter).key
    }

    internal fun hexDecode(text: String, what: String): ByteArray {
        val clean = text.trim()
        // Rejecting odd lengths first keeps clean[i + 1] in range. For example, "0aFF" gives
        // [0x0A, 0xFF], and an empty string gives an empty array.
        if (clean.length % 2 != 0) fail("That $what file isn't written correctly.")
        val out = ByteArray(clean.length / 2)
        for (i in clean.indices step 2) {
            val hi = Character.digit(clean[i], 16)
            val lo = Character.digit(clean[i + 1], 16)
            if (hi < 0 || lo < 0) fail("That $what file isn't written correctly.")
            out[i / 2] = ((hi shl 4) or lo).toByte()
        }
        return out
    }
}
