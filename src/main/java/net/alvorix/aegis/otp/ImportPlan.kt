package net.alvorix.aegis.otp

/** What a re-import would change relative to the current catalog (the de-dup result). */
data class ImportPlan(val toAdd: List<ParsedOtp>, val skipped: Int)
