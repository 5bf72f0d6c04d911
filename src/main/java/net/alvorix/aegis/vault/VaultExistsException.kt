package net.alvorix.aegis.vault

/** A file already exists at the chosen vault path. */
class VaultExistsException : AegisException(
    "There's already a vault at that spot. Pick a different name or place."
)
