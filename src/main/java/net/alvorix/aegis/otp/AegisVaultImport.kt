/*
 * Imports accounts from an Aegis Authenticator vault export, reading the `db` object directly or,
 * when `db` is a base64 string, decrypting it first. parse chooses the path from the JSON type of
 * `db`. On the encrypted path, unwrapMasterKey turns the password into the 32-byte master key
 * through a password slot, and the header's nonce and tag then decrypt the db with AES-GCM. Both
 * paths end in entriesFromDb, and every failure is raised through AuthImport.fail with a
 * user-facing message.
 */
package net.alvorix.aegis.otp

import net.alvorix.aegis.vault.B64
import net.alvorix.aegis.vault.JVal
import net.alvorix.aegis.vault.StrictJson

import org.bouncycastle.crypto.generators.SCrypt

/**
 * Read an Aegis Authenticator vault export. A plain `db` object is read directly; an encrypted
 * (base64 string) `db` needs the password, which opens the master key through a scrypt password
 * slot. Without a password an encrypted vault raises [PasswordNeededException].
 */
object AegisVaultImport {
    private const val WHAT = "Aegis Authenticator vault"
    /**
     * Limits on the scrypt cost values, checked in unwrapMasterKey before any key derivation
     * starts; 1 shl 20 is 1,048,576.
     */
    private const val MAX_SCRYPT_N = 1 shl 20
    private const val MAX_SCRYPT_P = 16
    private const val MAX_SCRYPT_R = 32

    @Throws(PasswordNeededException::class)
    fun parse(root: JVal.JObj, password: String?): List<ParsedOtp> {
        val dbVal = root.reqV("db")
        val db: JVal.JObj = when (dbVal) {
            is JVal.JObj -> dbVal
            is JVal.JStr -> {
                // The password is checked before the header is read, so an encrypted vault asks
                // for the password even when its header is malformed.
                if (password == null) throw PasswordNeededException("Aegis Authenticator")
                val header = root.reqV("header").mustObj()
                val masterKey = unwrapMasterKey(header, password)
                // Header params: nonce + tag for the encrypted db.
                val params = header.reqV("params").mustObj()
                val nonce = AuthImport.hexDecode(params.reqS("nonce"), WHAT)
                val tag = AuthImport.hexDecode(params.reqS("tag"), WHAT)
                val ct = B64.decodeStrict(dbVal.value)
                    ?: AuthImport.fail("That $WHAT file isn't written correctly.")
                val plain = try {
                    // The tag is joined after the ciphertext as one array, the same ct || tag
                    // layout the andOTP import passes to aesGcmDecrypt.
                    AuthImport.aesGcmDecrypt(masterKey, nonce, ct + tag)
                } catch (_: Exception) {
                    // Decryption failures, non-text output and output that is not a JSON object
                    // all give the same wrong-password message.
                    AuthImport.fail("That password didn't open this vault.")
                }
                val text = AuthImport.asText(plain)
                    ?: AuthImport.fail("That password didn't open this vault.")
                val inner = try { StrictJson.parse(text) } catch (_: Exception) {
                    AuthImport.fail("That password didn't open this vault.")
                }
                inner as? JVal.JObj
                    ?: AuthImport.fail("That password didn't open this vault.")
            }
            else -> AuthImport.fail("That $WHAT file isn't written correctly.")
        }
        return entriesFromDb(db)
    }

