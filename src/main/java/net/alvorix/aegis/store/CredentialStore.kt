/*
 * Keeps the vault's saved logins as one JSON manifest that is read once per unlock and then held
 * in memory. load hands out the cached mutable list, and add, update, remove and importEntries
 * change that same list before persist rewrites the whole manifest and saves the session.
 * parseStore refuses the stored document through damaged() if its shape, version, field types or
 * ids are wrong, so a bad manifest never fills the cache. forget drops the cache, so the next load
 * reads the vault again.
 */
package net.alvorix.aegis.store

import java.io.IOException

import net.alvorix.aegis.vault.EntryNotFoundException
import net.alvorix.aegis.vault.InvalidEntryException
import net.alvorix.aegis.vault.InvalidEntryNameException
import net.alvorix.aegis.vault.JVal
import net.alvorix.aegis.vault.JsonParseException
import net.alvorix.aegis.vault.StoreDamagedException
import net.alvorix.aegis.vault.StrictJson
import net.alvorix.aegis.vault.VaultSession
import net.alvorix.aegis.vault.arrOf
import net.alvorix.aegis.vault.intOf
import net.alvorix.aegis.vault.objOf
import net.alvorix.aegis.vault.strOf

/**
 * Saved logins (`passwords/manifest.json`). Everything lives in this one small,
 * strictly-validated manifest inside the vault, held in memory for one unlock session.
 */
public class CredentialStore(private val session: VaultSession) {
    /** The decrypted entries; `null` until the first load. */
    private var cache: MutableList<CredentialEntry>? = null

    /**
     * Limits are compared against String.length, so they count UTF-16 code units rather than
     * visible characters; a title of exactly 200 passes, 201 is refused.
     */
    public companion object {
        public const val STORE_NAME: String = "passwords/manifest.json"
        public const val MAX_TITLE: Int = 200
        public const val MAX_USERNAME: Int = 500
        public const val MAX_PASSWORD: Int = 1000
        public const val MAX_URL: Int = 2000
        public const val MAX_NOTES: Int = 10000
    }

    /**
     * Declared as Nothing, so it can sit on the right of an elvis or a cast and end parsing at
     * once with the same message for every kind of damage.
     */
    private fun damaged(): Nothing = throw StoreDamagedException(
        "This vault's saved logins don't check out — they have been changed or damaged, " +
            "so Aegis won't use them.",
    )

    /** The decrypted entries (cached); an absent store counts as empty. */
    public fun load(): MutableList<CredentialEntry> {
        // Checked before the cache, so a locked session refuses even when entries are already in
        // memory.
        session.requireUnlocked()
        // Returns the same list object each time, which is why callers can change it in place and
        // then call persist.
        cache?.let { return it }
        val data = try {
            session.read(STORE_NAME)
        } catch (e: EntryNotFoundException) {
            // A missing manifest is cached as an empty list, so a later persist creates it rather
            // than failing.
            return mutableListOf<CredentialEntry>().also { cache = it }
        }
        return parseStore(data).also { cache = it }
    }

    private fun parseStore(raw: ByteArray): MutableList<CredentialEntry> {
        val doc = try {
            StrictJson.parseBytes(raw)
        } catch (e: JsonParseException) {
            damaged()
        }
        val obj = doc as? JVal.JObj ?: damaged()
        val version = obj.map["version"] as? JVal.JInt ?: damaged()
        // Only version 1 is read; a version of 2, or one stored as a string, is treated as damage.
        if (version.value != 1L) damaged()
        val items = (obj.map["entries"] as? JVal.JArr)?.items ?: damaged()
        val parsed = mutableListOf<CredentialEntry>()
        val ids = mutableSetOf<String>()
        for (item in items) {
            val record = item as? JVal.JObj ?: damaged()
            val entry = CredentialEntry(
                id = strField(record, "id"),
                title = strField(record, "title"),
                username = strField(record, "username"),
                password = strField(record, "password"),
                url = strField(record, "url"),
                notes = strField(record, "notes"),
                createdUtc = strField(record, "created_utc"),
                modifiedUtc = strField(record, "modified_utc"),
            )
            // A second record with an id already seen makes ids.add return false, so the whole
            // store is refused rather than one record being skipped.
            if (entry.id.isEmpty() || !ids.add(entry.id)) damaged() // ids must be non-empty and unique
            parsed.add(entry)
        }
        return parsed
    }

    /**
     * A missing key or a non-string value, such as a number under "title", counts as damage.
     */
    private fun strField(record: JVal.JObj, key: String): String =
        (record.map[key] as? JVal.JStr)?.value ?: damaged()

    /** Write the cached entries back into the vault and save it. */
    @Throws(InvalidEntryNameException::class)
    public fun persist() {
        // Goes through load so the cache exists, and an absent manifest is written as an empty
        // entries array.
        val entries = load()
        val items = entries.map {
            objOf(
                "id" to strOf(it.id),
                "title" to strOf(it.title),
                "username" to strOf(it.username),
                "password" to strOf(it.password),
                "url" to strOf(it.url),
                "notes" to strOf(it.notes),
                "created_utc" to strOf(it.createdUtc),
                "modified_utc" to strOf(it.modifiedUtc),
            )
        }
        // Uses the same version and key names that parseStore demands, so a saved manifest reads
        // back as it was written.
        val doc = objOf("version" to intOf(1), "entries" to arrOf(items))
        // The manifest entry is replaced before the session is saved; save is what writes the
        // vault out.
        session.write(STORE_NAME, StrictJson.write(doc).toByteArray(Charsets.UTF_8))
        session.save()
    }

