/*
 * Converts between JSON text and the JVal tree, and supplies small builders and typed field
 * readers for that tree. Parsing is recursive descent in one Parser whose cursor, pos, each method
 * moves past what it consumes, so a method is only called where the text at pos fits it. Every
 * parse failure throws JsonParseException carrying that offset. Writing walks the tree recursively
 * into one shared StringBuilder, and the readers take an error factory so each caller picks the
 * exception a missing or mistyped field raises.
 */
package net.alvorix.aegis.vault

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Strict RFC 8259 JSON to and from the [JVal] tree. Parsing refuses malformed text, a key repeated
 * in one object and anything after the value; writing is compact, in map order, so the same tree
 * always gives the same bytes.
 */
object StrictJson {

    /**
     * Whitespace may surround the value but nothing else may follow it: for " 1 2" the number ends
     * at offset 2, skipSpace moves to 3, and the call fails there.
     */
    fun parse(text: String): JVal {
        val parser = Parser(text)
        parser.skipSpace()
        val value = parser.value()
        parser.skipSpace()
        if (!parser.atEnd()) parser.fail("Unexpected text after the value")
        return value
    }

    /** Decodes [raw] as strict UTF-8 (no replacement characters), then parses it. */
    fun parseBytes(raw: ByteArray): JVal {
        // REPORT makes the decoder throw on a bad or truncated byte sequence instead of inserting
        // a replacement character, so damaged bytes never reach the parser as text.
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw))
                .toString()
        } catch (_: CharacterCodingException) {
            // Rethrown as JsonParseException so callers handle one exception type for both bad
            // encoding and bad syntax.
            throw JsonParseException("The JSON text isn't valid UTF-8")
        }
        return parse(text)
    }

    /**
     * Output has no whitespace between tokens, so a given tree always yields the same string.
     */
    fun write(value: JVal): String = StringBuilder().also { writeTo(it, value) }.toString()

    private fun writeTo(out: StringBuilder, value: JVal) {
        // Integers are written as their Long value and reals as the text they were parsed from, so
        // a real such as 1.50 keeps its exact digits on a round trip.
        when (value) {
            JVal.JNull -> out.append("null")
            is JVal.JBool -> out.append(value.value)
            is JVal.JInt -> out.append(value.value)
            is JVal.JReal -> out.append(value.raw)
            is JVal.JStr -> writeString(out, value.value)
            is JVal.JArr -> {
                out.append('[')
                // A comma goes before every element but the first, giving [] for an empty list and
                // [1,2] for two.
                value.items.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    writeTo(out, item)
                }
                out.append(']')
            }
            is JVal.JObj -> {
                out.append('{')
                var first = true
                // Keys come out in the map's iteration order; the parser builds a LinkedHashMap,
                // so a parsed object is written back with its keys in their original order.
                for ((key, item) in value.map) {
                    if (!first) out.append(',')
                    first = false
                    writeString(out, key)
                    out.append(':')
                    writeTo(out, item)
                }
                out.append('}')
            }
        }
    }

    private fun writeString(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c < ' ' -> out.append("\\u%04x".format(c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    /**
     * A Parser serves one parse call; pos only moves forward and is never reset.
     */
    private class Parser(private val text: String) {
        private var pos = 0

        fun atEnd(): Boolean = pos >= text.length

        fun fail(message: String): Nothing = throw JsonParseException("$message at offset $pos")

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\n\r") pos++
        }

        private fun expect(c: Char) {
            if (pos >= text.length || text[pos] != c) fail("Expected '$c'")
            pos++
        }

        fun value(): JVal {
            // value() skips no whitespace itself, so each caller skips it first; the first
            // character picks the branch, and a number may start with '-' or a digit.
            if (atEnd()) fail("Unexpected end of text")
            return when (val c = text[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> JVal.JStr(string())
                't' -> literal("true", JVal.JBool(true))
                'f' -> literal("false", JVal.JBool(false))
                'n' -> literal("null", JVal.JNull)
                else -> if (c == '-' || c in '0'..'9') number() else fail("Unexpected character")
            }
        }

        private fun literal(word: String, result: JVal): JVal {
            // Only the word itself is checked, so for trueX the literal is accepted and the X that
            // follows is refused by whatever reads next.
            if (!text.startsWith(word, pos)) fail("Unknown literal")
            pos += word.length
            return result
        }

        private fun obj(): JVal.JObj {
            expect('{')
            val map = LinkedHashMap<String, JVal>()
            skipSpace()
            // The empty object is handled here because the loop below always wants a key; { }
            // passes while {,} fails with Expected a key.
            if (pos < text.length && text[pos] == '}') {
                pos++
                return JVal.JObj(map)
            }
            while (true) {
                skipSpace()
                if (atEnd() || text[pos] != '"') fail("Expected a key")
                val key = string()
                // Keys are compared after escapes are resolved, so two spellings of one key are
                // also refused.
                if (key in map) fail("Repeated key")
                skipSpace()
                expect(':')
                skipSpace()
                map[key] = value()
                // closes() consumes the comma, so a trailing comma as in {"a":1,} loops back and
                // fails with Expected a key.
                if (closes('}')) return JVal.JObj(map)
            }
        }

        private fun arr(): JVal.JArr {
            expect('[')
            val items = ArrayList<JVal>()
            skipSpace()
            if (pos < text.length && text[pos] == ']') {
                pos++
                return JVal.JArr(items)
            }
            while (true) {
                skipSpace()
                // A trailing comma as in [1,] reaches value() at ']' and fails with Unexpected
                // character.
                items.add(value())
                if (closes(']')) return JVal.JArr(items)
            }
        }

        /** After an element: true at [close], false after the ',' that comes before another element. */
        private fun closes(close: Char): Boolean {
            skipSpace()
            if (atEnd()) fail("Unexpected end of text")
            return when (text[pos++]) {
                close -> true
                ',' -> false
                else -> fail("Expected ',' or '$close'")
            }
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                if (atEnd()) fail("Unterminated string")
                val c = text[pos++]
                when {
                    c == '"' -> return out.toString()
                    // Control characters must be escaped inside strings; a literal tab or newline
                    // here is refused.
                    c < ' ' -> fail("Control character in string")
                    c != '\\' -> out.append(c)
                    else -> {
                        if (atEnd()) fail("Unterminated string")
                        when (text[pos++]) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                // With fewer than four characters left the string is empty, which
                                // fails the length check instead of throwing from substring.
                                val hex = if (pos + 4 <= text.length) text.substring(pos, pos + 4) else ""
                                if (hex.length != 4 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                                    fail("Bad \\u escape")
                                }
                                // Each escape becomes one UTF-16 char, so a character outside the
                                // Basic Multilingual Plane arrives as two escapes appended one
                                // after the other.
                                out.append(hex.toInt(16).toChar())
                                pos += 4
                            }
                            else -> fail("Bad escape")
                        }
                    }
                }
            }
        }

        private fun number(): JVal {
            val start = pos
            if (text[pos] == '-') pos++
            if (atEnd() || text[pos] !in '0'..'9') fail("Bad number")
            // A leading zero stands alone: "01" is refused by the trailing-text check.
            if (text[pos] == '0') pos++ else digits()
            var integral = true
            if (pos < text.length && text[pos] == '.') {
                integral = false
                pos++
                if (atEnd() || text[pos] !in '0'..'9') fail("Bad number")
                digits()
            }
            if (pos < text.length && (text[pos] == 'e' || text[pos] == 'E')) {
                integral = false
                pos++
                if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) pos++
                if (atEnd() || text[pos] !in '0'..'9') fail("Bad number")
                digits()
            }
            val raw = text.substring(start, pos)
            // 1.0 and 1e2 stay reals even though they are whole, and an integer outside the Long
            // range, such as 9223372036854775808, fails toLongOrNull and is kept as a JReal with
            // its raw text.
            val whole = if (integral) raw.toLongOrNull() else null
            return if (whole != null) JVal.JInt(whole) else JVal.JReal(raw)
        }

        private fun digits() {
            while (pos < text.length && text[pos] in '0'..'9') pos++
        }
    }
}

