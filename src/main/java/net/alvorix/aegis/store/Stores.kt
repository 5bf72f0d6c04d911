package net.alvorix.aegis.store

import java.io.IOException
import java.security.SecureRandom
import java.time.Instant

import net.alvorix.aegis.vault.InvalidEntryException

/** Current UTC time in the store formats' textual form (ISO-8601 via Java time). */
public fun nowUtc(): String = Instant.now().toString()

/** A random per-entry id: 16 lowercase hex chars. */
@Throws(IOException::class)
public fun newId(): String {
    val raw = ByteArray(8)
    SecureRandom().nextBytes(raw)
    // Each of the 8 random bytes becomes two hex digits, so a byte -1 gives "ff" and a byte 10
    // gives "0a".
    return raw.joinToString("") { "%02x".format(it) }
}

/** Bounded, non-empty-checked text fields: `what` names the field for the exact
 *  user-facing message. Returns the (unchanged) value when it is valid. */
@Throws(InvalidEntryException::class)
internal fun checkText(value: String, limit: Int, allowEmpty: Boolean, what: String): String {
    // Length is counted in UTF-16 chars and checked before blankness. A whitespace-only value
    // passes when empty is allowed, and it is returned without trimming.
    if (value.length > limit) throw InvalidEntryException("$what is too long.")
    if (!allowEmpty && value.isBlank()) throw InvalidEntryException("$what can't be empty.")
    return value
}
