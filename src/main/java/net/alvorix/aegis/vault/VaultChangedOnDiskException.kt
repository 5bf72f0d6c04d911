package net.alvorix.aegis.vault

/** Refusal to save: the file changed on disk since this session last read it. */
class VaultChangedOnDiskException : AegisException(
    "This vault changed on disk after you opened it, so Aegis didn't save over it. Close it and open it again to see the newest copy."
)
