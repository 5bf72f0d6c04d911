package net.alvorix.aegis.biometric

/**
 * Pure classification of the platform's [androidx.biometric.BiometricManager] status codes into a
 * stable [State] and a short user-facing status line. No Android types here, so it can be unit
 * tested on the JVM; [androidx.biometric.BiometricManager]'s `BIOMETRIC_SUCCESS` (0) and
 * `BIOMETRIC_ERROR_*` (1, 11, 12, 15) integer values are mirrored as named constants because the
 * constants themselves live in an Android-coupled class.
 *
 * The status lines describe the state in platform-neutral language ("fingerprint unlock").
 */
object BiometricStatus {
    /** The set of availability states we distinguish. [UNKNOWN] covers any unrecognized platform code. */
    enum class State {
        READY, NONE_ENROLLED, HW_UNAVAILABLE, NO_HARDWARE, SECURITY_UPDATE, UNKNOWN
    }

    // Canonical BiometricManager codes, mirrored as plain ints.
    const val SUCCESS = 0
    const val HW_UNAVAILABLE = 1
    const val NONE_ENROLLED = 11
    const val NO_HARDWARE = 12
    const val SECURITY_UPDATE_REQUIRED = 15
    /** Not a platform code; classified as [State.UNKNOWN]. */
    const val STATUS_UNKNOWN = -1

    /**
     * Any code not mapped below, including STATUS_UNKNOWN (-1), becomes State.UNKNOWN.
     */
    fun stateFor(statusCode: Int): State = when (statusCode) {
        SUCCESS -> State.READY
        NONE_ENROLLED -> State.NONE_ENROLLED
        HW_UNAVAILABLE -> State.HW_UNAVAILABLE
        NO_HARDWARE -> State.NO_HARDWARE
        SECURITY_UPDATE_REQUIRED -> State.SECURITY_UPDATE
        else -> State.UNKNOWN
    }

    /** True only when the device can actually offer biometric auth right now. */
    fun canOfferSetup(statusCode: Int): Boolean = stateFor(statusCode) == State.READY

    /**
     * True only when the biometric prompt should be raised automatically on unlock: fingerprint
     * unlock is enrolled and the platform reports the reader as ready.
     */
    fun shouldAutoPrompt(enrolled: Boolean, statusCode: Int): Boolean = enrolled && stateFor(statusCode) == State.READY

    /**
     * One user-facing line describing fingerprint-unlock availability, given whether it is
     * currently [enrolled] for the vault and the last observed [statusCode].
     */
    fun statusLine(statusCode: Int, enrolled: Boolean): String {
        // Enrollment takes precedence over the status code, so an enrolled vault reads "on" even
        // when the reader is reported unavailable.
        if (enrolled) return "Fingerprint unlock is on for this phone."
        // This when covers every State, so a new State value will not compile until it is given a
        // line here.
        return when (stateFor(statusCode)) {
            State.READY -> "Fingerprint unlock is ready to turn on for this phone."
            State.NONE_ENROLLED -> "Add a fingerprint in your phone's Settings first, then turn this on."
            State.NO_HARDWARE -> "This phone has no fingerprint reader, so fingerprint unlock isn't available."
            State.HW_UNAVAILABLE -> "The fingerprint reader isn't available right now. Your password still works."
            State.SECURITY_UPDATE -> "Your phone needs a security update before fingerprint unlock can be used."
            State.UNKNOWN -> "Aegis couldn't check the fingerprint reader on this phone. Your password still works."
        }
    }

    /**
     * Short diagnostics for the raw platform error code and its system message.
     *
     * Format: `"(code <n>: <message>)"`.
     */
    fun diagnostics(errorCode: Int, systemMessage: String): String =
        "(code $errorCode: $systemMessage)"

    /**
     * Diagnostics for an exception from the biometric path: the exception's class name and its
     * message, with fallbacks when either is empty.
     */
    fun exceptionDiagnostics(e: Exception): String {
        // simpleName is empty for anonymous classes, hence the fallback.
        val simple = e.javaClass.simpleName.ifEmpty { "Error" }
        // A blank message counts as missing, not only a null one.
        val msg = e.message?.takeIf { it.isNotBlank() } ?: "no details"
        return "($simple: $msg)"
    }

    // Prompt error codes for which the raw diagnostic parenthetical is left out of promptErrorText.
    // Codes are androidx BiometricPrompt.ERROR_* integer values, mirrored as plain ints.
    private val QUIET_ERROR_CODES = setOf(
        5,  // ERROR_CANCELED
        10, // ERROR_USER_CANCELED
        13, // ERROR_NEGATIVE_BUTTON
    )

    /**
     * The full user-facing error text for a biometric prompt failure: the system message, with the
     * `(code N: <system message>)` parenthetical appended only when [errorCode] is not one of the
     * quiet codes in [QUIET_ERROR_CODES].
     */
    fun promptErrorText(errorCode: Int, systemMessage: String): String =
        if (errorCode in QUIET_ERROR_CODES) {
            // Cancellations show just the system message. Other codes repeat it in the
            // parenthetical, e.g. code 7 with "Too many attempts" gives "Too many attempts (code
            // 7: Too many attempts)".
            systemMessage
        } else {
            "$systemMessage ${diagnostics(errorCode, systemMessage)}"
        }
}
