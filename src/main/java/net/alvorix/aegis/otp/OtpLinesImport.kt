/*
 * Reads a block of newline-separated otpauth texts, trimming each line, skipping blank ones and
 * parsing the rest with OtpAuth.parse in their original order. The first line that fails stops the
 * whole import with an ImportException carrying that line's message, and text with no usable lines
 * is also an error.
 */
package net.alvorix.aegis.otp

/** Newline-separated setup codes. Every non-blank line must parse. */
object OtpLinesImport {
    fun parse(text: String): List<ParsedOtp> {
        val out = mutableListOf<ParsedOtp>()
        for (line in text.lines()) {
            val t = line.trim()
            if (t.isEmpty()) continue
            val parsed = try {
                OtpAuth.parse(t)
            } catch (e: OtpAuthParseException) {
                throw ImportException(e.message ?: "One of those setup codes isn't written correctly.")
            }
            out.add(parsed)
        }
        if (out.isEmpty()) throw ImportException("That file holds no setup codes.")
        return out
    }
}
