package net.alvorix.aegis.vault

/** Unpadded RFC 4648 base32. */
object B32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun encodeNoPad(raw: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (byte in raw) {
            buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and 31])
            }
        }
        // Leftover bits are padded with zeros on the right. For example, one byte gives 5 bits,
        // then 3 bits shifted left by 2, so two characters.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }

    /** Returns null for an impossible length or a character outside the alphabet. */
    fun decode(text: String): ByteArray? {
        // Lowercase input and trailing '=' padding are accepted.
        val clean = text.trimEnd('=').uppercase()
        if (clean.isEmpty()) return ByteArray(0)
        // Only these remainders can come from encoding a whole number of bytes.
        val rem = clean.length % 8
        if (rem != 0 && rem != 2 && rem != 7 && rem != 4 && rem != 5) return null
        val out = ArrayList<Byte>()
        var buffer = 0
        var bits = 0
        for (ch in clean) {
            val v = ALPHABET.indexOf(ch)
            if (v < 0) return null
            // Older bits fall off the Int, but only the low bits, at most 12, are ever read.
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.add(((buffer shr bits) and 0xFF).toByte())
            }
        }
        // Fewer than 8 trailing bits are dropped without checking that they are zero. RecoveryKeys
        // re-encodes to catch that.
        return out.toByteArray()
    }
}
