package net.alvorix.aegis.store

/**
 * One manifest row. counter and modifiedUtc are mutable so a HOTP advance updates the cached
 * record in place.
 */
data class AuthenticatorEntry(
    val id: String,
    val issuer: String,
    val account: String,
    val secret: String, // canonical stored form
    val type: String, // "totp" | "hotp"
    val algorithm: String, // "SHA1" | "SHA256" | "SHA512"
    val digits: Int, // 6..8
    val period: Int, // 5..300
    var counter: Long, // maintained whenever a HOTP code is produced
    val credentialId: String, // "" when none was recorded
    val createdUtc: String,
    var modifiedUtc: String,
)
