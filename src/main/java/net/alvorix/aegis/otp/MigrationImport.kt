package net.alvorix.aegis.otp

import java.util.Base64

import net.alvorix.aegis.vault.B32

/**
 * Google Authenticator's multi-account transfer codes —
 * `otpauth-migration://offline?data=<base64 Protobuf>` (present it as a
 * QR code) → the accounts inside, so someone switching authenticators carries
 * their codes across in one go instead of retyping each seed.
 *
 * The wire format is read by hand rather than with a protobuf dependency: the
 * format is small and unknown fields are skipped, so the parser stays
 * forward-compatible.
 *
 * An export carrying more than one code is refused rather than half-imported.
 */
object MigrationImport {

    /**
     * The scheme is matched case-insensitively, and leading whitespace is ignored.
     */
    private const val PREFIX = "otpauth-migration://"

    /**
     * Protobuf wire types: the low three bits of each field key. Wire types 3 and 4 are left out,
     * so skip rejects them.
     */
    private const val WIRE_VARINT = 0
    private const val WIRE_FIXED64 = 1
    private const val WIRE_LEN = 2
    private const val WIRE_FIXED32 = 5

    /** True when [text] starts with the migration prefix (ignoring case and leading whitespace). */
    fun isMigrationUri(text: String): Boolean =
        text.trimStart().startsWith(PREFIX, ignoreCase = true)

    /**
     * Parse a migration URI into the seeds it carries. Throws [ImportException]
     * (storing nothing) if the URI is malformed, carries more than one code,
     * or holds an entry we can't represent.
     */
    fun parse(uriText: String): List<ParsedOtp> {
        val text = uriText.trim()
        if (!isMigrationUri(text)) {
            fail("That isn't a Google Authenticator transfer code.")
        }
        val questionAt = text.indexOf('?')
        if (questionAt < 0) {
            fail("That transfer code isn't complete.")
        }
        var encodedData: String? = null
        // Every "data" key overwrites the one before it, so the last one in the query wins. Pairs
        // without '=' are ignored.
        for (pair in text.substring(questionAt + 1).split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            if (eq >= 0 && pair.substring(0, eq).equals("data", ignoreCase = true)) {
                encodedData = pair.substring(eq + 1)
            }
        }
        val data = encodedData ?: fail("That transfer code isn't complete.")
        // The JDK decoder throws IllegalArgumentException on bad base64, and that is turned into
        // an ImportException.
        val payload = try {
            // The payload arrives base64 — and "+" in a URL usually
            // arrives as %2B, which percentDecode turns back into the plus sign.
            Base64.getDecoder().decode(OtpAuth.percentDecode(data))
        } catch (e: IllegalArgumentException) {
            fail("That transfer code couldn't be read.")
        }
        return parsePayload(payload)
    }

    /** Walk the `MigrationPayload` wire bytes into the accounts they hold. */
    fun parsePayload(payload: ByteArray): List<ParsedOtp> {
        if (payload.isEmpty()) fail("That transfer code holds no accounts.")
        val reader = Reader(payload)
        val entries = mutableListOf<ParsedOtp>()
        // A payload with no field 3 counts as a batch of one.
        var batchSize = 1
        while (!reader.exhausted()) {
            val tag = reader.readTag()
            when {
                tag.field == 1 && tag.wire == WIRE_LEN -> entries.add(parseEntry(reader.readBytes()))
                tag.field == 3 && tag.wire == WIRE_VARINT -> batchSize = reader.readVarint().toInt()
                // Field 3 is matched by the branch above, so this one only reads and discards
                // fields 2, 4 and 5.
                tag.field in 2..5 && tag.wire == WIRE_VARINT -> reader.readVarint() // version, batch index/id
                else -> reader.skip(tag.wire)
            }
        }
        // This is checked only after the whole walk, so any entries already parsed are dropped and
        // nothing is returned.
        if (batchSize > 1) {
            fail(
                "This export needs more than one code — Aegis takes one at a time " +
                    "for now, so nothing was brought in.",
            )
        }
        if (entries.isEmpty()) fail("That transfer code holds no accounts.")
        return entries
    }

