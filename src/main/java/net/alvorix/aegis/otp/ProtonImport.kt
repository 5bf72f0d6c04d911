package net.alvorix.aegis.otp

import net.alvorix.aegis.vault.JVal

/**
 * Reads a Proton Authenticator export (JSON).
 *
 * Every `entries[].content` carries a `uri` that is read with [OtpAuth.parse]; an entry whose `entry_type` is
 * present and isn't `Totp` is refused, and then nothing is imported.
 */
internal object ProtonImport {
    /**
     * Each entry must parse; a single bad entry stops the whole import rather than being skipped.
     */
    fun parse(root: JVal.JObj): List<ParsedOtp> {
        val entries = root.reqV("entries") as? JVal.JArr
            ?: AuthImport.fail("That Proton export isn't written correctly.")
        val out = ArrayList<ParsedOtp>()
        for (e in entries.items) {
            val entry = e as? JVal.JObj ?: AuthImport.fail("That Proton export isn't written correctly.")
            val content = entry.reqV("content").mustObj()
            val type = (content.optV("entry_type") as? JVal.JStr)?.value
            // A missing entry_type is treated as TOTP, and the match ignores case. Any other kind
            // fails the whole export, so nothing is partly imported.
            if (type != null && !type.equals("Totp", ignoreCase = true)) {
                AuthImport.fail("One of those accounts is a kind Aegis doesn't handle, so nothing was brought in.")
            }
            val uri = content.reqS("uri")
            val one = try {
                OtpAuth.parse(uri)
            } catch (e: OtpAuthParseException) {
                throw ImportException(e.message ?: "One of those accounts isn't written correctly.")
            }
            out.add(one)
        }
        // An empty entries array is refused.
        if (out.isEmpty()) AuthImport.fail("That export holds no accounts.")
        return out
    }
}
