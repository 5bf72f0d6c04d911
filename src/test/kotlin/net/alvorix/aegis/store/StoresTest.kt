/*
 * Exercises CredentialStore and AuthenticatorStore against a real vault file in a per-test
 * temporary directory. Each test creates a vault, changes it through one session, then locks it
 * and reopens it with the password to check what was saved. The tests also check that refused
 * input leaves nothing stored, and that damaged stored data raises StoreDamagedException.
 */
package net.alvorix.aegis.store

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import net.alvorix.aegis.vault.InvalidEntryException
import net.alvorix.aegis.vault.KdfParams
import net.alvorix.aegis.vault.StoreDamagedException
import net.alvorix.aegis.vault.Vault
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StoresTest {
    @TempDir
    lateinit var dir: File

    private val password = "correct horse"
    /**
     * A getter, so the path is built from dir only after JUnit has injected it.
     */
    private val vaultFile get() = File(dir, "stores.vault")

    /**
     * Each call creates the vault at the same path within the test's directory.
     */
    private fun newSession() = Vault.create(vaultFile, password, KdfParams.FAST).session

    // RFC 4226 / RFC 6238 seed "12345678901234567890" in base32.
    private val rfcSecret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"

    @Test
    fun `saved logins are added, found, changed, removed, imported and read back`() {
        val session = newSession()
        val store = CredentialStore(session)
        val mail = store.add("Gmail", "alice@example.com", "pw1", "https://mail.google.com")
        val bank = store.add("Bank", "bob", "pw2", "https://bank.example")
        assertEquals("pw1", store.get(mail.id).password)
        // Search trims the query, ignores case, and matches title, username and URL, as the three
        // searches show. A blank query returns every entry.
        assertEquals(listOf(mail.id), store.search("  MAIL ").map { it.id })
        assertEquals(listOf(bank.id), store.search("BOB").map { it.id })
        assertEquals(listOf(mail.id), store.search("google").map { it.id })
        assertEquals(2, store.search(" ").size)

        store.update(bank.id, "Bank", "bob", "pw3", "", "note")
        store.remove(mail.id)
        // Removing an id that is already gone throws.
        assertFailsWith<InvalidEntryException> { store.remove(mail.id) }
        val imported = CredentialEntry("old", "Imported", "carol", "pw4", "", "", "2020-01-01T00:00:00Z", "")
        // The count is the number of entries added.
        assertEquals(1, store.importEntries(listOf(imported)))
        session.lock()

        val again = CredentialStore(Vault.openWithPassword(vaultFile, password))
        assertEquals(listOf("Bank", "Imported"), again.summaries().map { it.title })
        assertEquals("pw3", again.get(bank.id).password)
        val copy = again.summaries()[1]
        // An imported entry gets a fresh id but keeps its creation timestamp.
        assertNotEquals("old", copy.id)
        assertEquals("2020-01-01T00:00:00Z", again.get(copy.id).createdUtc)
    }

    @Test
    fun `saved logins refuse an empty title, an over-long field and a damaged manifest`() {
        val session = newSession()
        val store = CredentialStore(session)
        assertFailsWith<InvalidEntryException> { store.add("   ") }
        assertFailsWith<InvalidEntryException> { store.add("Notes", notes = "x".repeat(CredentialStore.MAX_NOTES + 1)) }
        val fine = CredentialEntry("a", "Fine", "", "", "", "", "", "")
        // One bad entry refuses the whole import, so nothing from the batch is saved.
        assertFailsWith<InvalidEntryException> { store.importEntries(listOf(fine, fine.copy(title = " "))) }
        assertEquals(emptyList(), store.summaries())

        val row = """{"id":"a","title":"t","username":"","password":"","url":"","notes":"","created_utc":"","modified_utc":""}"""
        // A manifest with a repeated id, an unknown version or no JSON at all is written raw under
        // STORE_NAME, and loading it must fail as damaged.
        for (manifest in listOf("""{"version":1,"entries":[$row,$row]}""", """{"version":2,"entries":[]}""", "not json")) {
            session.write(CredentialStore.STORE_NAME, manifest.toByteArray())
            assertFailsWith<StoreDamagedException>(manifest) { CredentialStore(session).load() }
        }
    }

    @Test
    fun `authenticator codes are added, used, changed, removed, imported and read back`() {
        val session = newSession()
        val codes = AuthenticatorStore(session)
        // The issuer is trimmed, and the secret is upper-cased with spaces and hyphens dropped,
        // giving rfcSecret.
        val totp = codes.add(" GitHub ", "alice", "gezd gnbv gy3t-qojq gezd gnbv gy3t qojq", "totp", "SHA1", 8, 30, 0)
        assertEquals(rfcSecret, totp.secret)
        assertEquals("GitHub", totp.issuer)
        // T=59 with 8 digits gives the same value as the SHA1 case in OtpTest.
        assertEquals("94287082", codes.totpCode(totp, 59))

        val hotp = codes.add("Bank", "bob", rfcSecret, "hotp", "SHA1", 6, 30, 0)
        // Each call returns the code for the stored counter and then advances it: first 0, then 1.
        assertEquals("755224", codes.nextHotpCode(hotp.id))
        assertEquals("287082", codes.nextHotpCode(hotp.id))
        assertFailsWith<InvalidEntryException> { codes.nextHotpCode(totp.id) }

        // Links the code to a saved login by its id.
        codes.update(totp, "GitHub Inc", "alice2", "cred-1")
        val extra = codes.add("Spare", "x", rfcSecret, "totp", "SHA1", 6, 30, 0)
        codes.remove(extra.id)
        assertEquals(1, codes.importEntries(listOf(totp.copy(issuer = "Copy"))))
        session.lock()

        val again = AuthenticatorStore(Vault.openWithPassword(vaultFile, password))
        // Load keeps insertion order, with the removed entry gone.
        assertEquals(listOf("GitHub Inc", "Bank", "Copy"), again.load().map { it.issuer })
        assertEquals("cred-1", again.get(totp.id).credentialId)
        // Two codes were taken, so the counter reads 2 after reopening, and the next code is the
        // one for counter 2.
        assertEquals(2L, again.get(hotp.id).counter)
        assertEquals("359152", again.nextHotpCode(hotp.id))
    }

    @Test
    fun `authenticator codes refuse bad digits, period, type, secret or account`() {
        val codes = AuthenticatorStore(newSession())
        // Each call changes one field from valid defaults and returns the refusal message.
        fun refused(
            digits: Int = 6, period: Int = 30, type: String = "totp", secret: String = rfcSecret,
            account: String = "alice", algorithm: String = "SHA1",
        ) = assertFailsWith<InvalidEntryException> {
            codes.add("Issuer", account, secret, type, algorithm, digits, period, 0)
        }.message
        refused(digits = 9)
        refused(period = 4)
        refused(type = "steam")
        refused(algorithm = "MD5")
        refused(account = " ")
        assertEquals(
            "The secret key has a character services don't use in secret keys — check for typos and try again.",
            refused(secret = "ABC1"),
        )
        // No refused add left anything behind.
        assertEquals(emptyList(), codes.load())
    }
}
