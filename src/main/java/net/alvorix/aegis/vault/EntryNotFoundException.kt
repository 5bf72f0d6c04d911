/*
 * Signals a lookup for an item the vault does not hold.
 */
package net.alvorix.aegis.vault

class EntryNotFoundException : AegisException("That item isn't in this vault.")
