package net.alvorix.aegis.otp

/** What happened when we tried to read an import file. */
sealed class ImportOutcome {
    data class Entries(val formatName: String, val entries: List<ParsedOtp>) : ImportOutcome()

    /** Recognized an encrypted export that needs a password. */
    data class NeedsPassword(val formatName: String) : ImportOutcome()

    /**
     * The message is shown to the user as is.
     */
    data class Failure(val message: String) : ImportOutcome()
}
