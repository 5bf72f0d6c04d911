package net.alvorix.aegis.vault

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * An open vault. The engine behind every create/unlock/lock operation.
 *
 * The header's nonce prefix is regenerated at seal time (fresh 8 random bytes
 * each save). [vaultKey] is wiped to zeros on [lock] — best-effort on the JVM;
 * [entries] are dropped on lock.
 *
 * A pending in-memory edit must not be written on top of a vault that changed
 * on disk.
 *   - [fingerprint] — SHA-256 of the bytes last written/verified. [save]
 *     verifies the on-disk file still matches before overwriting.
 *   - [publishNew] writes with NO overwrite: an existing file is never
 *     clobbered.
 */
class VaultSession(
    val path: File,
    internal val header: VaultFormat.Header,
    private var vaultKey: ByteArray?,
    private val entries: LinkedHashMap<String, ByteArray>,
    val createdUtc: String,
    /** Baseline SHA-256 (hex) of the vault file as last written/opened by this
     *  session — the basis for overwrite-on-drift detection. */
    private var fingerprint: String?,
) {
    /**
     * Set by write and remove, and cleared only after a successful save or publishNew. lock()
     * saves first whenever this is still set.
     */
    private var dirty = false

    /** Entry APIs raise VaultLockedException once this is true. */
    @Volatile
    var isLocked: Boolean = false
        private set

    fun requireUnlocked() {
        // A null key also counts as locked, so the `vaultKey!!` after this check in other methods
        // cannot throw.
        if (isLocked || vaultKey == null) throw VaultLockedException()
    }

    /** A copy of the vault key, honoring the lock contract — the key is never
     *  exposed while locked, and the returned copy is the caller's to wipe. */
    internal fun vaultKeyCopy(): ByteArray {
        requireUnlocked()
        return vaultKey!!.copyOf()
    }

    /** Stored names in first-written order. */
    fun names(): List<String> {
        requireUnlocked()
        return entries.keys.toList()
    }

    /** Does the vault hold an entry with [name]? An in-memory lookup — no value
     *  copied — for callers that only need presence. Honors the lock contract of
     *  [names]/[read]. */
    fun hasItem(name: String): Boolean {
        requireUnlocked()
        return entries.containsKey(name)
    }

    /** Plaintext of entry [name]. Returns a defensive copy; the caller should
     *  fill() the array (and any decoded String it derived) once done with it. */
    fun read(name: String): ByteArray {
        requireUnlocked()
        val v = entries[name] ?: throw EntryNotFoundException()
        return v.copyOf()
    }

    /** Stages an in-memory write; [save] makes it durable. Overwrites on name. */
    fun write(name: String, data: ByteArray) {
        requireUnlocked()
        VaultFormat.validateNameForWrite(name)
        entries[name] = data.copyOf()
        dirty = true
    }

    /** Stages the removal of entry [name]. */
    fun remove(name: String) {
        requireUnlocked()
        // Removing an absent name throws instead of silently succeeding, and dirty is left
        // unchanged in that case.
        if (entries.remove(name) == null) throw EntryNotFoundException()
        dirty = true
    }

    /** Build the logical plaintext stream:
     *  [u32 BE meta_len][metadata JSON][entry bytes concatenated in map order]. */
    private fun serializeBundle(): ByteArray {
        // Metadata lists entries in map insertion order. This must match the byte order in the
        // loop below, because sizes are the only way to split the concatenated bytes.
        val metaEntries = entries.map { (name, v) ->
            objOf("name" to strOf(name), "size" to intOf(v.size))
        }
        val meta = objOf(
            "version" to intOf(1),
            "created_utc" to strOf(createdUtc),
            "entries" to arrOf(metaEntries),
        )
        val metaBytes = StrictJson.write(meta).toByteArray(Charsets.UTF_8)
        // For example, 50 bytes of metadata and entries of 3 and 5 bytes give 4 + 50 + 8 = 62
        // bytes, with entry data starting at offset 54.
        val out = ByteArray(4 + metaBytes.size + entries.values.sumOf { it.size })
        System.arraycopy(VaultFormat.u32be(metaBytes.size.toLong()), 0, out, 0, 4)
        System.arraycopy(metaBytes, 0, out, 4, metaBytes.size)
        var offset = 4 + metaBytes.size
        for (v in entries.values) {
            System.arraycopy(v, 0, out, offset, v.size)
            offset += v.size
        }
        return out
    }

    /** Encrypt [serializeBundle] into a complete new vault file (noncePrefix
     *  regenerated). Does NOT write, does NOT touch [fingerprint]. */
    private fun sealBytes(): ByteArray {
        val key = vaultKey!!
        // Runs before encodeFilePrefix so the fresh prefix is written into the header bytes and
        // used for every chunk nonce below.
        header.noncePrefix = randomBytes(VaultFormat.NONCE_PREFIX_BYTES)

        val bodyBytes = serializeBundle()
        val chunks = VaultFormat.splitChunks(bodyBytes, header.chunkSize)

        val headerBytes = VaultFormat.encodeFilePrefix(header)
        // Each sealed chunk carries a 16-byte GCM tag.
        val total = headerBytes.size + chunks.sumOf { it.size + VaultFormat.GCM_TAG_BYTES }
        val file = ByteArray(total)
        System.arraycopy(headerBytes, 0, file, 0, headerBytes.size)
        var offset = headerBytes.size

        val lastIndex = chunks.size - 1
        for ((i, chunk) in chunks.withIndex()) {
            val nonce = VaultFormat.chunkNonce(header.noncePrefix, i.toLong())
            // The final-chunk flag is part of the authenticated data, so a chunk's tag also
            // depends on whether it was sealed as the last one.
            val aad = VaultFormat.chunkAad(header, header.noncePrefix, i.toLong(), i == lastIndex)
            val sealed = AesGcm.encrypt(key, nonce, aad, chunk)
            System.arraycopy(sealed, 0, file, offset, sealed.size)
            offset += sealed.size
        }

        return file
    }

    /** Re-read the on-disk vault and refuse to overwrite it if it changed since
     *  this session last observed it (added/edited/removed entries in memory
     *  would otherwise silently overwrite the other write). A vanished file also
     *  counts as a change. No-op when there's no baseline. */
    private fun checkUnchangedOnDisk() {
        val fp = fingerprint ?: return
        // Any read failure, including a missing file, is reported as a change rather than as a
        // save error.
        val current = try {
            path.readBytes()
        } catch (e: Exception) {
            throw VaultChangedOnDiskException()
        }
        if (sha256Hex(current) != fp) throw VaultChangedOnDiskException()
    }

    /** Seal, then durably replace the vault file. Persists staged edits. Throws
     *  [VaultChangedOnDiskException] if the vault changed on disk under a pending
     *  edit (the in-memory edit survives). The new fingerprint is taken from the
     *  sealed bytes that were written. */
    fun save() {
        requireUnlocked()
        // Checked before sealing, so a refusal leaves staged entries and dirty exactly as they
        // were.
        checkUnchangedOnDisk()
        val file = sealBytes()
        try {
            atomicWrite(file, overwrite = true)
        } catch (e: VaultExistsException) {
            throw e
        } catch (e: Exception) {
            throw VaultSaveException()
        }
        // Taken from the bytes just written rather than a re-read, so the next save compares
        // against what this session produced.
        fingerprint = sha256Hex(file)
        dirty = false
    }

    /** First write: seal and publish a fresh vault (temp file + move, no
     *  overwrite). If a file already exists there, the move fails, the existing
     *  file is left UNTOUCHED and [VaultSaveException] is thrown — creating a new
     *  vault can never clobber an existing one. */
    internal fun publishNew() {
        requireUnlocked()
        val file = sealBytes()
        try {
            atomicWrite(file, overwrite = false)
        } catch (e: VaultExistsException) {
            throw e
        } catch (e: Exception) {
            throw VaultSaveException()
        }
        fingerprint = sha256Hex(file)
        dirty = false
    }

    /** Write [bytes] durably next to [path] and move it into place, then fsync
     *  the parent directory (parent fsync is best-effort — see
     *  [fsyncDirectory]). The temp file is removed on every path.
     *
     *  [overwrite] selects the semantics:
     *   - `true` ([save]): permitted to replace an existing target; tries an
     *     atomic replace, falling back to a plain `REPLACE_EXISTING` move if the
     *     atomic move fails.
     *   - `false` ([publishNew]): NEVER clobbers. Uses a plain `Files.move`
     *     (no REPLACE_EXISTING), which fails when the target exists rather than
     *     silently overwriting it. */
    private fun atomicWrite(bytes: ByteArray, overwrite: Boolean) {
        val parent = path.absoluteFile.parentFile ?: File(".")
        // The temp file sits in the target's own directory, so the move stays on one file system.
        val tmp = File.createTempFile(path.name + ".", ".tmp", parent)
        try {
            FileOutputStream(tmp).use { fos ->
                fos.write(bytes)
                fos.flush()
                // Data is synced before the move so the renamed file never points at unflushed
                // content.
                fos.fd.sync()
            }
            if (overwrite) {
                try {
                    Files.move(tmp.toPath(), path.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (e: Exception) {
                    // Atomic rename not available — fall back to a plain
                    // overwriting move.
                    Files.move(tmp.toPath(), path.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } else {
                // No REPLACE_EXISTING: fails if the target already exists.
                Files.move(tmp.toPath(), path.toPath())
            }
            fsyncDirectory(parent)
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up when
            // a write or move failed.
            if (tmp.exists()) tmp.delete()
        }
    }

    /** Best-effort parent-directory fsync (the rename has already landed).
     *  Opens the directory read-only and syncs; a failure is ignored. */
    private fun fsyncDirectory(dir: File) {
        try {
            FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
        } catch (e: Exception) {
            // Parent-directory fsync unavailable; the rename itself stands —
            // nothing to do.
        }
    }

    /** Change the convenience password (re-wraps the vault key). Requires unlocked. */
    fun changePassword(newPassword: String) {
        requireUnlocked()
        // The length counts UTF-16 chars of the String, not UTF-8 bytes.
        if (newPassword.length < Vault.MIN_PASSWORD_LENGTH) throw WeakPasswordException()
        val key = vaultKey!!

        val prevSalt = header.passwordSalt
        val prevNonce = header.passwordNonce
        val prevWrapped = header.passwordWrappedKey
        val newSalt = randomBytes(VaultFormat.SALT_BYTES)
        val pwBytes = newPassword.toByteArray(Charsets.UTF_8)
        val pwKey = try { Kdf.deriveKey(pwBytes, newSalt, header.kdf) } finally { pwBytes.fill(0) }
        // The header is mutated before save() because sealBytes encodes the header. On any failure
        // all three fields are restored, so memory matches the unchanged file.
        header.passwordSalt = newSalt
        try {
            val newWrapNonce = randomBytes(VaultFormat.WRAP_NONCE_BYTES)
            header.passwordNonce = newWrapNonce
            header.passwordWrappedKey = AesGcm.encrypt(
                pwKey, newWrapNonce, VaultFormat.wrapContextPassword(header), key)
            save()
        } catch (e: Exception) {
            header.passwordSalt = prevSalt
            header.passwordNonce = prevNonce
            header.passwordWrappedKey = prevWrapped
            throw e
        } finally {
            pwKey.fill(0)
        }
    }

    /**
     * Check whether [password] would open this vault, WITHOUT changing it and
     * without touching disk. Re-derives the password wrap key and tests whether
     * it opens the wrapped vault key; a wrong password fails the AEAD check in
     * [AesGcm.decrypt], a correct one is confirmed by a constant-time compare
     * with the session's key. Requires an unlocked session.
     */
    fun verifyPassword(password: String): Boolean {
        requireUnlocked()
        val key = vaultKey!!
        val pwBytes = password.toByteArray(Charsets.UTF_8)
        val pwKey = try { Kdf.deriveKey(pwBytes, header.passwordSalt, header.kdf) } finally { pwBytes.fill(0) }
        val unwrapped = try {
            AesGcm.decrypt(pwKey, header.passwordNonce,
                VaultFormat.wrapContextPassword(header), header.passwordWrappedKey)
        } finally { pwKey.fill(0) }
            ?: return false                     // AEAD tag failed → wrong password.
        return try {
            // Constant-time comparison of the unwrapped key with the session key.
            MessageDigest.isEqual(unwrapped, key)
        } finally {
            unwrapped.fill(0)
        }
    }

    /** Regenerate the recovery key (re-wraps the vault key). Returns the new display key. */
    fun regenerateRecoveryKey(): String {
        requireUnlocked()
        val key = vaultKey!!

        val prevSalt = header.recoverySalt
        val prevNonce = header.recoveryNonce
        val prevWrapped = header.recoveryWrappedKey
        val recBytes = randomBytes(RecoveryKeys.KEY_BYTES)
        // Formatted before recBytes is wiped in the next step, and this string is the only
        // remaining copy of the recovery secret.
        val displayKey = RecoveryKeys.format(recBytes)
        val newSalt = randomBytes(VaultFormat.SALT_BYTES)
        val recKey = try { Kdf.deriveKey(recBytes, newSalt, header.kdf) } finally { recBytes.fill(0) }
        header.recoverySalt = newSalt
        try {
            val newWrapNonce = randomBytes(VaultFormat.WRAP_NONCE_BYTES)
            header.recoveryNonce = newWrapNonce
            header.recoveryWrappedKey = AesGcm.encrypt(
                recKey, newWrapNonce, VaultFormat.wrapContextRecovery(header), key)
            // If save throws, the old wrap fields are restored and the new display key is never
            // returned.
            save()
            return displayKey
        } catch (e: Exception) {
            header.recoverySalt = prevSalt
            header.recoveryNonce = prevNonce
            header.recoveryWrappedKey = prevWrapped
            throw e
        } finally {
            recKey.fill(0)
        }
    }

    /** Zeroize the vault key and drop in-memory entries. Idempotent. On JVM the
     *  byte wipe is best-effort (nothing prevents copies elsewhere) — this NARROWS
     *  the in-RAM exposure window but does not claim complete zeroization.
     *  `entries.clear()` drops the map refs; a dropped value is a plain
     *  byte-array, so best-effort relies on its eventual GC. */
    fun lock() {
        if (isLocked) return
        // If this save throws, the key and entries are kept and isLocked stays false, so the
        // pending edits are not lost.
        if (dirty) save()                // flush pending edits before wiping the key.
        vaultKey?.fill(0)
        vaultKey = null
        entries.clear()
        // Set last, so the lock flag is true only after the key has been wiped and the entries
        // cleared.
        isLocked = true
    }

    companion object {
        fun sha256Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data)
                .joinToString("") { "%02x".format(it) }

        /**
         * A new SecureRandom is created on every call.
         */
        fun randomBytes(n: Int): ByteArray = ByteArray(n).also { SecureRandom().nextBytes(it) }
    }
}
