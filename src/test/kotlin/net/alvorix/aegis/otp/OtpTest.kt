/*
 * Checks the OTP helpers against fixed inputs. It covers parsing and refusing otpauth setup URIs,
 * HOTP and TOTP values with the standard test seeds, and code grouping. It also covers secret
 * normalisation with its refusal reasons and the random password generator's length and character
 * rules.
 */
package net.alvorix.aegis.otp

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class OtpTest {
    private val seed20 = "12345678901234567890".toByteArray()

    @Test
    fun `a setup code is read from an otpauth URI`() {
        // Percent-escapes are decoded and the space inside the secret is dropped. The lower-case
        // secret and algorithm are upper-cased, and period 60 is kept even on an hotp code.
        val parsed = OtpAuth.parse("otpauth://hotp/ACME%20Co:john@example.com?secret=jbsw%20y3dpehpk3pxp&issuer=ACME%20Co&algorithm=sha256&digits=8&counter=7&period=60")
        assertEquals(
            ParsedOtp("ACME Co", "john@example.com", "JBFHX9CSUMMI2IFV", "hotp", "SHA256", 8, 60, 7L, false),
            parsed,
        )
        // The label's issuer differs from the issuer parameter, which sets issuerMismatch rather
        // than failing.
        assertTrue(OtpAuth.parse("otpauth://totp/Other:bob?secret=JBFHX9CSUMMI2IFV&issuer=ACME").issuerMismatch)
    }

    @Test
    fun `a setup code without a secret or with a bad value is refused`() {
        // In order: no secret, 9 digits, non-numeric digits, a repeated secret, hotp without a
        // counter, an unknown type, another scheme, an empty account and a fragment.
        val bad = listOf(
            "otpauth://totp/alice?issuer=ACME",
            "otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV&digits=9",
            "otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV&digits=six",
            "otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV&secret=JBFHX9CSUMMI2IFV",
            "otpauth://hotp/alice?secret=JBFHX9CSUMMI2IFV",
            "otpauth://steam/alice?secret=JBFHX9CSUMMI2IFV",
            "https://totp/alice?secret=JBFHX9CSUMMI2IFV",
            "otpauth://totp/ACME:?secret=JBFHX9CSUMMI2IFV",
            "otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV#frag",
        )
        for (uri in bad) assertFailsWith<OtpAuthParseException>(uri) { OtpAuth.parse(uri) }
    }

    @Test
    fun `codes match the RFC 4226 and RFC 6238 test values`() {
        val hotp = listOf("755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489")
        // Counters 0 to 9, each with 6 digits.
        assertEquals(hotp, (0L..9L).map { Otp.hotp(seed20, it, "SHA1", 6) })

        // Each algorithm gets a seed of its own hash size: 20, 32 and 64 bytes.
        val seeds = mapOf(
            "SHA1" to seed20,
            "SHA256" to "12345678901234567890123456789012".toByteArray(),
            "SHA512" to "1234567890123456789012345678901234567890123456789012345678901234".toByteArray(),
        )
        val expected = mapOf(
            59L to listOf("94287082", "46119246", "90693936"),
            1111111109L to listOf("07081804", "68084774", "25091201"),
            20000000000L to listOf("65353130", "77737706", "47863826"),
        )
        for ((time, codes) in expected) {
            // Each time is checked with all three algorithms, a 30 second step and 8 digits; T=59
            // falls in step 1 since 59 / 30 is 1.
            assertEquals(codes, seeds.map { (algorithm, seed) -> Otp.totp(seed, time, 30, algorithm, 8) }, "T=$time")
        }
        // A negative time and an unknown algorithm both throw IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { Otp.totp(seed20, -1, 30, "SHA1", 6) }
        assertFailsWith<IllegalArgumentException> { Otp.hotp(seed20, 0, "MD5", 6) }
    }

    @Test
    fun `codes are grouped and secrets normalised with a reason when refused`() {
        // Six and eight digits split evenly, seven splits 3 then 4, and five is left whole.
        assertEquals(listOf("123 456", "123 4567", "1234 5678", "12345"), listOf("123456", "1234567", "12345678", "12345").map(Otp::grouped))

        // Case, spaces, hyphens and trailing '=' padding are all normalised away.
        assertEquals("JBFHX9CSUMMI2IFV", Otp.normalizeSecret(" jbsw y3dp-ehpk 3pxp== "))
        fun reason(typed: String) = assertFailsWith<SecretFormatException> { Otp.normalizeSecret(typed) }.message!!
        assertTrue("no secret key" in reason(" - "))
        assertTrue("character" in reason("JBSW1"))
        assertTrue("doesn't look complete" in reason("JBS"))
        // For the same too-short input, normalizeSeed returns null instead of throwing.
        assertNull(Otp.normalizeSeed("JBS"))
    }

    @Test
    fun `random passwords have the length and kinds asked for`() {
        val all = PasswordGenerator.generate(32)
        assertEquals(32, all.length)
        // The default asks for all four kinds, and each appears at least once.
        assertTrue(all.any { it.isLowerCase() } && all.any { it.isUpperCase() } && all.any { it.isDigit() } && all.any { !it.isLetterOrDigit() })

        val lettersOnly = PasswordGenerator.generate(PasswordGenerator.MIN_LENGTH, useDigits = false, useSymbols = false)
        // MIN_LENGTH is 8.
        assertEquals(8, lettersOnly.length)
        assertTrue(lettersOnly.all { it.isLetter() } && lettersOnly.any { it.isLowerCase() } && lettersOnly.any { it.isUpperCase() })
        assertTrue(PasswordGenerator.generate(8, useLowercase = false, useUppercase = false, useSymbols = false).all { it.isDigit() })

        // 7 and 257 lie just outside the accepted lengths, and turning off every kind is refused
        // too.
        assertFailsWith<IllegalArgumentException> { PasswordGenerator.generate(7) }
        assertFailsWith<IllegalArgumentException> { PasswordGenerator.generate(257) }
        assertFailsWith<IllegalArgumentException> {
            PasswordGenerator.generate(useLowercase = false, useUppercase = false, useDigits = false, useSymbols = false)
        }
    }
}
