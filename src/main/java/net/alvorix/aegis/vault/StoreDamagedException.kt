/*
 * Signals a damaged store, with a caller-supplied message describing it.
 */
package net.alvorix.aegis.vault

class StoreDamagedException(message: String) : AegisException(message)