    private fun unwrapMasterKey(header: JVal.JObj, password: String): ByteArray {
        val slots = (header.reqV("slots") as? JVal.JArr)?.items
            ?: AuthImport.fail("That $WHAT file isn't written correctly.")
        // Only slots of type 1 can be opened. The first such slot is used and later ones are never
        // tried, and entries that are not objects are skipped.
        val pw = slots.filterIsInstance<JVal.JObj>().firstOrNull { it.optInt("type") == 1L }
            ?: AuthImport.fail("That vault opens with something other than a password, so Aegis can't bring it in.")
        val n = pw.reqI("n"); val r = pw.reqI("r"); val p = pw.reqI("p")
        // The check (n and (n - 1)) != 0 rejects values that are not powers of two: 1024 and 1023
        // is 0, so 1024 passes, while 1000 and 999 is 992, so 1000 fails.
        if (n < 2 || n > MAX_SCRYPT_N || (n and (n - 1)) != 0L || r < 1 || r > MAX_SCRYPT_R
            || p < 1 || p > MAX_SCRYPT_P
        ) {
            AuthImport.fail("That $WHAT file asks for more work than Aegis will do.")
        }
        val salt = AuthImport.hexDecode(pw.reqS("salt"), WHAT)
        val wrapped = AuthImport.hexDecode(pw.reqS("key"), WHAT)
        val keyParams = pw.reqV("key_params").mustObj()
        val nonce = AuthImport.hexDecode(keyParams.reqS("nonce"), WHAT)
        val tag = AuthImport.hexDecode(keyParams.reqS("tag"), WHAT)
        val kek = try {
            // Derives the 32-byte key that unwraps the master key. Any scrypt error, running out of
            // memory included, is reported as too much work.
            SCrypt.generate(password.toByteArray(Charsets.UTF_8), salt, n.toInt(), r.toInt(), p.toInt(), 32)
        } catch (_: Exception) {
            AuthImport.fail("That $WHAT file asks for more work than Aegis will do.")
        } catch (_: OutOfMemoryError) {
            AuthImport.fail("That $WHAT file asks for more work than Aegis will do.")
        }
        val master = try {
            AuthImport.aesGcmDecrypt(kek, nonce, wrapped + tag)
        } catch (_: Exception) {
            AuthImport.fail("That password didn't open this vault.")
        }
        // A master key of any length other than 32 bytes is also reported as a wrong password.
        if (master.size != 32) AuthImport.fail("That password didn't open this vault.")
        return master
    }

    private fun entriesFromDb(db: JVal.JObj): List<ParsedOtp> {
        val entries = (db.reqV("entries") as? JVal.JArr)?.items
            ?: AuthImport.fail("That $WHAT file isn't written correctly.")
        val out = mutableListOf<ParsedOtp>()
        for (e in entries) {
            val o = e as? JVal.JObj ?: AuthImport.fail("That $WHAT file isn't written correctly.")
            // The type is lowercased, so "TOTP" is accepted and is stored as "totp".
            val type = o.reqS("type").lowercase()
            if (type != "totp" && type != "hotp") {
                // One unsupported entry rejects the whole file, so no accounts are imported
                // partially.
                AuthImport.fail("One of those accounts is a kind Aegis doesn't handle, so nothing was brought in.")
            }
            val info = o.reqV("info").mustObj()
            val issuer = o.reqS("issuer").trim()
            val name = o.reqS("name").trim()
            // Missing fields get defaults of SHA1, 6 digits and a 30-second period. A hotp entry
            // always gets period 30, and a totp entry always gets counter 0.
            out.add(
                ParsedOtp(
                    issuer = issuer,
                    account = name,
                    secret = info.reqS("secret"),
                    type = type,
                    algorithm = info.optStr("algo")?.uppercase() ?: "SHA1",
                    digits = info.optInt("digits")?.toInt() ?: 6,
                    period = if (type == "totp") (info.optInt("period")?.toInt() ?: 30) else 30,
                    counter = if (type == "hotp") (info.optInt("counter") ?: 0L) else 0L,
                    issuerMismatch = false,
                ),
            )
        }
        // An empty entries array is refused rather than returned as an empty list.
        if (out.isEmpty()) AuthImport.fail("That vault holds no accounts.")
        return out
    }

    /**
     * The result is null when the field is absent or not a JSON integer, so a value such as the
     * string "30" falls back to the default.
     */
    private fun JVal.JObj.optInt(name: String): Long? = (optV(name) as? JVal.JInt)?.value
    private fun JVal.JObj.optStr(name: String): String? = (optV(name) as? JVal.JStr)?.value
}
