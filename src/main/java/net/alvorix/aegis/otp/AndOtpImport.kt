package net.alvorix.aegis.otp

import java.security.MessageDigest

import net.alvorix.aegis.vault.JVal
import net.alvorix.aegis.vault.StrictJson

import org.bouncycastle.crypto.digests.SHA1Digest

object AndOtpImport {
    private const val WHAT = "andOTP backup"

    /** Parses andOTP backup JSON text, which must be a top-level array of accounts. */
    fun parseText(text: String): List<ParsedOtp> {
        // A parse error and a top level that is not an array give the same message.
        val arr = try { StrictJson.parse(text) } catch (_: Exception) { null } as? JVal.JArr
            ?: AuthImport.fail("That $WHAT isn't written correctly.")
        return parseArray(arr)
    }

    fun parseArray(array: JVal.JArr): List<ParsedOtp> {
        val out = mutableListOf<ParsedOtp>()
        for (e in array.items) {
            val o = e as? JVal.JObj ?: AuthImport.fail("That $WHAT isn't written correctly.")
            // A missing type means TOTP.
            val type = o.optStr("type")?.uppercase() ?: "TOTP"
            if (type != "TOTP" && type != "HOTP") {
                // Any other kind is refused and the whole file rejected, so nothing is imported partially.
                AuthImport.fail("One of those accounts is a kind Aegis doesn't handle, so nothing was brought in.")
            }
            val kind = type.lowercase()
            val issuer = o.optStr("issuer")?.trim() ?: ""
            val account = o.optStr("label")?.trim() ?: ""
            // An empty label falls back to the issuer. If both are empty, the file is rejected.
            val name = account.ifEmpty { issuer }
            if (name.isEmpty()) AuthImport.fail("One of those accounts has no name.")
            val secretText = o.optStr("secret")
                ?: AuthImport.fail("One of those accounts is missing its secret key.")
            out.add(
                ParsedOtp(
                    issuer = issuer, account = name, secret = secretText,
                    type = kind,
                    algorithm = o.optStr("algorithm")?.uppercase() ?: "SHA1",
                    digits = o.optInt("digits")?.toInt() ?: 6,
                    period = if (kind == "totp") (o.optInt("period")?.toInt() ?: 30) else 30,
                    counter = if (kind == "hotp") (o.optInt("counter") ?: 0L) else 0L,
                    issuerMismatch = false,
                ),
            )
        }
        if (out.isEmpty()) AuthImport.fail("That backup holds no accounts.")
        return out
    }

    /**
     * Decrypt an andOTP backup. Two layouts are tried: PBKDF2-SHA1 key derivation, then
     * SHA-256(password) key derivation, AES-256-GCM either way.
     */
    fun decryptBytes(data: ByteArray, password: String): ByteArray {
        // PBKDF2-SHA1: iterations(4 BE) || salt(12) || nonce(12) || ciphertext || tag(16).
        // The iteration count is capped before any work is done; any failure falls through to
        // the SHA-256 layout (nonce(12) || ciphertext || tag).
        if (data.size >= 4 + 12 + 12 + 16) {
            val iterations = readInt32BE(data, 0)
            // This also skips counts read as negative, which happens whenever the first byte is
            // 0x80 or higher.
            if (iterations in 1..10_000_000) {
                try {
                    // The salt is bytes 4 to 15 and the nonce is bytes 16 to 27. The minimum
                    // length is 4+12+12+16 = 44 bytes.
                    val key = AuthImport.pbkdf2(
                        password, data.copyOfRange(4, 16), iterations,
                        SHA1Digest(), 32,
                    )
                    return AuthImport.aesGcmDecrypt(key, data.copyOfRange(16, 28), data.copyOfRange(28, data.size))
                } catch (_: Exception) { /* fall through to the SHA-256 layout */ }
            }
        }
        // A wrong password in the PBKDF2 layout ends up here too. Both failures give the single
        // message below.
        if (data.size >= 12 + 16) {
            try {
                // The key is the unsalted SHA-256 of the UTF-8 password, which is 32 bytes and
                // used directly.
                val key = MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
                return AuthImport.aesGcmDecrypt(key, data.copyOfRange(0, 12), data.copyOfRange(12, data.size))
            } catch (_: Exception) { /* reported below */ }
        }
        AuthImport.fail("That password didn't open this backup.")
    }

    /**
     * Big-endian, so bytes 00 01 86 A0 read as 100000.
     */
    private fun readInt32BE(data: ByteArray, at: Int): Int =
        ((data[at].toInt() and 0xFF) shl 24) or ((data[at + 1].toInt() and 0xFF) shl 16) or
            ((data[at + 2].toInt() and 0xFF) shl 8) or (data[at + 3].toInt() and 0xFF)

    private fun JVal.JObj.optStr(name: String): String? = (optV(name) as? JVal.JStr)?.value
    private fun JVal.JObj.optInt(name: String): Long? = (optV(name) as? JVal.JInt)?.value
}
