/*
 * Feeds AuthImport.parse bytes in each supported authenticator export format, all built in the
 * test, and checks the issuer, account and secret it reads back. Encrypted backups are made with
 * the same key derivation and AES-GCM that the importer undoes. For those files the tests also
 * check that a missing password gives NeedsPassword and a wrong one gives Failure. The last tests
 * cover the import plan and the protobuf transfer payload, whose bytes are written by hand with
 * lenField and varintField.
 */
package net.alvorix.aegis.otp

import java.net.URLEncoder
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import net.alvorix.aegis.vault.AesGcm
import net.alvorix.aegis.vault.B32
import net.alvorix.aegis.vault.B64
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.SCrypt
import org.junit.jupiter.api.Test

class ImportTest {
    private val secret = "JBFHX9CSUMMI2IFV"
    private val expected = listOf(Triple("Example", "alice", secret))
    private val password = "backup password"

    private fun entries(bytes: ByteArray, password: String? = null): List<ParsedOtp> =
        assertIs<ImportOutcome.Entries>(AuthImport.parse(bytes, password)).entries

    private fun triples(list: List<ParsedOtp>) = list.map { Triple(it.issuer, it.account, it.secret) }

    private fun hex(raw: ByteArray) = raw.joinToString("") { "%02x".format(it) }

    // ---- protobuf wire bytes for a transfer code ----
    private fun lenField(field: Int, bytes: ByteArray) = byteArrayOf(((field shl 3) or 2).toByte(), bytes.size.toByte()) + bytes
    /**
     * The tag byte is the field number shifted left by 3, with wire type 2 for length-delimited
     * fields and 0 for varints, so field 1 gives 0x0A and field 4 gives 0x20. Lengths and values
     * are single bytes, which is a valid varint only below 128.
     */
    private fun varintField(field: Int, value: Int) = byteArrayOf((field shl 3).toByte(), value.toByte())
    /**
     * One transfer entry holding fields 1 to 6 in order: the decoded secret bytes, the
     * issuer:account name, the issuer, and three small varints.
     */
    private val entry = lenField(1, B32.decode(secret)!!) + lenField(2, "Example:alice".toByteArray()) +
        lenField(3, "Example".toByteArray()) + varintField(4, 1) + varintField(5, 1) + varintField(6, 2)

    private fun payloadFailure(payload: ByteArray) = assertFailsWith<ImportException> { MigrationImport.parsePayload(payload) }.message

    @Test
    fun `a Google transfer code and otpauth lines`() {
        // The entry is wrapped as field 1 alongside fields 2 and 3, both set to 1. The Base64 is
        // URL-encoded because it can contain '+', '/' and '='.
        val data = Base64.getEncoder().encodeToString(lenField(1, entry) + varintField(2, 1) + varintField(3, 1))
        val uri = "otpauth-migration://offline?data=" + URLEncoder.encode(data, "UTF-8")
        assertEquals("Google Authenticator", assertIs<ImportOutcome.Entries>(AuthImport.parse(uri.toByteArray(), null)).formatName)
        assertEquals(expected, triples(entries(uri.toByteArray())))

        // A blank line and leading spaces sit between the two URIs and are expected to be skipped.
        val lines = "otpauth://totp/Example:alice?secret=$secret\n\n  otpauth://hotp/Bank:bob?secret=$secret&counter=5\n"
        val parsed = entries(lines.toByteArray())
        assertEquals(expected + Triple("Bank", "bob", secret), triples(parsed))
        assertEquals(5L, parsed[1].counter)
        // One unreadable line makes the whole text a Failure rather than a partial list.
        assertIs<ImportOutcome.Failure>(AuthImport.parse("otpauth://totp/x?secret=$secret\nnot a code".toByteArray(), null))
    }

