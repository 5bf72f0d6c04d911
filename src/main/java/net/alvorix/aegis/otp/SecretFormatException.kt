package net.alvorix.aegis.otp

/**
 * Signals that a secret could not be put into its expected format.
 */
class SecretFormatException(message: String) : Exception(message)
