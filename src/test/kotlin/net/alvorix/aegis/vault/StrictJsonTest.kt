/*
 * Tests for the strict JSON reader and writer. Parsing keeps object keys in document order. A
 * number that fits a Long becomes JInt, and any other number keeps its raw text in JReal.
 * Malformed input of any kind raises JsonParseException, from both text and bytes. Writing gives
 * compact text that parses back and writes out the same again.
 */
package net.alvorix.aegis.vault

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import org.junit.jupiter.api.Test

class StrictJsonTest {
    @Test
    fun `parse builds the tree in document order`() {
        // The last number is one past Long.MAX_VALUE, so it stays a JReal; "-0" has no fraction or
        // exponent and reads as JInt 0.
        val doc = StrictJson.parse(""" { "z" : [1, -0, 1.5, 1e3, 9223372036854775808], "a":"\u00e9\n\"", "t":true, "n":null } """)
        val obj = assertIs<JVal.JObj>(doc)
        // "z" before "a" shows keys are kept in document order, not sorted.
        assertEquals(listOf("z", "a", "t", "n"), obj.map.keys.toList())
        val numbers = assertIs<JVal.JArr>(obj.map["z"]).items
        assertEquals(1L, assertIs<JVal.JInt>(numbers[0]).value)
        assertEquals(0L, assertIs<JVal.JInt>(numbers[1]).value)
        assertEquals(listOf("1.5", "1e3", "9223372036854775808"), numbers.drop(2).map { assertIs<JVal.JReal>(it).raw })
        assertEquals("é\n\"", assertIs<JVal.JStr>(obj.map["a"]).value)
        assertEquals(true, assertIs<JVal.JBool>(obj.map["t"]).value)
        assertIs<JVal.JNull>(obj.map["n"])
    }

    @Test
    fun `malformed text, a repeated key and trailing text are refused`() {
        // Each entry breaks one rule: empty input, a repeated key, trailing text, a trailing
        // comma, a leading zero, missing digits, single quotes, a raw tab, a bad or short escape,
        // or truncation.
        val bad = listOf(
            "", "{\"a\":1,\"a\":2}", "{} {}", "[1,]", "01", "-", "1.", "1e", "{'a':1}", "[1 2]",
            "\"tab\there\"", "\"\\x\"", "\"\\u12\"", "tru", "{\"a\"}", "[", "\"open",
        )
        for (text in bad) assertFailsWith<JsonParseException>(text) { StrictJson.parse(text) }
        // 0xC3 starts a two-byte UTF-8 sequence, and here no continuation byte follows it.
        assertFailsWith<JsonParseException> { StrictJson.parseBytes(byteArrayOf('"'.code.toByte(), 0xC3.toByte(), '"'.code.toByte())) }
        // A leading UTF-8 byte order mark is refused, not skipped.
        assertFailsWith<JsonParseException> { StrictJson.parseBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte(), '1'.code.toByte())) }
    }

    @Test
    fun `write is compact and parses back to the same tree`() {
        val tree = objOf(
            "b" to strOf("quote \" slash \\ bell \u0007 é"),
            "a" to arrOf(listOf(intOf(-5), JVal.JReal("2.5e-3"), JVal.JBool(false), JVal.JNull, objOf())),
            "c" to JVal.JInt(Long.MIN_VALUE),
        )
        val text = StrictJson.write(tree)
        assertEquals(
            """{"b":"quote \" slash \\ bell \u0007 é","a":[-5,2.5e-3,false,null,{}],"c":-9223372036854775808}""",
            text,
        )
        assertEquals(text, StrictJson.write(StrictJson.parseBytes(text.toByteArray())))
    }
}
