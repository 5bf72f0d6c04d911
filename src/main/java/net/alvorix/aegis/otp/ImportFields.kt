package net.alvorix.aegis.otp

import net.alvorix.aegis.vault.JVal
import net.alvorix.aegis.vault.asObj
import net.alvorix.aegis.vault.req
import net.alvorix.aegis.vault.reqInt
import net.alvorix.aegis.vault.reqStr

// Terse field accessors for the import parsers. Missing/wrong-typed required fields mean the file
// isn't the format we think it is, so they all surface as an [ImportException] with a plain message.
internal fun JVal.mustObj(): JVal.JObj =
    asObj(this) { ImportException("That file isn't written correctly.") }

internal fun JVal.JObj.reqV(key: String): JVal = req(this, key) { ImportException("That file isn't written correctly.") }

internal fun JVal.JObj.reqS(key: String): String =
    reqStr(this, key) { ImportException("That file isn't written correctly.") }

/**
 * Integers are read as Long, so callers must narrow them themselves.
 */
internal fun JVal.JObj.reqI(key: String): Long =
    reqInt(this, key) { ImportException("That file isn't written correctly.") }

/**
 * Returns null when the key is missing. Unlike the req accessors, it checks no type and throws
 * nothing.
 */
internal fun JVal.JObj.optV(key: String): JVal? = map[key]
