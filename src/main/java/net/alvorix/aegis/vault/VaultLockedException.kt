package net.alvorix.aegis.vault

/** The vault is locked and has to be opened again before use. */
class VaultLockedException : AegisException("This vault is locked. Open it again to use it.")
