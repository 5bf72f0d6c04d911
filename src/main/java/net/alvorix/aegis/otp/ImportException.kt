package net.alvorix.aegis.otp

/** An import failure; the message is shown to the user. */
class ImportException(message: String) : Exception(message)
