package net.alvorix.aegis.otp

/** One parsed setup-code (`otpauth://`) entry. */
data class ParsedOtp(
    val issuer: String,
    val account: String,
    val secret: String,
    val type: String,
    val algorithm: String,
    val digits: Int,
    val period: Int,
    val counter: Long,
    /** `true` when the issuer parameter and the label prefix disagreed. */
    val issuerMismatch: Boolean,
)
