/*
 * Carries a fixed user-facing message saying the vault file failed its content check.
 */
package net.alvorix.aegis.vault

class VaultTamperedException : AegisException(
    "This vault's contents don't check out — the file has been changed or damaged, " +
    "so Aegis won't open it.",
)
