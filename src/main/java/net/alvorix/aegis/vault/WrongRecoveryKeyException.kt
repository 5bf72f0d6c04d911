/*
 * Carries a fixed user-facing message saying the supplied recovery key does not open this vault.
 */
package net.alvorix.aegis.vault

class WrongRecoveryKeyException : AegisException(
    "That recovery key doesn't open this vault. Check it carefully and try again.",
)
