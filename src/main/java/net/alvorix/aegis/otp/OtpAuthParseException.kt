package net.alvorix.aegis.otp

/** A setup-code problem carrying a plain-language message. */
class OtpAuthParseException(message: String) : Exception(message)
