/*
 * Signals a rejected entry name, carrying a fixed user-facing message.
 */
package net.alvorix.aegis.vault

class InvalidEntryNameException : AegisException(
    "That name can't be used in a vault. Keep it a simple file or folder name.",
)
