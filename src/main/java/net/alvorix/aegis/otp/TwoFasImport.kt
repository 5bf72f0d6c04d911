package net.alvorix.aegis.otp

import net.alvorix.aegis.vault.B64
import net.alvorix.aegis.vault.JVal
import net.alvorix.aegis.vault.StrictJson

import org.bouncycastle.crypto.digests.SHA256Digest

/**
 * Reads a 2FAS `.2fas` backup, plaintext or encrypted. A backup may carry either a `services` array (plaintext)
 * or a `servicesEncrypted` string; if both are present a non-empty plaintext array wins.
 *
 * - **Plaintext:** read `services` directly.
 * - **Encrypted:** the field is `ct:salt:iv` in Base64. The AES‑256 key is derived from the password with
 *   PBKDF2‑HMAC‑SHA256 at a fixed 10,000 iterations and the salt used verbatim; the ciphertext decrypts via
 *   [AuthImport.aesGcmDecrypt] and must decrypt to a JSON array of the same services.
 *
 * TOTP and HOTP entries are kept (HOTP carries its counter); any other `tokenType` is rejected and nothing is
 * imported.
 */
internal object TwoFasImport {
    private const val WHAT = "2FAS backup"
    private const val ITERATIONS = 10000
    private const val MAX_SCHEMA_VERSION = 4L

    @Throws(PasswordNeededException::class)
    fun parse(root: JVal.JObj, password: String?): List<ParsedOtp> {
        val schema = (root.optV("schemaVersion") as? JVal.JInt)?.value
        // A missing schemaVersion is accepted; only versions above 4 are refused.
        if (schema != null && schema > MAX_SCHEMA_VERSION) {
            AuthImport.fail("That 2FAS backup is from a newer version than Aegis knows how to read.")
        }

        (root.optV("services") as? JVal.JArr)
            ?.takeIf { it.items.isNotEmpty() || root.optV("servicesEncrypted") !is JVal.JStr }
            ?.let { return entriesFrom(it) }

        val enc = (root.optV("servicesEncrypted") as? JVal.JStr)?.value
        if (enc != null) {
            // A password is asked for only when there is no non-empty plaintext services array.
            if (password == null) throw PasswordNeededException("2FAS")
            return entriesFrom(decryptServices(enc, password))
        }
        AuthImport.fail("That 2FAS backup file isn't written correctly.")
    }

    /** `ct:salt:iv` -> the decrypted JSON array of service objects. A wrong password surfaces as an import failure. */
    private fun decryptServices(encoded: String, password: String): JVal.JArr {
        // Standard Base64 has no ':', so a well-formed field splits into exactly three parts. Any
        // extra colon fails here.
        val parts = encoded.split(":")
        if (parts.size != 3) AuthImport.fail("That 2FAS backup file isn't written correctly.")
        val ciphertext = decodePart(parts[0])
        val salt = decodePart(parts[1])
        val iv = decodePart(parts[2])
        val key = AuthImport.pbkdf2(password, salt, ITERATIONS, SHA256Digest(), 32)
        val plain = try {
            AuthImport.aesGcmDecrypt(key, iv, ciphertext)
        } catch (_: Exception) {
            AuthImport.fail("That password didn't open this backup.")
        }
        val text = AuthImport.asText(plain) ?: AuthImport.fail("That password didn't open this backup.")
        val inner = try {
            StrictJson.parse(text)
        } catch (_: Exception) {
            AuthImport.fail("That password didn't open this backup.")
        }
        return inner as? JVal.JArr ?: AuthImport.fail("That password didn't open this backup.")
    }

    private fun decodePart(part: String): ByteArray =
        B64.decodeStrict(part) ?: AuthImport.fail("That 2FAS backup file isn't written correctly.")

    /** A `services` array -> entries. Either kind is kept; the `otp` object carries the counter for HOTP. */
    private fun entriesFrom(services: JVal.JArr): List<ParsedOtp> {
        val out = ArrayList<ParsedOtp>()
        for (item in services.items) {
            val s = item as? JVal.JObj ?: AuthImport.fail("That 2FAS backup file isn't written correctly.")
            val name = optStr(s, "name")?.trim() ?: ""
            val secret = optStr(s, "secret") ?: AuthImport.fail("One of those accounts is missing its secret key.")
            val otp = s.optV("otp") as? JVal.JObj
            // A missing otp object or tokenType means TOTP, and the value is compared in any case.
            val tokenType = otp?.let { optStr(it, "tokenType") }?.uppercase() ?: "TOTP"
            if (tokenType != "TOTP" && tokenType != "HOTP") {
                AuthImport.fail("One of those accounts is a kind Aegis doesn't handle, so nothing was brought in.")
            }
            val type = tokenType.lowercase()
            val issuer = otp?.let { optStr(it, "issuer") }?.trim()?.ifEmpty { null } ?: name
            // The label tries a non-blank label, then account, then name. For example, label ""
            // and account "bob" give "bob"; with both missing and name "Mail", it is "Mail".
            val label = (otp?.let { optStr(it, "label") }?.trim()?.ifEmpty { null }
                ?: otp?.let { optStr(it, "account") }?.trim()
                ?: "").ifEmpty { name }
            // This is reached only when label, account and name are all empty.
            if (label.isEmpty()) AuthImport.fail("One of those accounts has no name.")
            val algo = otp?.let { optStr(it, "algorithm") }?.uppercase() ?: "SHA1"
            val digits = otp?.let { optInt(it, "digits") }?.toInt() ?: 6
            // A period is read only for TOTP and a counter only for HOTP. The other field keeps
            // its default of 30 or 0.
            val period = if (type == "totp") otp?.let { optInt(it, "period") }?.toInt() ?: 30 else 30
            val counter = if (type == "hotp") otp?.let { optInt(it, "counter") } ?: 0L else 0L
            out.add(ParsedOtp(issuer, label, secret, type, algo, digits, period, counter, false))
        }
        if (out.isEmpty()) AuthImport.fail("That backup holds no accounts.")
        return out
    }

    private fun optStr(o: JVal.JObj, name: String): String? =
        (o.optV(name) as? JVal.JStr)?.value

    private fun optInt(o: JVal.JObj, name: String): Long? =
        (o.optV(name) as? JVal.JInt)?.value
}