    @Test
    fun `andOTP JSON and an encrypted andOTP backup`() {
        val json = """[{"secret":"$secret","issuer":"Example","label":"alice","digits":6,"type":"TOTP","algorithm":"SHA1","period":30}]"""
        assertEquals(expected, triples(entries(json.toByteArray())))

        // iterations || salt || nonce || ciphertext and tag; the salt's 0xFF keeps the file from reading as text.
        val salt = ByteArray(12) { (0xFF - it).toByte() }
        val nonce = ByteArray(12) { it.toByte() }
        val key = AuthImport.pbkdf2(password, salt, 1000, SHA1Digest(), 32)
        // The first four bytes, 0x000003E8, are the iteration count 1000 in big-endian order,
        // matching the pbkdf2 call above.
        val file = byteArrayOf(0, 0, 0x03, 0xE8.toByte()) + salt + nonce + AesGcm.encrypt(key, nonce, ByteArray(0), json.toByteArray())
        assertEquals(expected, triples(entries(file, password)))
        // Without a password the outcome names the format instead of failing.
        assertEquals(ImportOutcome.NeedsPassword("andOTP"), AuthImport.parse(file, null))
        assertEquals(ImportOutcome.Failure("That password didn't open this backup."), AuthImport.parse(file, "wrong"))
    }

    @Test
    fun `a 2FAS backup, plain and encrypted`() {
        val services = """[{"name":"Example","secret":"$secret","otp":{"account":"alice","tokenType":"TOTP","digits":6,"period":30}}]"""
        assertEquals(expected, triples(entries("""{"schemaVersion":4,"services":$services}""".toByteArray())))

        val salt = ByteArray(16) { 3 }
        val iv = ByteArray(12) { 4 }
        val key = AuthImport.pbkdf2(password, salt, 10000, SHA256Digest(), 32)
        val ct = AesGcm.encrypt(key, iv, ByteArray(0), services.toByteArray())
        // servicesEncrypted holds the ciphertext, salt and IV as Base64 joined by colons. Its key
        // comes from PBKDF2 with SHA-256 and 10000 rounds.
        val encrypted = """{"schemaVersion":4,"servicesEncrypted":"${B64.encode(ct)}:${B64.encode(salt)}:${B64.encode(iv)}"}""".toByteArray()
        assertEquals(expected, triples(entries(encrypted, password)))
        // An empty plain services list alongside servicesEncrypted must not hide the encrypted
        // entries.
        val withEmptyPlain = String(encrypted).replace("{\"schemaVersion\":4,", "{\"schemaVersion\":4,\"services\":[],")
        assertEquals(expected, triples(entries(withEmptyPlain.toByteArray(), password)))
        assertEquals(ImportOutcome.NeedsPassword("2FAS"), AuthImport.parse(encrypted, null))
        assertIs<ImportOutcome.Failure>(AuthImport.parse(encrypted, "wrong"))
        // schemaVersion 5 is refused even though the services are readable.
        assertIs<ImportOutcome.Failure>(AuthImport.parse("""{"schemaVersion":5,"services":$services}""".toByteArray(), null))
    }

    @Test
    fun `a vault export, plain and encrypted`() {
        val db = """{"version":2,"entries":[{"type":"totp","name":"alice","issuer":"Example","info":{"secret":"$secret","algo":"SHA1","digits":6,"period":30}}]}"""
        assertEquals(expected, triples(entries("""{"version":1,"header":{"slots":null,"params":null},"db":$db}""".toByteArray())))

        val master = ByteArray(32) { 9 }
        val salt = ByteArray(32) { 1 }
        // The slot key comes from scrypt with n 1024, r 8 and p 1, the same values written into
        // the slot below.
        val kek = SCrypt.generate(password.toByteArray(), salt, 1024, 8, 1, 32)
        val keyNonce = ByteArray(12) { 2 }
        val wrapped = AesGcm.encrypt(kek, keyNonce, ByteArray(0), master)
        val dbNonce = ByteArray(12) { 5 }
        val sealed = AesGcm.encrypt(master, dbNonce, ByteArray(0), db.toByteArray())
        // AES-GCM output is the ciphertext followed by a 16-byte tag, so the 48-byte wrapped key
        // splits into the 32-byte key and the tag, which are stored separately as hex.
        val slot = """{"type":1,"n":1024,"r":8,"p":1,"salt":"${hex(salt)}","key":"${hex(wrapped.copyOf(32))}",""" +
            """"key_params":{"nonce":"${hex(keyNonce)}","tag":"${hex(wrapped.copyOfRange(32, 48))}"}}"""
        val params = """{"nonce":"${hex(dbNonce)}","tag":"${hex(sealed.copyOfRange(sealed.size - 16, sealed.size))}"}"""
        // A type 2 slot comes first, so the importer must pass over it to reach the password slot.
        // The db body is Base64 without its tag, which sits in params.
        val export = """{"version":1,"header":{"slots":[{"type":2},$slot],"params":$params},"db":"${B64.encode(sealed.copyOf(sealed.size - 16))}"}"""
        assertEquals(expected, triples(entries(export.toByteArray(), password)))
        assertEquals(ImportOutcome.NeedsPassword("Aegis Authenticator"), AuthImport.parse(export.toByteArray(), null))
        assertEquals(ImportOutcome.Failure("That password didn't open this vault."), AuthImport.parse(export.toByteArray(), "wrong"))
        // Only n changes, from 1024 to 1000, and the test expects the cost-limit failure rather
        // than a wrong-password one.
        val costly = export.replace("\"n\":1024", "\"n\":1000")
        assertEquals(
            ImportOutcome.Failure("That Aegis Authenticator vault file asks for more work than Aegis will do."),
            AuthImport.parse(costly.toByteArray(), password),
        )
    }

