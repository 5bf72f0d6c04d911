/*
 * Checks how BiometricStatus turns a platform status code into a state, a status line and the
 * choices that follow from them, and how prompt errors become text. Every expected value is
 * written out here, so a changed message or mapping fails the test.
 */
package net.alvorix.aegis.biometric

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.alvorix.aegis.biometric.BiometricStatus.State
import org.junit.jupiter.api.Test

class BiometricStatusTest {
    @Test
    fun `each platform code has its state and status line`() {
        // -1 and 99 lie outside the mapped codes, and both get the UNKNOWN state and its line.
        val expected = mapOf(
            0 to (State.READY to "Fingerprint unlock is ready to turn on for this phone."),
            1 to (State.HW_UNAVAILABLE to "The fingerprint reader isn't available right now. Your password still works."),
            11 to (State.NONE_ENROLLED to "Add a fingerprint in your phone's Settings first, then turn this on."),
            12 to (State.NO_HARDWARE to "This phone has no fingerprint reader, so fingerprint unlock isn't available."),
            15 to (State.SECURITY_UPDATE to "Your phone needs a security update before fingerprint unlock can be used."),
            -1 to (State.UNKNOWN to "Aegis couldn't check the fingerprint reader on this phone. Your password still works."),
            99 to (State.UNKNOWN to "Aegis couldn't check the fingerprint reader on this phone. Your password still works."),
        )
        for ((code, stateAndLine) in expected) {
            assertEquals(stateAndLine, BiometricStatus.stateFor(code) to BiometricStatus.statusLine(code, enrolled = false), "code $code")
        }
        // With enrolled true the line reports unlock as on, even for code 1, which otherwise gives
        // the unavailable line.
        assertEquals("Fingerprint unlock is on for this phone.", BiometricStatus.statusLine(1, enrolled = true))
        assertTrue(BiometricStatus.canOfferSetup(0))
        assertFalse(BiometricStatus.canOfferSetup(11))
        // Auto-prompting needs both enrollment and code 0.
        assertTrue(BiometricStatus.shouldAutoPrompt(enrolled = true, statusCode = 0))
        assertFalse(BiometricStatus.shouldAutoPrompt(enrolled = true, statusCode = 1))
        assertFalse(BiometricStatus.shouldAutoPrompt(enrolled = false, statusCode = 0))
    }

    @Test
    fun `prompt errors are quiet for a cancel and carry the code otherwise`() {
        // Codes 5, 10 and 13 return the platform message unchanged; other codes wrap it with the
        // code number, as 7 shows.
        for (quiet in listOf(5, 10, 13)) assertEquals("Cancelled", BiometricStatus.promptErrorText(quiet, "Cancelled"))
        assertEquals("Too many attempts (code 7: Too many attempts)", BiometricStatus.promptErrorText(7, "Too many attempts"))
        // A blank message is reported as no details, after the exception's simple class name.
        assertEquals("(IllegalStateException: no details)", BiometricStatus.exceptionDiagnostics(IllegalStateException(" ")))
    }
}
