/*
 * Defines the on-disk vault layout: a 14-byte prefix (8-byte magic, big-endian u16 format version,
 * big-endian u32 header length), then a strict JSON header, then the ciphertext region. Writing
 * runs encodeFilePrefix, then encodeHeader, then validateHeader; reading runs parsePrefix or
 * parseFilePrefix to locate the header bytes, then decodeHeader to rebuild a Header with every
 * field length checked. The wrap-context builders, wrapSetHash and chunkAad turn a Header into
 * byte strings that bind key wrapping and per-chunk encryption to the header contents, while
 * chunkNonce and splitChunks give each chunk its nonce and plaintext slice. Separate name checks
 * gate entry names, with extra Windows rules on write, and nearly every rejection throws
 * VaultFormatException through fail().
 */
package net.alvorix.aegis.vault

import java.security.MessageDigest

/** Vault file header and geometry, plus the key-wrap context strings. */
object VaultFormat {
    /**
     * Eight ASCII bytes, which take the first part of the 14-byte prefix.
     */
    val MAGIC: ByteArray = "AEGISVLT".toByteArray(Charsets.US_ASCII)
    const val FORMAT_VERSION = 1
    /**
     * 8 magic bytes + 2 version bytes + 4 header-length bytes = 14.
     */
    const val PREFIX_LEN = 14
    /**
     * Upper bound on the encoded header, checked when encoding, when reading hdr_len from the
     * prefix, and again in decodeHeader.
     */
    const val HEADER_MAX_BYTES = 65536
    const val VAULT_ID_BYTES = 16
    const val SALT_BYTES = 16
    const val WRAP_NONCE_BYTES = 12
    /**
     * An 8-byte prefix plus the 4-byte counter from chunkNonce gives the 12-byte GCM nonce.
     */
    const val NONCE_PREFIX_BYTES = 8
    const val GCM_TAG_BYTES = 16

    /** Wrapped key length including the GCM tag (48 bytes). */
    const val WRAPPED_KEY_BYTES = 32 + GCM_TAG_BYTES

    const val CHUNK_SIZE = 1 shl 20          // 1 MiB
    /**
     * decodeHeader accepts chunk_size only in 65536..16777216; validateHeader on the write path
     * checks only 1..MAX_CHUNK_SIZE.
     */
    const val MIN_CHUNK_SIZE = 1 shl 16
    const val MAX_CHUNK_SIZE = 1 shl 24

    /**
     * Compared against the uppercased text before the first dot, so "com1.txt" and "Nul" both
     * match.
     */
    private val DOS_DEVICES = buildSet {
        add("CON"); add("PRN"); add("AUX"); add("NUL"); add("CONIN$"); add("CONOUT$")
        for (i in 1..9) { add("COM$i"); add("LPT$i") }
    }

    // ---- wrap-context / AAD construction ----
    private fun canonicalKdfJson(kdf: KdfParams): ByteArray = StrictJson.write(
        objOf(
            "hash_len" to intOf(kdf.hashLen),
            "memory_kib" to intOf(kdf.memoryKib),
            "parallelism" to intOf(kdf.parallelism),
            "time_cost" to intOf(kdf.timeCost))
    ).toByteArray(Charsets.UTF_8)

    /** Password wrap context: magic || version || canonical KDF JSON || password salt. */
    fun wrapContextPassword(h: Header): ByteArray =
        MAGIC + u16be(h.formatVersion) + canonicalKdfJson(h.kdf) + h.passwordSalt

    /** Recovery wrap context: magic || version || canonical KDF JSON || recovery salt. */
    fun wrapContextRecovery(h: Header): ByteArray =
        MAGIC + u16be(h.formatVersion) + canonicalKdfJson(h.kdf) + h.recoverySalt

    /** wrap_set_hash = SHA-256(password wrapped key || recovery wrapped key); binds both slots. */
    fun wrapSetHash(h: Header): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(h.passwordWrappedKey + h.recoveryWrappedKey)

    /** Per-chunk AAD binding the header, chunk index and final flag. */
    fun chunkAad(h: Header, noncePrefix: ByteArray, index: Long, isFinal: Boolean): ByteArray =
        MAGIC + u16be(h.formatVersion) + h.vaultId + wrapSetHash(h) +
            u64be(h.chunkSize.toLong()) + noncePrefix + u64be(index) +
            byteArrayOf(if (isFinal) 1 else 0)

