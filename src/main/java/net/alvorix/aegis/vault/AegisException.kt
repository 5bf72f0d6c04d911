package net.alvorix.aegis.vault

/** Base class of the vault core's exceptions. */
open class AegisException(message: String) : Exception(message)
