package net.alvorix.aegis.vault

/** The file can't be read, or its bytes don't parse as a vault. */
class VaultFormatException(
    message: String = "This file isn't a vault Aegis can open — it may be damaged, or it may not be an Aegis vault.",
) : AegisException(message)