    /** Per-chunk GCM nonce = 8-byte prefix || 4-byte big-endian u32 counter. */
    fun chunkNonce(noncePrefix: ByteArray, index: Long): ByteArray {
        // The lambda calls fail(), so a wrong prefix length throws VaultFormatException before
        // require's own exception is built.
        require(noncePrefix.size == NONCE_PREFIX_BYTES) { fail() }
        // u32be keeps only the low 32 bits, so without this check index 0x1_0000_0000 would encode
        // as 0 and reuse chunk 0's nonce; index 5 gives prefix || 00 00 00 05.
        if (index < 0 || index > 0xFFFFFFFFL) fail()
        return noncePrefix + u32be(index)
    }

    /**
     * Example: 2.5 MiB of data with a 1 MiB chunk size yields chunks of 1 MiB, 1 MiB and 0.5 MiB,
     * and only the last can be short.
     */
    fun splitChunks(data: ByteArray, chunkSize: Int): List<ByteArray> {
        if (chunkSize <= 0) fail()
        // Empty input still yields one empty chunk, so callers always get at least one chunk.
        if (data.isEmpty()) return listOf(ByteArray(0))
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i < data.size) {
            out.add(data.copyOfRange(i, minOf(i + chunkSize, data.size)))
            i += chunkSize
        }
        return out
    }

    // ---- Header (de)serialization ----
    /** Encoded vault header: strict, fixed-field JSON. */
    fun encodeHeader(h: Header): ByteArray {
        // Runs before serialising, so a header with wrong field lengths or version is never
        // written.
        validateHeader(h)
        val obj = objOf(
            "format" to intOf(h.formatVersion),
            "vault_id" to strOf(B64.encode(h.vaultId)),
            "kdf" to objOf(
                "memory_kib" to intOf(h.kdf.memoryKib),
                "time_cost" to intOf(h.kdf.timeCost),
                "parallelism" to intOf(h.kdf.parallelism),
                "hash_len" to intOf(h.kdf.hashLen)),
            "password_wrap" to objOf(
                "salt" to strOf(B64.encode(h.passwordSalt)),
                "nonce" to strOf(B64.encode(h.passwordNonce)),
                "wrapped_key" to strOf(B64.encode(h.passwordWrappedKey))),
            "recovery_wrap" to objOf(
                "salt" to strOf(B64.encode(h.recoverySalt)),
                "nonce" to strOf(B64.encode(h.recoveryNonce)),
                "wrapped_key" to strOf(B64.encode(h.recoveryWrappedKey))),
            "payload" to objOf(
                "chunk_size" to intOf(h.chunkSize),
                "nonce_prefix" to strOf(B64.encode(h.noncePrefix))))
        val bytes = StrictJson.write(obj).toByteArray(Charsets.UTF_8)
        // The size limit can only be checked after the JSON text exists, because base64 and
        // integer widths vary.
        if (bytes.size > HEADER_MAX_BYTES) fail()
        return bytes
    }

    private fun validateHeader(h: Header) {
        if (h.formatVersion != FORMAT_VERSION) fail()
        h.kdf.validate()
        if (h.passwordSalt.size != SALT_BYTES || h.recoverySalt.size != SALT_BYTES) fail()
        if (h.passwordNonce.size != WRAP_NONCE_BYTES || h.recoveryNonce.size != WRAP_NONCE_BYTES) fail()
        if (h.passwordWrappedKey.size != WRAPPED_KEY_BYTES || h.recoveryWrappedKey.size != WRAPPED_KEY_BYTES) fail()
        if (h.noncePrefix.size != NONCE_PREFIX_BYTES) fail()
        if (h.vaultId.size != VAULT_ID_BYTES) fail()
        // The write-side check accepts any chunk size from 1 up to 16 MiB.
        if (h.chunkSize !in 1..MAX_CHUNK_SIZE) fail()
    }

    fun encodeFilePrefix(h: Header): ByteArray {
        val hj = encodeHeader(h)
        // hj.size is at most 65536 after encodeHeader, so it fits the u32 length field without
        // truncation.
        return MAGIC + u16be(FORMAT_VERSION) + u32be(hj.size.toLong()) + hj
    }

    /** Parse the fixed prefix as magic + supported fmt_version + hdr_len in 1..65536. Returns hdr_len. */
    fun parsePrefix(prefix: ByteArray): Int {
        if (prefix.size < PREFIX_LEN) fail()
        if (!java.util.Arrays.equals(prefix.copyOfRange(0, MAGIC.size), MAGIC)) fail()
        val fmt = u16At(prefix, MAGIC.size)
        if (fmt != FORMAT_VERSION) {
            // A newer version gets a user-facing message; an older or zero version falls through
            // to the generic failure.
            if (fmt > FORMAT_VERSION) {
                throw VaultFormatException(
                    "This vault was made by a newer version of Aegis, and this copy can't open it. " +
                        "Update Aegis and try again.")
            }
            fail()
        }
        // Read as unsigned into a Long, so a length with the top bit set stays large and is
        // rejected, never negative.
        val hdrLen = u32At(prefix, MAGIC.size + 2)
        // A zero-length header is refused as well as one above 65536.
        if (hdrLen !in 1..HEADER_MAX_BYTES.toLong()) fail()
        return hdrLen.toInt()
    }

    /** Split buffered file bytes into (headerJson, ciphertext region). */
    fun parseFilePrefix(raw: ByteArray): Pair<ByteArray, ByteArray> {
        // Example: hdrLen 300 makes header bytes 14..313 and ciphertext from 314; raw.size equal
        // to 314 yields an empty ciphertext region.
        if (raw.size < PREFIX_LEN) fail()
        val hdrLen = parsePrefix(raw.copyOfRange(0, PREFIX_LEN))
        val ctStart = PREFIX_LEN + hdrLen
        if (raw.size < ctStart) fail()
        return raw.copyOfRange(PREFIX_LEN, ctStart) to raw.copyOfRange(ctStart, raw.size)
    }

    /** Strict-JSON parse a header. Unknown or missing fields and wrong lengths are rejected. */
    fun decodeHeader(rawJson: ByteArray): Header {
        // Repeats the size bound, since decodeHeader can be called on bytes that never passed
        // through parsePrefix.
        if (rawJson.isEmpty() || rawJson.size > HEADER_MAX_BYTES) fail()
        val doc = try {
            StrictJson.parseBytes(rawJson)
        } catch (_: JsonParseException) {
            // JSON syntax errors are turned into VaultFormatException so callers handle a single
            // exception type.
            fail()
        }
        return parseHeaderJson(asObj(doc) { VaultFormatException() })
    }

    private fun requireKeys(obj: JVal.JObj, keys: Set<String>) {
        // Exact set equality rejects both missing and extra keys in one comparison.
        if (obj.map.keys != keys) fail()
    }

    private fun b64Field(value: JVal, expectedLen: Int): ByteArray {
        val s = asStr(value) { VaultFormatException() }
        val decoded = B64.decodeStrict(s)
        // A null from decodeStrict means the text was not valid base64 and is rejected like a
        // wrong length.
        if (decoded == null) fail()
        if (decoded.size != expectedLen) fail()
        return decoded
    }

    private fun parseHeaderJson(doc: JVal.JObj): Header {
        val topKeys = setOf("format", "vault_id", "kdf", "password_wrap", "recovery_wrap", "payload")
        requireKeys(doc, topKeys)
        val format = reqInt(doc, "format") { VaultFormatException() }
        // The version is checked before any nested object is read, so a different version never
        // reaches the field checks.
        if (format != FORMAT_VERSION.toLong()) fail()

        val kdfObj = asObj(req(doc, "kdf") { VaultFormatException() }) { VaultFormatException() }
        requireKeys(kdfObj, setOf("memory_kib", "time_cost", "parallelism", "hash_len"))
        val kdf = KdfParams(
            memoryKib = toIntExact(reqInt(kdfObj, "memory_kib") { VaultFormatException() }),
            timeCost = toIntExact(reqInt(kdfObj, "time_cost") { VaultFormatException() }),
            parallelism = toIntExact(reqInt(kdfObj, "parallelism") { VaultFormatException() }),
            hashLen = toIntExact(reqInt(kdfObj, "hash_len") { VaultFormatException() }))
        // Same KDF check as the write path, so decoded and encoded headers obey one rule set.
        kdf.validate()

        val pw = asObj(req(doc, "password_wrap") { VaultFormatException() }) { VaultFormatException() }
        val rec = asObj(req(doc, "recovery_wrap") { VaultFormatException() }) { VaultFormatException() }
        requireKeys(pw, setOf("salt", "nonce", "wrapped_key"))
        requireKeys(rec, setOf("salt", "nonce", "wrapped_key"))

        val payload = asObj(req(doc, "payload") { VaultFormatException() }) { VaultFormatException() }
        requireKeys(payload, setOf("chunk_size", "nonce_prefix"))
        val chunkSize = reqInt(payload, "chunk_size") { VaultFormatException() }
        // Compared as Long before toInt(), so out-of-range values fail instead of wrapping.
        if (chunkSize !in MIN_CHUNK_SIZE.toLong()..MAX_CHUNK_SIZE.toLong()) fail()

        // Each binary field is decoded and length-checked here, so the returned Header holds only
        // arrays of the fixed sizes.
        return Header(
            formatVersion = format.toInt(),
            kdf = kdf,
            vaultId = b64Field(req(doc, "vault_id") { VaultFormatException() }, VAULT_ID_BYTES),
            passwordSalt = b64Field(req(pw, "salt") { VaultFormatException() }, SALT_BYTES),
            passwordNonce = b64Field(req(pw, "nonce") { VaultFormatException() }, WRAP_NONCE_BYTES),
            passwordWrappedKey = b64Field(req(pw, "wrapped_key") { VaultFormatException() }, WRAPPED_KEY_BYTES),
            recoverySalt = b64Field(req(rec, "salt") { VaultFormatException() }, SALT_BYTES),
            recoveryNonce = b64Field(req(rec, "nonce") { VaultFormatException() }, WRAP_NONCE_BYTES),
            recoveryWrappedKey = b64Field(req(rec, "wrapped_key") { VaultFormatException() }, WRAPPED_KEY_BYTES),
            chunkSize = chunkSize.toInt(),
            noncePrefix = b64Field(req(payload, "nonce_prefix") { VaultFormatException() }, NONCE_PREFIX_BYTES))
    }

    private fun toIntExact(value: Long): Int {
        // Refuses values outside Int range where plain toInt() would silently keep the low 32
        // bits.
        if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) fail()
        return value.toInt()
    }

    // ---- entry-name policy ----
    /** True if a single path segment is reserved/unsafe on Windows. */
    fun windowsUnsafeSegment(segment: String): Boolean {
        // A colon in a segment is refused before any device-name check.
        if (':' in segment) return true
        // Windows drops a trailing dot or space, so "a." and "a " would name the same file as "a".
        if (segment.endsWith('.') || segment.endsWith(' ')) return true
        val base = segment.substringBefore('.').uppercase()
        return base in DOS_DEVICES
    }

    /** Accepted-name policy: 1..255 characters, no NUL or backslash, not absolute, no ".." segment. */
    fun validateName(name: String) {
        // Length counts UTF-16 chars, not bytes, so 255 is a character limit.
        if (name.length !in 1..255) throw InvalidEntryNameException()
        if ('\u0000' in name) throw InvalidEntryNameException()
        if ('\\' in name) throw InvalidEntryNameException()   // also rejects "C:\..." and UNC
        if (name.startsWith("/")) throw InvalidEntryNameException()
        // Only ".." is refused; empty segments from "a//b" and "." segments pass this check.
        for (segment in name.split("/")) {
            if (segment == "..") throw InvalidEntryNameException()
        }
    }

    /**
     * Adds the Windows segment rules on top of validateName, so some names that validateName
     * accepts are refused for writing.
     */
    fun validateNameForWrite(name: String) {
        validateName(name)
        for (segment in name.split("/")) {
            if (windowsUnsafeSegment(segment)) throw InvalidEntryNameException()
        }
    }

    // ---- Helpers ----
    class Header(
        val kdf: KdfParams,
        val vaultId: ByteArray,
        var passwordSalt: ByteArray,
        var passwordNonce: ByteArray,
        var passwordWrappedKey: ByteArray,
        var recoverySalt: ByteArray,
        var recoveryNonce: ByteArray,
        var recoveryWrappedKey: ByteArray,
        val chunkSize: Int,
        var noncePrefix: ByteArray,
        val formatVersion: Int = FORMAT_VERSION,
    )
    /**
     * putShort keeps only the low 16 bits of v.
     */
    fun u16be(v: Int): ByteArray = java.nio.ByteBuffer.allocate(2)
        .order(java.nio.ByteOrder.BIG_ENDIAN).putShort(v.toShort()).array()

    /**
     * putInt keeps only the low 32 bits, which is why chunkNonce bounds its index first.
     */
    fun u32be(v: Long): ByteArray = java.nio.ByteBuffer.allocate(4)
        .order(java.nio.ByteOrder.BIG_ENDIAN).putInt(v.toInt()).array()

    fun u64be(v: Long): ByteArray = java.nio.ByteBuffer.allocate(8)
        .order(java.nio.ByteOrder.BIG_ENDIAN).putLong(v).array()

    /**
     * Masking makes the value unsigned: bytes FF FF read as 65535, not -1.
     */
    fun u16At(b: ByteArray, off: Int): Int =
        java.nio.ByteBuffer.wrap(b, off, 2).order(java.nio.ByteOrder.BIG_ENDIAN)
            .short.toInt() and 0xFFFF

    /**
     * Same masking at 32 bits, so FF FF FF FF reads as 4294967295.
     */
    fun u32At(b: ByteArray, off: Int): Long =
        java.nio.ByteBuffer.wrap(b, off, 4).order(java.nio.ByteOrder.BIG_ENDIAN)
            .int.toLong() and 0xFFFFFFFFL

    /**
     * Returns Nothing, so calls in if-branches and catch blocks need no return value after them.
     */
    private fun fail(): Nothing = throw VaultFormatException()
}
