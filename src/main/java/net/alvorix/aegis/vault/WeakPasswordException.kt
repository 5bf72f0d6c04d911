/*
 * Thrown by VaultSession.changePassword when the new password is shorter than
 * Vault.MIN_PASSWORD_LENGTH.
 */
package net.alvorix.aegis.vault

class WeakPasswordException : AegisException(
    "That password is too short. Use at least 8 characters — a short phrase you can remember works well.",
)
