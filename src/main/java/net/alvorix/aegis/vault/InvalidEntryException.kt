/*
 * Signals an entry rejected as invalid, with a caller-supplied message.
 */
package net.alvorix.aegis.vault

class InvalidEntryException(message: String) : AegisException(message)