    /** Every login's non-secret details. */
    public fun summaries(): List<CredentialSummary> =
        load().map { CredentialSummary(it.id, it.title, it.username, it.url) }

    /** One full login by id, or [InvalidEntryException]. */
    @Throws(InvalidEntryException::class)
    public fun get(id: String): CredentialEntry =
        load().firstOrNull { it.id == id }
            ?: throw InvalidEntryException("That login isn't saved in this vault.")

    /** Every login whose title, user name, or web address contains [query]
     *  (case-insensitive); a blank query matches all. */
    public fun search(query: String): List<CredentialSummary> {
        // Leading and trailing spaces are dropped first, so " Mail " becomes "mail" and matches a
        // title "Webmail" or a URL containing "mail".
        val needle = query.trim().lowercase()
        val all = summaries()
        return if (needle.isEmpty()) {
            all
        } else {
            all.filter {
                needle in it.title.lowercase() ||
                    needle in it.username.lowercase() ||
                    needle in it.url.lowercase()
            }
        }
    }

    /** Save a new login into the vault; returns it. */
    @Throws(IOException::class, InvalidEntryException::class, InvalidEntryNameException::class)
    public fun add(
        title: String,
        username: String = "",
        password: String = "",
        url: String = "",
        notes: String = "",
    ): CredentialEntry {
        val entry = CredentialEntry(
            id = newId(),
            title = checkText(title, MAX_TITLE, false, "The name for this login"),
            username = checkText(username, MAX_USERNAME, true, "The user name"),
            password = checkText(password, MAX_PASSWORD, true, "The password"),
            url = checkText(url, MAX_URL, true, "The web address"),
            notes = checkText(notes, MAX_NOTES, true, "The notes"),
            createdUtc = nowUtc(),
            modifiedUtc = nowUtc(),
        )
        load().add(entry)
        persist()
        return entry
    }

    /** Replace every detail of an existing login; returns the updated entry. */
    @Throws(InvalidEntryException::class, InvalidEntryNameException::class)
    public fun update(
        id: String,
        title: String,
        username: String,
        password: String,
        url: String,
        notes: String,
    ): CredentialEntry {
        val entries = load()
        val index = entries.indexOfFirst { it.id == id }
        // Checked before any text is validated, so an unknown id is reported even when the new
        // values are also invalid.
        if (index < 0) throw InvalidEntryException("That login isn't saved in this vault.")
        // copy keeps the id and createdUtc, so only the editable fields and the modification time
        // change.
        val updated = entries[index].copy(
            title = checkText(title, MAX_TITLE, false, "The name for this login"),
            username = checkText(username, MAX_USERNAME, true, "The user name"),
            password = checkText(password, MAX_PASSWORD, true, "The password"),
            url = checkText(url, MAX_URL, true, "The web address"),
            notes = checkText(notes, MAX_NOTES, true, "The notes"),
            modifiedUtc = nowUtc(),
        )
        entries[index] = updated
        persist()
        return updated
    }

    /** Delete a login from the vault. */
    @Throws(InvalidEntryException::class, InvalidEntryNameException::class)
    public fun remove(id: String) {
        // removeAll returns false when nothing matched, which is turned into the not-saved error;
        // persist runs only after something was removed.
        if (!load().removeAll { it.id == id })
            throw InvalidEntryException("That login isn't saved in this vault.")
        persist()
    }

    /** Add [source] as a batch (fresh ids; creation date kept); returns how many
     *  were added. One write back. */
    @Throws(IOException::class, InvalidEntryException::class, InvalidEntryNameException::class)
    public fun importEntries(source: List<CredentialEntry>): Int {
        // Loading first means a locked session or a damaged store fails before any item is
        // checked.
        val store = load()
        // Checked into a separate list first, so a refused item leaves the cache as it was.
        val batch = mutableListOf<CredentialEntry>()
        for (entry in source) {
            batch.add(
                CredentialEntry(
                    id = newId(),
                    title = checkText(entry.title, MAX_TITLE, false, "The name for this login"),
                    username = checkText(entry.username, MAX_USERNAME, true, "The user name"),
                    password = checkText(entry.password, MAX_PASSWORD, true, "The password"),
                    url = checkText(entry.url, MAX_URL, true, "The web address"),
                    notes = checkText(entry.notes, MAX_NOTES, true, "The notes"),
                    createdUtc = entry.createdUtc,
                    modifiedUtc = nowUtc(),
                ),
            )
        }
        store.addAll(batch)
        // An empty source leaves the vault unwritten and returns 0.
        if (source.isNotEmpty()) persist()
        // Every source item gets exactly one batch entry, so source.size equals the number added.
        return source.size
    }

    /** Drop the loaded entries and the cache. */
    public fun forget() {
        // Clearing first also empties any list a caller still holds from load, and the next load
        // reads the manifest again.
        cache?.clear()
        cache = null
    }
}
