package net.alvorix.aegis.vault

/** The vault couldn't be saved. */
class VaultSaveException(
    message: String = "Aegis couldn't save this vault. Make sure there's room on the drive and the file isn't open somewhere else, then try again."
) : AegisException(message)