// ---- tree builders ----

fun objOf(vararg pairs: Pair<String, JVal>): JVal.JObj = JVal.JObj(linkedMapOf(*pairs))

fun strOf(value: String): JVal.JStr = JVal.JStr(value)

fun intOf(value: Int): JVal.JInt = JVal.JInt(value.toLong())

fun arrOf(items: List<JVal>): JVal.JArr = JVal.JArr(items)

// ---- field readers: each throws what [error] makes when the value is missing or of another type ----

fun asObj(value: JVal, error: () -> Exception): JVal.JObj = value as? JVal.JObj ?: throw error()

fun asStr(value: JVal, error: () -> Exception): String = (value as? JVal.JStr)?.value ?: throw error()

/**
 * A key present with a JSON null holds JNull, not Kotlin null, so it passes this check and fails
 * only in a typed reader.
 */
fun req(obj: JVal.JObj, key: String, error: () -> Exception): JVal = obj.map[key] ?: throw error()

/**
 * Only a JInt is accepted; a value written as 1.0 or 1e0 is a JReal and raises the error.
 */
fun reqInt(obj: JVal.JObj, key: String, error: () -> Exception): Long =
    (req(obj, key, error) as? JVal.JInt)?.value ?: throw error()

fun reqStr(obj: JVal.JObj, key: String, error: () -> Exception): String = asStr(req(obj, key, error), error)
