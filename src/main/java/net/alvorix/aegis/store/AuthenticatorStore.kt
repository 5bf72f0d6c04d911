/*
 * Keeps a vault's authenticator records as a list cached in memory. The list is parsed once from
 * the encrypted store file and rewritten whole after every change. load strictly checks each
 * stored record, and add applies the same range checks to new input. Each mutating method changes
 * the cached list in place and then calls persist, which serializes the list and saves the
 * session. The vault must be unlocked for load, and forget drops the cache so that the next load
 * reads the file again.
 */
package net.alvorix.aegis.store

import net.alvorix.aegis.otp.Otp
import net.alvorix.aegis.otp.SecretFormatException
import net.alvorix.aegis.vault.B32
import net.alvorix.aegis.vault.EntryNotFoundException
import net.alvorix.aegis.vault.InvalidEntryException
import net.alvorix.aegis.vault.JVal.JArr
import net.alvorix.aegis.vault.JVal.JInt
import net.alvorix.aegis.vault.JVal.JObj
import net.alvorix.aegis.vault.JVal.JStr
import net.alvorix.aegis.vault.JsonParseException
import net.alvorix.aegis.vault.StoreDamagedException
import net.alvorix.aegis.vault.StrictJson
import net.alvorix.aegis.vault.VaultSession
import net.alvorix.aegis.vault.arrOf
import net.alvorix.aegis.vault.intOf
import net.alvorix.aegis.vault.objOf
import net.alvorix.aegis.vault.strOf

class AuthenticatorStore(private val session: VaultSession) {

    companion object {
        /** The store file's path inside the vault. */
        const val STORE_NAME = "authenticator/manifest.json"
    }

    /**
     * Null until the first load. After that, every caller gets this same list instance, so
     * in-place changes to it are what persist writes.
     */
    private var cache: MutableList<AuthenticatorEntry>? = null

    private fun damaged(): Nothing = throw StoreDamagedException(
        "This vault's codes don't check out — they have been changed or damaged, so " +
            "Aegis won't use them.",
    )

    /** The records in stored (insertion) order, read strictly from the encrypted file. */
    fun load(): MutableList<AuthenticatorEntry> {
        session.requireUnlocked()
        // requireUnlocked runs on every call, but the file is read only while the cache is empty.
        cache?.let { return it }
        val bytes = try {
            session.read(STORE_NAME)
        } catch (_: EntryNotFoundException) {
            // A missing file counts as an empty store. That empty list is cached too, so the first
            // persist creates the file.
            return mutableListOf<AuthenticatorEntry>().also { cache = it }
        }
        return parseStore(bytes).also { cache = it }
    }

    private fun parseStore(raw: ByteArray): MutableList<AuthenticatorEntry> {
        val root = try {
            StrictJson.parseBytes(raw)
        } catch (_: JsonParseException) {
            damaged()
        } as? JObj ?: damaged()
        if ((root.map["version"] as? JInt)?.value != 1L) damaged()
        val entries = (root.map["entries"] as? JArr)?.items ?: damaged()
        val list = mutableListOf<AuthenticatorEntry>()
        val seen = HashSet<String>()
        for (item in entries) {
            val o = item as? JObj ?: damaged()
            fun str(key: String): String = (o.map[key] as? JStr)?.value ?: damaged()
            fun lng(key: String): Long = (o.map[key] as? JInt)?.value ?: damaged()
            // The secret is decoded and then re-encoded unpadded, so any valid spelling is stored
            // in one canonical form. A secret that decodes to zero bytes is rejected.
            val secretBytes = B32.decode(str("secret")) ?: damaged()
            if (secretBytes.isEmpty()) damaged()
            val type = str("type")
            if (type != "totp" && type != "hotp") damaged()
            val algorithm = str("algorithm")
            if (algorithm !in setOf("SHA1", "SHA256", "SHA512")) damaged()
            val digits = lng("digits")
            // These limits match the ones add enforces. digits and period arrive as Long and are
            // narrowed with toInt only after the range check has passed.
            if (digits !in 6..8) damaged()
            val period = lng("period")
            if (period !in 5..300) damaged()
            val counter = lng("counter")
            if (counter < 0) damaged()
            val e = AuthenticatorEntry(
                id = str("id"),
                issuer = str("issuer"),
                account = str("account"),
                secret = B32.encodeNoPad(secretBytes), // canonical form
                type = type,
                algorithm = algorithm,
                digits = digits.toInt(),
                period = period.toInt(),
                counter = counter,
                credentialId = str("credential_id"),
                createdUtc = str("created_utc"),
                modifiedUtc = str("modified_utc"),
            )
            // An empty or repeated id rejects the whole file, not just this record. For example,
            // two records with id "a" make load throw.
            if (e.id.isEmpty() || !seen.add(e.id)) damaged()
            list.add(e)
        }
        return list
    }

