package net.alvorix.aegis.vault

import java.util.Base64

/** Standard padded base64. */
object B64 {
    fun encode(raw: ByteArray): String = Base64.getEncoder().encodeToString(raw)

    /** Null instead of throwing: strict re-encoding rejects any non-canonical alphabet or padding. */
    fun decodeStrict(value: String): ByteArray? {
        // Unlike B32.decode, an empty string gives null, not an empty array.
        if (value.isEmpty()) return null
        val raw = try {
            Base64.getDecoder().decode(value)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // The round trip rejects missing padding and nonzero trailing bits.
        if (encode(raw) != value) return null
        return raw
    }
}
