/*
 * Runs the library end to end on a vault in a new temporary directory. It creates the vault with
 * the fast key-derivation settings, then saves a login and an authenticator code through the
 * unlocked session and prints the current code. Finally it locks, reopens with the password and
 * searches the saved logins.
 */
package net.alvorix.aegis.example

import java.io.File
import java.nio.file.Files
import net.alvorix.aegis.store.AuthenticatorStore
import net.alvorix.aegis.store.CredentialStore
import net.alvorix.aegis.vault.KdfParams
import net.alvorix.aegis.vault.Vault

/** A caller of the library: one vault, one saved login, one authenticator code. */
fun main() {
    val file = File(Files.createTempDirectory("vault-example").toFile(), "example.vault")
    val password = "correct horse battery"

    val created = Vault.create(file, password, KdfParams.FAST)
    println("Recovery key: ${created.recoveryKey}")

    val session = created.session
    CredentialStore(session).add(title = "Mail", username = "alice@example.com", password = "s3cret!", url = "https://mail.example.com")
    val codes = AuthenticatorStore(session)
    val code = codes.add("Example", "alice", "JBSWY3DPEHPK3PXP", "totp", "SHA1", 6, 30, 0)
    // The time is passed in whole seconds since the epoch.
    println("Current code: ${codes.totpCode(code, System.currentTimeMillis() / 1000)}")
    session.lock()

    // Reopening reads back what the first session wrote, so the search finds the login saved
    // before the lock.
    val reopened = Vault.openWithPassword(file, password)
    for (login in CredentialStore(reopened).search("mail")) {
        println("Found login: ${login.title} (${login.username}, ${login.url})")
    }
    reopened.lock()
}
