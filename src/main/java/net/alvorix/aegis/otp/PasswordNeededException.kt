package net.alvorix.aegis.otp

/** Thrown when a format needs a password; [formatName] names that format. */
class PasswordNeededException(val formatName: String) : Exception(formatName)