    /**
     * Walk one `OtpParameters` entry. [secret] is absent by default, so its
     * absence is the "missing secret" signal; an unsupported algorithm is
     * refused outright.
     */
    private fun parseEntry(bytes: ByteArray): ParsedOtp {
        val reader = Reader(bytes)
        var secret: ByteArray? = null
        var name = ""
        var issuer = ""
        // Fields left out of an entry keep these defaults; an enum value of 0 maps to the same
        // defaults.
        var algorithm = "SHA1"
        var digits = 6
        var type = "totp"
        var counter = 0L
        while (!reader.exhausted()) {
            val tag = reader.readTag()
            when {
                tag.field == 1 && tag.wire == WIRE_LEN -> secret = reader.readBytes()
                tag.field == 2 && tag.wire == WIRE_LEN -> name = reader.readBytes().decodeToString()
                tag.field == 3 && tag.wire == WIRE_LEN -> issuer = reader.readBytes().decodeToString()
                tag.field == 4 && tag.wire == WIRE_VARINT -> algorithm = when (reader.readVarint()) {
                    0L, 1L -> "SHA1"
                    2L -> "SHA256"
                    3L -> "SHA512"
                    // Algorithm value 4 fails the whole import rather than skipping just that one
                    // entry.
                    4L -> fail(
                        "One of those accounts uses a kind of code Aegis doesn't " +
                            "handle, so nothing was brought in.",
                    )
                    else -> fail("That transfer code isn't written correctly.")
                }
                tag.field == 5 && tag.wire == WIRE_VARINT -> digits = when (reader.readVarint()) {
                    0L, 1L -> 6
                    2L -> 8
                    else -> fail("That transfer code isn't written correctly.")
                }
                tag.field == 6 && tag.wire == WIRE_VARINT -> type = when (reader.readVarint()) {
                    0L, 2L -> "totp"
                    1L -> "hotp"
                    else -> fail("That transfer code isn't written correctly.")
                }
                // A varint with its top bit set reads as a negative Long, which the check below
                // rejects.
                tag.field == 7 && tag.wire == WIRE_VARINT -> counter = reader.readVarint()
                else -> reader.skip(tag.wire)
            }
        }
        val seedBytes = secret
        if (seedBytes == null || seedBytes.isEmpty()) {
            fail("One of those accounts is missing its secret key.")
        }
        if (counter < 0) fail("That transfer code isn't written correctly.")

        // Google Authenticator writes label as "<issuer>:<account>", some
        // third parties only the account — the issuer comes off the label
        // when it carries one rather than repeating it as a display name.
        var label = name.trim()
        // The issuer match is case-sensitive. For example, issuer "Example" with name
        // "Example:alice" gives the label "alice".
        if (issuer.isNotEmpty() && label.startsWith("$issuer:")) {
            label = label.substring(issuer.length + 1).trim()
        }
        // An entry with no label falls back to the issuer as its display name.
        val service = label.ifEmpty { issuer }
        if (service.isEmpty()) fail("One of those accounts has no name.")
        // The period is always 30, and the counter is kept only for hotp entries.
        return ParsedOtp(
            issuer.trim(),
            service,
            B32.encodeNoPad(seedBytes),
            type,
            algorithm,
            digits,
            30,
            if (type == "hotp") counter else 0L,
            false,
        )
    }

    /** Refuse the whole export and store nothing. */
    private fun fail(message: String): Nothing = throw ImportException(message)

    /** The slice of the protobuf wire format a migration payload needs: varints and length-delimited fields. */
    private class Reader(private val bytes: ByteArray) {
        private var pos = 0

        fun exhausted(): Boolean = pos >= bytes.size

        // Little-endian groups of 7 bits, where the top bit means more bytes follow. For example,
        // bytes 0x96 0x01 read as 150.
        fun readVarint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                if (pos >= bytes.size) fail("That transfer code isn't written correctly.")
                val byte = bytes[pos++].toInt() and 0xff
                result = result or ((byte and 0x7f).toLong() shl shift)
                if (byte and 0x80 == 0) return result
                shift += 7
                // Shift goes 0, 7, …, 63, so a varint is at most 10 bytes long; an 11th byte is
                // rejected.
                if (shift > 63) fail("That transfer code isn't written correctly.")
            }
        }

        fun readTag(): Tag {
            val key = readVarint()
            // key = field << 3 | wire. For example, 0x0A is field 1 with wire type 2.
            val field = (key ushr 3).toInt()
            val wire = (key and 0x7).toInt()
            // Field 0 is never valid, so a zero key byte is refused.
            if (field <= 0) fail("That transfer code isn't written correctly.")
            return Tag(field, wire)
        }

        fun readBytes(): ByteArray {
            val length = readVarint()
            // The length is checked against the bytes remaining before toInt, so the slice below
            // cannot overrun or overflow.
            if (length < 0 || length > bytes.size - pos) fail("That transfer code isn't written correctly.")
            val out = bytes.copyOfRange(pos, pos + length.toInt())
            pos += length.toInt()
            return out
        }

        /** Step over a field we don't recognise — why newer exports still parse. */
        fun skip(wire: Int) {
            when (wire) {
                WIRE_VARINT -> readVarint()
                WIRE_FIXED64 -> advance(8)
                WIRE_LEN -> readBytes()
                WIRE_FIXED32 -> advance(4)
                else -> fail("That transfer code isn't written correctly.")
            }
        }

        private fun advance(n: Int) {
            // Comparing against the remaining bytes, instead of computing pos + n, avoids Int
            // overflow.
            if (n > bytes.size - pos) fail("That transfer code isn't written correctly.")
            pos += n
        }
    }

    private class Tag(val field: Int, val wire: Int)
}
