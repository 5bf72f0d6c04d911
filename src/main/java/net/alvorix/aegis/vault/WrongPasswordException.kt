/*
 * Carries a fixed user-facing message saying the supplied password does not open this vault.
 */
package net.alvorix.aegis.vault

class WrongPasswordException : AegisException(
    "That password doesn't open this vault. Check it and try again.",
)
