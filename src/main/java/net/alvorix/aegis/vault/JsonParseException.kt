package net.alvorix.aegis.vault

/** Malformed JSON text. */
class JsonParseException(message: String) : Exception(message)
