package net.alvorix.aegis.otp

import java.nio.ByteBuffer
import java.nio.ByteOrder

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.math.pow

import net.alvorix.aegis.vault.B32

/**
 * RFC 4226 / RFC 6238 code generation + secret parsing.
 *
 * The JDK's `Mac` provides the HMAC-based code gen with no extra dependencies.
 */
object Otp {

    /**
     * Compute a zero-padded HOTP code for [counter].
     * @param algorithm "SHA1" | "SHA256" | "SHA512"   @param digits 6..8
     */
    fun hotp(secret: ByteArray, counter: Long, algorithm: String, digits: Int): String {
        require(counter >= 0) { "counter must be >= 0" }
        require(digits in 6..8) { "digits must be 6, 7 or 8" }

        val macName = when (algorithm) {
            "SHA1" -> "HmacSHA1"
            "SHA256" -> "HmacSHA256"
            "SHA512" -> "HmacSHA512"
            else -> throw IllegalArgumentException("unknown algorithm")
        }

        // 1. counter as 8-byte big-endian message.
        val message = ByteBuffer.allocate(8)
            .order(ByteOrder.BIG_ENDIAN)
            .putLong(counter)
            .array()

        // 2. HMAC.
        val mac = Mac.getInstance(macName)
        // SecretKeySpec throws IllegalArgumentException for an empty key.
        mac.init(SecretKeySpec(secret, macName))
        val hs = mac.doFinal(message)

        // 3. dynamic truncation (RFC 4226 §5.3).
        val offset = (hs[hs.size - 1].toInt() and 0x0f)
        // Masking the sign bit keeps the value non-negative, so the modulo below never yields a
        // minus sign.
        val code31 = ByteBuffer.wrap(hs, offset, 4)
            .order(ByteOrder.BIG_ENDIAN)
            .int and 0x7fff_ffff

        // 4. modulo 10^digits, zero-padded to `digits`.
        val modulus = 10.0.pow(digits.toDouble()).toInt()
        // For example, 1284755224 % 10^6 is 755224; a result of 42 pads to "000042".
        return (code31 % modulus).toString().padStart(digits, '0')
    }

    /**
     * TOTP (RFC 6238): the HOTP code for the counter `floor(atSeconds / period)`.
     * @param atSeconds current unix time in seconds.
     */
    fun totp(secret: ByteArray, atSeconds: Long, period: Int, algorithm: String, digits: Int): String {
        require(period > 0) { "period must be > 0" }
        // floorDiv rounds down; for example, 59 with period 30 gives counter 1. A time before the
        // epoch gives a negative counter, which hotp rejects.
        return hotp(secret, Math.floorDiv(atSeconds, period.toLong()), algorithm, digits)
    }

    /**
     * Split a longer code into groups — 6 digits as "123 456", 7 as "123 4567",
     * 8 as "1234 5678" — so it checks correctly against whatever a site or
     * authenticator is showing.
     */
    fun grouped(code: String): String = when (code.length) {
        6 -> "${code.substring(0, 3)} ${code.substring(3)}"
        // Seven digits split 3 + 4, the same first cut as six.
        7 -> "${code.substring(0, 3)} ${code.substring(3)}"
        8 -> "${code.substring(0, 4)} ${code.substring(4)}"
        else -> code
    }

    /**
     * Parse a stored Base32 (RFC 4648) secret — what an authenticator shows and
     * what `normalizeSecret` returns — into its raw bytes. Returns null if the
     * string isn't valid Base32.
     */
    fun seedBytes(storageForm: String): ByteArray? = B32.decode(storageForm)

    /**
     * Normalize a user-typed TOTP secret into canonical Base32 (RFC 4648, no
     * padding), throwing [SecretFormatException] with a plain-language reason if
     * it isn't a usable secret.
     *
     * Strips whitespace, dashes and equals signs, uppercases, then accepts only
     * a seed in the `A-Z2-7` alphabet, of a possible length, that decodes to
     * non-empty bytes. The message tells the user what is wrong and how to fix it.
     */
    fun normalizeSecret(typed: String): String {
        val compact = buildString {
            for (ch in typed) if (!(ch.isWhitespace() || ch == '-' || ch == '=')) append(ch)
        }.uppercase()
        if (compact.isEmpty()) {
            throw SecretFormatException(
                "There's no secret key there — copy the letters and numbers the site gave you.",
            )
        }
        // The seed alphabet every authenticator writes a secret in (RFC 4648).
        for (ch in compact) {
            val ok = (ch in 'A'..'Z') || (ch in '2'..'7')
            if (!ok) {
                throw SecretFormatException(
                    "The secret key has a character services don't use in secret keys — check for typos and try again.",
                )
            }
        }
        // Real secrets come in whole bytes; a stray trailing letter or two is the
        // tell that part of the key didn't make it across.
        if (compact.length % 8 !in setOf(0, 2, 4, 5, 7)) {
            throw SecretFormatException(
                "The secret key doesn't look complete — check you copied all of it, no more and no less.",
            )
        }
        val bytes = B32.decode(compact)
            ?: throw SecretFormatException("The secret key isn't written correctly.")
        if (bytes.isEmpty()) {
            throw SecretFormatException(
                "There's no secret key there — copy the letters and numbers the site gave you.",
            )
        }
        // The stored form is re-encoded from the decoded bytes instead of being the typed text.
        return B32.encodeNoPad(bytes)
    }

    /**
     * Like [normalizeSecret], but null for a non-usable seed. For the form that
     * only needs a seed-or-not signal to gate its add button; the full reason
     * lives in [normalizeSecret]'s error.
     */
    fun normalizeSeed(typed: String): String? = try {
        normalizeSecret(typed)
    } catch (e: SecretFormatException) {
        // Only SecretFormatException is swallowed; any other exception still propagates.
        null
    }
}
