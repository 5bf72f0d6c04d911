/*
 * End-to-end tests of the vault on files in a temporary directory. A vault is created with a
 * password and gets a recovery key. It can then be opened by password, recovery key or raw vault
 * key. Each open returns a session that stages edits until save or lock. The tests also cover
 * refusal of stale saves, changed headers or prefixes, and non-canonical base32, base64 and
 * recovery-key text.
 */
package net.alvorix.aegis.vault

import java.io.File
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class VaultTest {
    /**
     * JUnit injects a fresh temporary directory, so each test starts with no vault file.
     */
    @TempDir
    lateinit var dir: File

    private val password = "correct horse"
    /**
     * A getter is needed because dir is injected only after construction, and an initializer would
     * read it too early.
     */
    private val vaultFile get() = File(dir, "test.vault")

    /**
     * Every vault in these tests is created with KdfParams.FAST and the shared password.
     */
    private fun create(file: File = vaultFile) = Vault.create(file, password, KdfParams.FAST)

    @Test
    fun `create writes a new vault and a recovery key of 13 groups`() {
        val created = create()
        assertTrue(vaultFile.isFile)
        // A recovery key is 32 bytes, and 256 bits in base32 need 52 characters, which makes 13
        // groups of 4.
        assertEquals(13, created.recoveryKey.split("-").size)
        assertTrue(created.recoveryKey.split("-").all { it.length == 4 })
    }

    @Test
    fun `create refuses a short password, an existing file and a reserved name`() {
        assertFailsWith<WeakPasswordException> { Vault.create(vaultFile, "seven77", KdfParams.FAST) }
        // A refused password leaves no file behind.
        assertFalse(vaultFile.exists())
        vaultFile.writeText("someone else's file")
        assertFailsWith<VaultExistsException> { create() }
        // An existing file is left byte for byte as it was.
        assertEquals("someone else's file", vaultFile.readText())
        // CON is a reserved device name on Windows, so the save is refused.
        assertFailsWith<VaultSaveException> { create(File(dir, "CON.vault")) }
    }

    @Test
    fun `open with the password brings back the items, a wrong one is refused`() {
        val session = create().session
        session.write("notes/first.txt", "hello".toByteArray())
        session.save()
        val reopened = Vault.openWithPassword(vaultFile, password)
        assertEquals(listOf("notes/first.txt"), reopened.names())
        assertEquals("hello", String(reopened.read("notes/first.txt")))
        // A password that differs by one trailing character is refused.
        assertFailsWith<WrongPasswordException> { Vault.openWithPassword(vaultFile, "correct horse!") }
    }

    @Test
    fun `a file that isn't a vault or has a changed payload byte is refused`() {
        create().session.lock()
        val other = File(dir, "other.vault").apply { writeText("{\"not\":\"a vault\"}") }
        assertFailsWith<VaultFormatException> { Vault.openWithPassword(other, password) }
        // Text that is not a vault and a missing file both give a format error, not a password
        // error.
        assertFailsWith<VaultFormatException> { Vault.openWithPassword(File(dir, "missing.vault"), password) }

        val bytes = vaultFile.readBytes()
        // This flips the lowest bit of the byte 20 from the end. The change is reported as
        // tampering rather than as a format error.
        bytes[bytes.size - 20] = (bytes[bytes.size - 20].toInt() xor 1).toByte()
        vaultFile.writeBytes(bytes)
        assertFailsWith<VaultTamperedException> { Vault.openWithPassword(vaultFile, password) }
    }

    @Test
    fun `open with the recovery key accepts lower case and spaces, refuses a wrong or mistyped one`() {
        val created = create()
        created.session.lock()
        // The key is lower-cased, with spaces around each hyphen and at both ends, and still opens
        // the vault.
        val typed = "  " + created.recoveryKey.lowercase().replace("-", " - ") + " "
        assertTrue(Vault.openWithRecoveryKey(vaultFile, typed).names().isEmpty())
        assertFailsWith<WrongRecoveryKeyException> {
            // A key one character short is reported as a wrong key, not as malformed input.
            Vault.openWithRecoveryKey(vaultFile, created.recoveryKey.dropLast(1))
        }
        assertFailsWith<WrongRecoveryKeyException> {
            // A well-formed key made from other bytes is also refused.
            Vault.openWithRecoveryKey(vaultFile, RecoveryKeys.format(ByteArray(32) { 7 }))
        }
    }

    @Test
    fun `open with an unwrapped vault key keeps its own copy and refuses a wrong length`() {
        val session = create().session
        session.write("a", byteArrayOf(1))
        val key = session.vaultKeyCopy()
        session.lock()

        val reopened = Vault.openWithVaultKey(vaultFile, key)
        // The caller's array is zeroed after the open, yet the session still reads, so the session
        // holds its own copy.
        key.fill(0)
        assertContentEquals(byteArrayOf(1), reopened.read("a"))
        reopened.write("b", byteArrayOf(2))
        reopened.lock()
        // Locking saved "b", and the password wrap still opens the vault after a raw-key session.
        assertEquals(listOf("a", "b"), Vault.openWithPassword(vaultFile, password).names())
        // A 16-byte key is refused with VaultTamperedException.
        assertFailsWith<VaultTamperedException> { Vault.openWithVaultKey(vaultFile, ByteArray(16)) }
    }

    @Test
    fun `items are staged, saved and read back after reopening`() {
        val session = create().session
        session.write("a/one", "1".toByteArray())
        session.write("two", "2".toByteArray())
        assertTrue(session.hasItem("two"))
        session.remove("two")
        // Removing an item that is already removed fails.
        assertFailsWith<EntryNotFoundException> { session.remove("two") }
        session.save()
        // Names are refused when empty, absolute, containing "..", containing a backslash, using a
        // reserved device name or ending in a dot.
        for (bad in listOf("", "/abs", "a/../b", "back\\slash", "dir/con.txt", "trailing.")) {
            assertFailsWith<InvalidEntryNameException>(bad) { session.write(bad, ByteArray(0)) }
        }

        val reopened = Vault.openWithPassword(vaultFile, password)
        assertEquals(listOf("a/one"), reopened.names())
        assertFalse(reopened.hasItem("two"))
        assertEquals("1", String(reopened.read("a/one")))
        assertFailsWith<EntryNotFoundException> { reopened.read("two") }
    }

    @Test
    fun `a save over a file another session changed is refused and leaves that file`() {
        val first = create().session
        // A second session on the same file saves first, so the file no longer matches what the
        // first session loaded.
        val second = Vault.openWithPassword(vaultFile, password)
        second.write("theirs", byteArrayOf(2))
        second.save()
        val written = vaultFile.readBytes()

        first.write("mine", byteArrayOf(1))
        assertFailsWith<VaultChangedOnDiskException> { first.save() }
        // A password change also rewrites the file, so it is refused as well; verifyPassword still
        // works because it does not write.
        assertFailsWith<VaultChangedOnDiskException> { first.changePassword("another password") }
        assertTrue(first.verifyPassword(password))
        assertContentEquals(written, vaultFile.readBytes())
    }

    @Test
    fun `lock saves pending edits, then every call is refused`() {
        val session = create().session
        session.write("pending", byteArrayOf(9))
        // Lock saves the pending edit before the session becomes unusable.
        session.lock()
        assertTrue(session.isLocked)
        assertFailsWith<VaultLockedException> { session.names() }
        assertFailsWith<VaultLockedException> { session.read("pending") }
        assertFailsWith<VaultLockedException> { session.write("x", byteArrayOf()) }
        assertFailsWith<VaultLockedException> { session.save() }
        assertFailsWith<VaultLockedException> { session.vaultKeyCopy() }
        assertTrue(Vault.openWithPassword(vaultFile, password).hasItem("pending"))
    }

    @Test
    fun `change and check the password`() {
        val session = create().session
        // A weak new password is refused and the old one stays valid.
        assertFailsWith<WeakPasswordException> { session.changePassword("short") }
        assertTrue(session.verifyPassword(password))
        session.changePassword("a new passphrase")
        assertTrue(session.verifyPassword("a new passphrase"))
        assertFalse(session.verifyPassword(password))
        session.lock()
        Vault.openWithPassword(vaultFile, "a new passphrase").lock()
        assertFailsWith<WrongPasswordException> { Vault.openWithPassword(vaultFile, password) }
    }

    @Test
    fun `a new recovery key opens the vault and the old one no longer does`() {
        val created = create()
        // Once the session locks, only the new key opens the vault.
        val newKey = created.session.regenerateRecoveryKey()
        created.session.lock()
        Vault.openWithRecoveryKey(vaultFile, newKey).lock()
        assertFailsWith<WrongRecoveryKeyException> { Vault.openWithRecoveryKey(vaultFile, created.recoveryKey) }
    }

    @Test
    fun `header checks refuse a changed prefix or header`() {
        create().session.lock()
        val bytes = vaultFile.readBytes()
        // parseFilePrefix returns a pair whose first item is the raw header JSON; the default
        // chunk size is 1 MiB.
        val headerJson = VaultFormat.parseFilePrefix(bytes).first
        assertEquals(1048576, VaultFormat.decodeHeader(headerJson).chunkSize)

        // Each change is made to a fresh parse of the header, then re-serialised and passed to
        // decodeHeader.
        fun refusedWith(change: (LinkedHashMap<String, JVal>) -> Unit) {
            val doc = StrictJson.parseBytes(headerJson) as JVal.JObj
            change(doc.map)
            assertFailsWith<VaultFormatException> { VaultFormat.decodeHeader(StrictJson.write(doc).toByteArray()) }
        }
        refusedWith { it["extra"] = intOf(1) }
        refusedWith { it.remove("payload") }
        refusedWith { it["format"] = intOf(2) }
        // Removing the base64 padding from vault_id makes it non-canonical.
        refusedWith { it["vault_id"] = strOf((it["vault_id"] as JVal.JStr).value.trimEnd('=')) }
        refusedWith { (it["payload"] as JVal.JObj).map["chunk_size"] = intOf(1024) }
        refusedWith { (it["kdf"] as JVal.JObj).map["memory_kib"] = intOf(1024) }
        // A 15-byte password_wrap salt is refused.
        refusedWith { (it["password_wrap"] as JVal.JObj).map["salt"] = strOf(B64.encode(ByteArray(15))) }

        val prefix = bytes.copyOfRange(0, VaultFormat.PREFIX_LEN)
        // Byte 9 of the prefix is read as the version, and a higher value is reported as a newer
        // version.
        val newer = prefix.copyOf().also { it[9] = 2 }
        assertTrue("newer version" in assertFailsWith<VaultFormatException> { VaultFormat.parsePrefix(newer) }.message!!)
        assertFailsWith<VaultFormatException> { VaultFormat.parsePrefix(prefix.copyOf().also { it[0] = 'X'.code.toByte() }) }
        // Zeroing bytes 10 to 13 of the prefix is refused.
        assertFailsWith<VaultFormatException> { VaultFormat.parsePrefix(prefix.copyOf().also { it.fill(0, 10, 14) }) }
        // A file cut to 20 bytes is too short for its prefix.
        assertFailsWith<VaultFormatException> { VaultFormat.parseFilePrefix(bytes.copyOf(20)) }
    }

    @Test
    fun `base32, base64 and recovery keys refuse what isn't canonical`() {
        assertEquals("MZXW6YTBOI", B32.encodeNoPad("foobar".toByteArray()))
        assertEquals("foobar", String(B32.decode("mzxw6ytboi======")!!))
        // Nine characters cannot be a complete base32 group, and "1" is outside the alphabet.
        assertEquals(null, B32.decode("MZXW6YTBO"))
        assertEquals(null, B32.decode("MZXW6YT1"))

        assertContentEquals(byteArrayOf(0, 1), B64.decodeStrict("AAE="))
        // "AAF=" sets bits that the last byte does not use; the other entries are empty, unpadded
        // or have a character outside the alphabet.
        for (bad in listOf("", "AAE", "AAF=", "A@E=")) assertEquals(null, B64.decodeStrict(bad), bad)

        val raw = ByteArray(32) { it.toByte() }
        val text = RecoveryKeys.format(raw)
        assertContentEquals(raw, RecoveryKeys.toBytes(text))
        // The last byte is 31, so the canonical last character is "Q"; "R" sets one of the unused bits.
        val lastBitsSet = text.dropLast(1) + "R"
        assertEquals(null, RecoveryKeys.toBytes(lastBitsSet))
        // A 31-byte value encoded as base32 is not accepted as a recovery key.
        assertEquals(null, RecoveryKeys.toBytes(B32.encodeNoPad(ByteArray(31))))
        assertEquals(null, RecoveryKeys.toBytes(" - "))
        // format refuses a key that is not 32 bytes long.
        assertFailsWith<IllegalArgumentException> { RecoveryKeys.format(ByteArray(31)) }
    }
}
