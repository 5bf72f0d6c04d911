package net.alvorix.aegis.vault

/** An open session together with its recovery key text. */
class CreatedVault(val session: VaultSession, val recoveryKey: String)