    @Test
    fun `a Proton export, an unknown file and the import plan`() {
        val proton = """{"version":1,"entries":[{"content":{"uri":"otpauth://totp/alice?secret=$secret&issuer=Example","entry_type":"Totp"}}]}"""
        assertEquals(expected, triples(entries(proton.toByteArray())))
        val steam = proton.replace("\"Totp\"", "\"Steam\"")
        // Changing entry_type to Steam is expected to fail the whole import.
        assertIs<ImportOutcome.Failure>(AuthImport.parse(steam.toByteArray(), null))
        // An object holding salt and content gets PROTON_ENCRYPTED_MESSAGE rather than the
        // unknown-format message.
        assertEquals(ImportOutcome.Failure(AuthImport.PROTON_ENCRYPTED_MESSAGE), AuthImport.parse("""{"salt":"x","content":"y"}""".toByteArray(), null))
        for (unknown in listOf("""{"other":1}""", "plain text", "42")) {
            assertEquals(ImportOutcome.Failure(AuthImport.UNKNOWN_FORMAT_MESSAGE), AuthImport.parse(unknown.toByteArray(), null))
        }

        val a = ParsedOtp("Example", "alice", secret, "totp", "SHA1", 6, 30, 0, false)
        val b = a.copy(account = "bob")
        // The first b is new, a matches an existing triple, and the second b repeats the first.
        // The expected plan therefore keeps one b and carries 2.
        val plan = AuthImport.plan(listOf(a, b, b), setOf(Triple("Example", "alice", secret)))
        assertEquals(ImportPlan(listOf(b), 2), plan)
    }

    @Test
    fun `malformed transfer payloads are refused whole`() {
        // The bare entry parses on its own; each broken payload below must then throw
        // ImportException.
        assertEquals(expected, triples(MigrationImport.parsePayload(lenField(1, entry))))
        payloadFailure(ByteArray(0))
        // 0x0A announces field 1 with length 127 but only one byte follows. Next, 0x10 0x80 is a
        // varint whose continuation bit has nothing after it, 0x0B uses wire type 3, and 0x00
        // names field 0.
        payloadFailure(byteArrayOf(0x0A, 0x7F, 0x01))
        payloadFailure(byteArrayOf(0x10, 0x80.toByte()))
        payloadFailure(byteArrayOf(0x0B))
        payloadFailure(byteArrayOf(0x00))
        // An entry holding only a name, with no secret.
        payloadFailure(lenField(1, lenField(2, "alice".toByteArray())))
        // These append a second field 4 set to 4, or a field 6 set to 3, to a valid entry; both
        // payloads are expected to be refused.
        payloadFailure(lenField(1, entry + varintField(4, 4)))
        payloadFailure(lenField(1, entry + varintField(6, 3)))
        // A top-level field 3 of 2 instead of 1 yields the message about needing more than one
        // code.
        assertEquals(
            "This export needs more than one code — Aegis takes one at a time for now, so nothing was brought in.",
            payloadFailure(lenField(1, entry) + varintField(3, 2)),
        )
        // A migration URI with no data, or with data that isn't valid percent-encoding, is
        // refused.
        assertFailsWith<ImportException> { MigrationImport.parse("otpauth-migration://offline?version=1") }
        assertFailsWith<ImportException> { MigrationImport.parse("otpauth-migration://offline?data=%%%") }
    }
}