    /** Persist the in-memory list canonically, then save the vault. */
    fun persist() {
        // load() makes sure the cache exists. With no file and no additions, this writes a
        // document with an empty entries array.
        val entries = load()
        val rows = entries.map { e ->
            objOf(
                "id" to strOf(e.id), "issuer" to strOf(e.issuer),
                "account" to strOf(e.account), "secret" to strOf(e.secret),
                "type" to strOf(e.type), "algorithm" to strOf(e.algorithm),
                "digits" to intOf(e.digits), "period" to intOf(e.period),
                "counter" to JInt(e.counter), "credential_id" to strOf(e.credentialId),
                "created_utc" to strOf(e.createdUtc), "modified_utc" to strOf(e.modifiedUtc),
            )
        }
        // Version 1 is the only value parseStore accepts, so a persisted file reads back.
        val doc = objOf("version" to intOf(1), "entries" to arrOf(rows))
        // The file is written into the session first. session.save() then stores the vault.
        session.write(STORE_NAME, StrictJson.write(doc).toByteArray(Charsets.UTF_8))
        session.save()
    }

    fun get(id: String): AuthenticatorEntry =
        load().firstOrNull { it.id == id }
            ?: throw InvalidEntryException("That code isn't saved in this vault.")

    fun add(
        issuer: String, account: String, secret: String, type: String,
        algorithm: String, digits: Int, period: Int, counter: Long,
        credentialId: String = "",
    ): AuthenticatorEntry {
        if (account.isBlank()) throw InvalidEntryException("Every code needs the account it belongs to.")
        val normalized = try {
            Otp.normalizeSecret(secret)
        } catch (e: SecretFormatException) {
            // Keeps the message from normalizeSecret when it has one.
            throw InvalidEntryException(e.message ?: "That secret key isn't written correctly.")
        }
        if (type != "totp" && type != "hotp")
            throw InvalidEntryException("That kind of code isn't one Aegis handles.")
        if (algorithm !in setOf("SHA1", "SHA256", "SHA512"))
            throw InvalidEntryException("That kind of code isn't one Aegis handles.")
        if (digits !in 6..8) throw InvalidEntryException("Codes must be 6, 7 or 8 digits long.")
        if (period !in 5..300) throw InvalidEntryException("That time step isn't one Aegis can use.")
        if (counter < 0) throw InvalidEntryException("That counter isn't written correctly.")
        val entry = AuthenticatorEntry(
            newId(), issuer.trim(), account.trim(), normalized,
            type, algorithm, digits, period, counter, credentialId,
            nowUtc(), nowUtc(),
        )
        // The entry joins the cached list before persist runs. If persist throws, the entry stays
        // in memory without being saved.
        load().add(entry)
        persist()
        return entry
    }

    fun update(entry: AuthenticatorEntry, issuer: String, account: String, credentialId: String) {
        val list = load()
        val index = list.indexOfFirst { it.id == entry.id }
        // Only entry.id is used to find the record. Secret, type, counter and creation time carry
        // over unchanged.
        if (index < 0) throw InvalidEntryException("That code isn't saved in this vault.")
        if (account.isBlank()) throw InvalidEntryException("Every code needs the account it belongs to.")
        list[index] = list[index].copy(
            issuer = issuer.trim(), account = account.trim(),
            credentialId = credentialId, modifiedUtc = nowUtc(),
        )
        persist()
    }

    fun remove(id: String) {
        // removeAll drops every record with this id and returns false when there was none.
        if (!load().removeAll { it.id == id }) {
            throw InvalidEntryException("That code isn't saved in this vault.")
        }
        persist()
    }

    /** The current code for a time-based entry. */
    fun totpCode(entry: AuthenticatorEntry, atSeconds: Long): String {
        // If the stored secret cannot be turned back into seed bytes, this is reported as store
        // damage rather than as bad input.
        val seed = Otp.seedBytes(entry.secret)
            ?: throw StoreDamagedException("One of this vault's codes doesn't check out.")
        return Otp.totp(seed, atSeconds, entry.period, entry.algorithm, entry.digits)
    }

    /** Produce the HOTP code at `id`'s current counter value and advance the counter. */
    fun nextHotpCode(id: String): String {
        // get returns the cached instance, so raising its counter changes the list that persist
        // writes. For example, counter 5 yields the code for 5 and stores 6.
        val entry = get(id)
        if (entry.type != "hotp")
            throw InvalidEntryException("That code changes with time, not by asking.")
        val seed = Otp.seedBytes(entry.secret)
            ?: throw StoreDamagedException("One of this vault's codes doesn't check out.")
        val code = Otp.hotp(seed, entry.counter, entry.algorithm, entry.digits)
        // The counter is raised before persist. If saving fails, the in-memory counter stays
        // advanced.
        entry.counter = entry.counter + 1L
        entry.modifiedUtc = nowUtc()
        persist()
        return code
    }

    /** Import entries — every item becomes a NEW record with a fresh id. */
    fun importEntries(source: List<AuthenticatorEntry>): Int {
        val list = load()
        var count = 0
        for (item in source) {
            // Only id and modifiedUtc are replaced. Every other field, including createdUtc, is
            // copied from the source as it is.
            list.add(item.copy(id = newId(),
                createdUtc = item.createdUtc, modifiedUtc = nowUtc()))
            count++
        }
        // An empty source leaves the file untouched and returns 0.
        if (count > 0) persist()
        return count
    }

    /**
     * clear() also empties any list a caller already holds from load().
     */
    fun forget() { cache?.clear(); cache = null }
}
