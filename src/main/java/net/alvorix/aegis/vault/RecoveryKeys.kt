package net.alvorix.aegis.vault

/** A recovery key is 32 bytes, written as base32 in dash-separated groups of four characters. */
object RecoveryKeys {
    const val KEY_BYTES = 32

    fun format(raw: ByteArray): String {
        require(raw.size == KEY_BYTES) { "A recovery key must be exactly $KEY_BYTES bytes." }
        // Groups are for a human's eyes only and carry no meaning of their own.
        return B32.encodeNoPad(raw).chunked(4).joinToString("-")
    }

    fun toBytes(text: String): ByteArray? {
        // Whitespace and dashes anywhere are ignored, and case is folded.
        val compact = text.filterNot { it.isWhitespace() || it == '-' }.uppercase()
        if (compact.isEmpty()) return null
        val raw = B32.decode(compact) ?: return null
        // 32 bytes is 256 bits, which gives 52 characters and 13 groups. The last character
        // carries 4 unused bits.
        if (raw.size != KEY_BYTES) return null
        // Reject anything that is not the one canonical text for these bytes.
        if (B32.encodeNoPad(raw) != compact) return null
        return raw
    }
}
